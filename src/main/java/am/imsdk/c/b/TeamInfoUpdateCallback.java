package am.imsdk.c.b;

import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.util.EventBus;

import app.net.socket.Command;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs when GetTeamInfoCmd replies after an IMSDKGroupInfoUpdate team message. The command has
 * already stored each returned team and posted "TeamUpdated:<id>"; this posts the message as
 * "GroupNameUpdated" when the name changed and as "CustomGroupInfoUpdated" when the custom info
 * changed, against the values held when the message arrived.
 */
final class TeamInfoUpdateCallback implements Command.OnRecvEndListener {
	
	TeamInfoUpdateCallback(TeamMsgReceiver owner, IMTeamMsg msg) {
		this.msg = msg;
		IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(msg.mTeamID);
		this.teamName = teamInfo.mTeamName;
		this.exInfo = teamInfo.mExInfo;
	}
	
	private final IMTeamMsg msg;
	private final String teamName;
	private final String exInfo;

	@Override
	public void onRecvEnd(JSONObject jsonObject) throws JSONException {
		IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(msg.mTeamID);
		if (!teamInfo.mTeamName.equals(teamName)) {
			EventBus.getInstance().post("GroupNameUpdated", msg);
		}
		if (!teamInfo.mExInfo.equals(exInfo)) {
			EventBus.getInstance().post("CustomGroupInfoUpdated", msg);
		}
	}

}
