package am.imsdk.c.b;

import am.imsdk.action.BaseAction;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import org.json.JSONException;

final class TeamPhotoProgressCallback implements BaseAction.OnProgressListener {

	TeamPhotoProgressCallback(TeamMsgReceiver owner, IMTeamMsg msg) {
		this.msg = msg;
	}

	private final IMTeamMsg msg;

	@Override
	public void onProgress(double progress) {
		// Posts the message on each progress step, with the fraction stored under "progress" in
		// its extra data: the downloader reports percent, so 45 becomes 0.45.
		try {
			msg.getExtraData().put("progress", progress / 100);
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.logError("teamMsg.getExtraData().put error! progress=" + (progress / 100));
			return;
		}
		EventBus.getInstance().post("IMReceiveBitmapProgressFromGroup", msg);
	}

}
