/*
 * Marks a team photo message as failed, with status -1, when its image download ends in error, and
 * posts the message under its own key.
 */
package am.imsdk.c.b;

import am.imsdk.action.BaseAction;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.util.EventBus;

final class TeamPhotoFailCallback implements BaseAction.OnDoneWithErrorListener {
	
	TeamPhotoFailCallback(TeamMsgReceiver owner, IMTeamMsg msg) {
		this.msg = msg;
	}

	private final IMTeamMsg msg;
	@Override
	public void onDoneWithError(String reason) {
		msg.mStatus = -1;
		EventBus.getInstance().post(msg.getMsgKey(), msg);
	}

}
