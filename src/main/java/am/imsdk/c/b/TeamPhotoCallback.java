/*
 * Completes a team photo message when its image download succeeds. The photo gets the downloaded
 * buffer and is saved, the message goes back to status 0, and two events are posted: the message
 * key without a payload, and IMReceiveBitmapFromGroup with the message.
 */
package am.imsdk.c.b;

import am.imsdk.action.BaseAction;
import am.imsdk.serverfile.FileDownloader;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

final class TeamPhotoCallback implements BaseAction.OnActionDoneEndListener {
	TeamPhotoCallback(TeamMsgReceiver owner, IMImagePhoto photo, IMTeamMsg msg, FileDownloader downloader) {
		this.photo = photo;
		this.msg = msg;
		this.downloader = downloader;
	}
	
	private final IMImagePhoto photo;
	private final IMTeamMsg msg;
	private final FileDownloader downloader;

	@Override
	public void onActionDoneEnd() {
		if (!photo.mFileID.equals(msg.getFileID())) {
			Logger.logError("!photo.mFileID.equals(teamMsg.getFileID())" +
					",teamMsg.getFileID()=" + msg.getFileID() +
					",photo.mFileID=" + photo.mFileID);
			return;
		}
		photo.setBuffer(downloader.buffer);
		photo.saveFile();
		// Status 0 replaces the 1 set when the download began. A file ID mismatch above leaves it
		// at 1.
		msg.mStatus = 0;
		EventBus.getInstance().post(msg.getMsgKey());
		EventBus.getInstance().post("IMReceiveBitmapFromGroup", msg);
	}

}
