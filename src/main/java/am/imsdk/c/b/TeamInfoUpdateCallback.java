package am.imsdk.c.b;

import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.util.EventBus;

import app.net.socket.Command;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs when GetTeamInfoCmd replies after an IMSDKGroupInfoUpdate team message. The command has
 * already stored each returned team and posted "TeamUpdated:<id>"; this posts the message as
 * "CustomGroupInfoUpdated".
 */
final class TeamInfoUpdateCallback implements Command.OnRecvEndListener {
	
	TeamInfoUpdateCallback(TeamMsgReceiver owner, IMTeamMsg msg) {
		this.msg = msg;
	}
	
	private final IMTeamMsg msg;

	@Override
	public void onRecvEnd(JSONObject jsonObject) throws JSONException {
		EventBus.getInstance().post("CustomGroupInfoUpdated", msg);
	}

}
