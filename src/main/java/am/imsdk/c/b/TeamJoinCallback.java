package am.imsdk.c.b;

import am.imsdk.action.BaseAction;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

/**
 * Runs after TeamInfoSync ends for a message that added this user. It acknowledges and stores the
 * message, then adds and saves the team ID unless no team info is found.
 */
final class TeamJoinCallback implements BaseAction.OnActionDoneEndListener {
	
	TeamJoinCallback(TeamMsgReceiver owner, IMTeamMsg msg) {
		this.msg = msg;
	}
	
	private final IMTeamMsg msg;
	@Override
	public void onActionDoneEnd() {
		TeamMsgReceiver.sendReceipt(msg);
		msg.saveFile();
		IMPrivateTeamInfo groupInfo = IMTeamsMgr.getInstance().getTeamInfo(msg.mTeamID);
		if (groupInfo == null) {
			Logger.logError("teamInfo == null");
			return;
		}
		IMPrivateMyself.getInstance().addTeamID(msg.mTeamID);
		IMPrivateMyself.getInstance().saveFile();
		EventBus.getInstance().post("AddedToGroup");
	}

}
