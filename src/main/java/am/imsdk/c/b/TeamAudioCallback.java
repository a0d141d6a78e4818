/*
 * Finishes a team audio message once its audio file download is done. It acknowledges and stores
 * the message, then moves the downloaded bytes into the IMAudio under the downloader's file ID and
 * saves it. Last, it records the message through TeamMsgReceiver and posts IMReceiveTeamAudioData.
 */
package am.imsdk.c.b;

import am.imsdk.action.BaseAction;
import am.imsdk.serverfile.FileDownloader;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

final class TeamAudioCallback implements BaseAction.OnDoneListener {
	
	TeamAudioCallback(TeamMsgReceiver owner, IMTeamMsg msg, IMAudio audio, FileDownloader downloader) {
		this.msg = msg;
		this.audio = audio;
		this.downloader = downloader;
	}
	
	private final IMTeamMsg msg;
	private final IMAudio audio;
	private final FileDownloader downloader;

	@Override
	public void onDone() {
		if (msg.isLocalFileExist()) {
			TeamMsgReceiver.sendReceipt(msg);
			return;
		}
		TeamMsgReceiver.sendReceipt(msg);
		msg.saveFile();
		// On a file ID mismatch the message stays acknowledged and stored, but it is neither
		// recorded nor announced.
		if (!audio.mFileID.equals(msg.getFileID())) {
			Logger.logError("!audio.mFileID.equals(teamMsg.getFileID())" +
					",teamMsg.getFileID()=" + msg.getFileID() +
					" audio.mFileID=" + audio.mFileID);
			return;
		}
		IMAudiosMgr.getInstance().renameAudio(audio.mFileID, downloader.fileId);
		audio.mFileID = downloader.fileId;
		audio.mBuffer = downloader.buffer;
		audio.saveFile();

		TeamMsgReceiver.receiveMessage(msg);

		EventBus.getInstance().post("IMReceiveTeamAudioData");
	}

}
