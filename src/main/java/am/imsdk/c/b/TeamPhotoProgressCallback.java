package am.imsdk.c.b;

import am.imsdk.action.BaseAction;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.util.EventBus;

final class TeamPhotoProgressCallback implements BaseAction.OnProgressListener {

	TeamPhotoProgressCallback(TeamMsgReceiver owner, IMTeamMsg msg) {
		this.msg = msg;
	}

	private final IMTeamMsg msg;

	@Override
	public void onProgress(double progress) {
		// Posts the message on each progress step. The progress value itself is not passed on.
		EventBus.getInstance().post("IMReceiveBitmapProgressFromGroup", msg);
	}

}
