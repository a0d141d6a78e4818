package am.imsdk.c.b;

import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.util.EventBus;

import app.net.socket.Command;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs when GetTeamInfoCmd replies after an IMSDKGroupInfoUpdate team message. Each returned team
 * is parsed into its stored info and saved, then "TeamUpdated:<id>" is posted.
 */
final class TeamInfoUpdateCallback implements Command.OnRecvEndListener {
	
	TeamInfoUpdateCallback(TeamMsgReceiver owner) {
	}
	
	@Override
	public void onRecvEnd(JSONObject jsonObject) throws JSONException {
		JSONArray teamInfoList = jsonObject.getJSONArray("teaminfolist");
		for (int i = 0; i < teamInfoList.length(); i++) {
			JSONObject teamInfoJson = teamInfoList.getJSONObject(i);
			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(
					teamInfoJson.getLong("teamid"));
			teamInfo.parseFromJson(teamInfoJson);
			teamInfo.saveFile();
			EventBus.getInstance().post("TeamUpdated:" + teamInfo.mTeamID);
		}
	}

}
