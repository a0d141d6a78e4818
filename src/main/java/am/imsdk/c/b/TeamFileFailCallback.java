/*
 * When a file-text download fails, the message is only acknowledged to the server; nothing is
 * stored or announced.
 */
package am.imsdk.c.b;

import am.imsdk.action.BaseAction;
import am.imsdk.model.amimteam.IMTeamMsg;

final class TeamFileFailCallback implements BaseAction.OnDoneWithErrorListener {
	
	TeamFileFailCallback(TeamMsgReceiver owner, IMTeamMsg msg) {
		this.msg = msg;
	}

	private final IMTeamMsg msg;

	@Override
	public void onDoneWithError(String reason) {
		TeamMsgReceiver.sendReceipt(msg);
	}

}
