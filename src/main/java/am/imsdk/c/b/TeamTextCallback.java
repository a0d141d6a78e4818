/*
 * Finishes a team message whose text came as a server file. The downloaded UTF-8 bytes are decoded
 * with Codec into the content, and NormalFileText becomes Normal while any other type becomes
 * Custom. The message is then stored, acknowledged and passed to TeamMsgReceiver's chat path or
 * custom path.
 */
package am.imsdk.c.b;

import am.imsdk.action.BaseAction;
import am.imsdk.serverfile.FileDownloader;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;
import am.imsdk.util.Codec;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import java.io.UnsupportedEncodingException;

final class TeamTextCallback implements BaseAction.OnActionDoneEndListener {
	
	TeamTextCallback(TeamMsgReceiver owner, IMTeamMsg msg, FileDownloader downloader) {
		this.msg = msg;
		this.downloader = downloader;
	}
	
	private final IMTeamMsg msg;
	private final FileDownloader downloader;
	
	@Override
	public void onActionDoneEnd() {
		//本地化消息已经读取
		if (msg.isLocalFileExist()) {
			TeamMsgReceiver.sendReceipt(msg);
			return;
		}
		String string = null;
		try {
			string = new String(downloader.buffer, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Logger.logError("action.mBuffer UnsupportedEncodingException error!");
			// If the charset is unavailable, nothing is stored and no receipt is sent.
			return;
		}
		msg.mContent = Codec.decode(string);

		if (msg.mTeamMsgType == TeamMsgType.NormalFileText) {
			msg.mTeamMsgType = TeamMsgType.Normal;
		} else {
			msg.mTeamMsgType = TeamMsgType.Custom;
		}
		// The type is changed before saving, so the stored copy is already Normal or Custom.
		msg.saveFile();

		TeamMsgReceiver.sendReceipt(msg);
		// A Custom message is handled as TeamMsgReceiver's Custom case does.
		if (msg.mTeamMsgType == TeamMsgType.Custom) {
			TeamMsgReceiver.receiveCustomMessage(msg);
			return;
		}
		TeamMsgReceiver.receiveMessage(msg);
		EventBus.getInstance().post("IMReceiveTextFromGroup", msg);
	}

}
