/*
 * Sends a team message that carries a file, in two steps. Step 1 gets the bytes to upload: a
 * photo, an audio clip, or Normal/Custom text longer than 400 characters, which is saved as a text
 * file. It uploads them with FileUploader, then moves the local copy to the server's file ID. Step
 * 2 hands either teamMsg or the separate file message to TeamMsgSendTask. Throughout,
 * teamMsg.mStatus is 1 while sending, 0 when done and -1 on failure. Each change is saved and the
 * message key is posted on EventBus.
 */
package am.imsdk.filetext;

import am.imsdk.action.BaseAction;
import am.imsdk.task.serverfile.FileUploader;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.EventBus;

import java.io.UnsupportedEncodingException;

/**
 * 发送带文件的队伍消息<br>
 */
public final class TeamMsgFileSendTask extends BaseAction {

	public TeamMsgFileSendTask() {
		// Step 1 is the upload, or is skipped when there is nothing to upload; step 2 sends the
		// message.
		stepCount = 2;
	}

	/**
	 * 带文件的消息
	 */
	public IMTeamMsg teamMsg;

	@Override
	public final void start() {
		// Checked before super.start because the lines after it write to teamMsg.
		if (teamMsg == null) {
			failWithIMSDKError();
			return;
		}
		super.start();
		// Status 1 marks the message as in flight and is saved at once, so the stored copy shows
		// it before any network reply.
		teamMsg.mStatus = 1;
		teamMsg.saveFile();
	}

	@Override
	public final void onActionDone() {
		// Long text went out as fileMsg, so its server ID and send time are copied back into
		// teamMsg. For example, 500 characters is over 400, so teamMsg takes fileMsg's mMsgID.
		if (teamMsg.mContent.length() > maxTextLength) {
			fileMsg.mStatus = 0;
			fileMsg.saveFile();
			teamMsg.mMsgID = fileMsg.mMsgID;
			teamMsg.mServerSendTime = fileMsg.mServerSendTime;
		}
		IMTeamMsgsMgr.getInstance().moveToSent(teamMsg);
		teamMsg.mStatus = 0; //完成发送
		teamMsg.saveFile();
		EventBus.getInstance().post(teamMsg.getMsgKey());
	}

	@Override
	public final void onFailed(String errMsg) {
		// Status -1 is saved and the key is posted, so listeners can show the failed state.
		teamMsg.mStatus = -1;
		teamMsg.saveFile();
		EventBus.getInstance().post(teamMsg.getMsgKey());
		
		IMPrivateMyself.getInstance();
	}

	@Override
	public final void validateParams() {
		if (teamMsg == null) {
			failWithIMSDKError();
			return;
		}

		if (teamMsg.mTeamMsgType == null) {
			failWithIMSDKError();
			return;
		}

		if (teamMsg.mTeamMsgType == TeamMsgType.Unit) {
			failWithIMSDKError();
			return;
		}

		if (teamMsg.mIsRecv == true) {
			failWithIMSDKError();
			return;
		}

		if (!IMParamJudge.isTeamIDLegal(teamMsg.mTeamID)) {
			failWithIMSDKError();
			return;
		}

		// An empty string lets the length checks in runStep and onActionDone run without a null
		// check.
		if (teamMsg.mContent == null) {
			teamMsg.mContent = "";
		}

		if (teamMsg.mClientSendTime == 0) {
			failWithIMSDKError();
			return;
		}
	}

	/**
	 * For long text this is set in step 1; for photo and audio it points at teamMsg after the
	 * upload. It stays null for short text, and then step 2 sends teamMsg.
	 */
	private IMTeamMsg fileMsg; // 独立的文件消息，内容为文件ID

	/**
	 * Matches the 400-character limit in TeamMsgSendTask, which rejects longer content.
	 */
	private static int maxTextLength = 400; // 超过400就转成文件文本消息
	private byte[] fileBytes; // 文件数据

	@Override
	public final void runStep(int step) {
		switch (step) {
			case 1: {
				
				switch (teamMsg.mTeamMsgType) {
					case Photo:{ // 发送图片
						// Uses the cached buffer, or reads it from disk if empty. The file is
						// saved if missing so it can be renamed after the upload.
						IMImagePhoto image = IMImagesMgr.getInstance().loadPhoto(teamMsg.getFileID());
						// 读图片
						if (image.getBuffer() == null || image.getBufferSize() == 0) {
							if (!image.readFromFile()) { // 读文件
								failWithIMSDKError();
								return;
							}
						}
						if (!image.isLocalFileExist()) { // 存一下文件
							image.saveFile();
						}
						fileBytes = image.getBuffer();
						break;
					}
					case Audio:{ // 发送音频
						
						IMAudio sound = IMAudiosMgr.getInstance()
								.getAudio(teamMsg.getFileID());
						if (sound.mBuffer == null || sound.mBuffer.length == 0) {
							if (!sound.readFromFile()) {
								failWithIMSDKError();
								return;
							}
						}
						if (!sound.isLocalFileExist()) {
							sound.saveFile(); // 保存当前文件
						}
		
						fileBytes = sound.mBuffer; // 文件数据
						break;
					}
					case Normal:
					case Custom: {
						// With 401 characters the text goes as a file; with exactly 400 it is sent
						// as plain text.
						if (teamMsg.mContent.length() > maxTextLength) { // 长文本改用文件发送
							FileText fileText = FileTextMgr.getInstance().createFileText(teamMsg.mContent); //存为文本文件
							fileText.saveFile();
		
							try {
								// The uploaded bytes are the Codec-encoded content in UTF-8, not
								// the raw string.
								fileBytes = Codec.encode(fileText.content).getBytes("UTF8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								failWithIMSDKError();
								return;
							}
		
							fileMsg = new IMTeamMsg();
		
							fileMsg.mFromCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
							fileMsg.mTeamID = teamMsg.mTeamID;
							// Reuses the original client time so the file message passes
							// TeamMsgSendTask's nonzero check.
							fileMsg.mClientSendTime = teamMsg.mClientSendTime;
							if (teamMsg.mTeamMsgType == TeamMsgType.Normal) {
								fileMsg.mTeamMsgType = TeamMsgType.NormalFileText;
							} else {
								fileMsg.mTeamMsgType = TeamMsgType.CustomFileText;
							}
							// Holds the local file ID until the upload callback replaces it with
							// the server's ID through setFileID.
							fileMsg.mContent = fileText.fileId;
		
						} else {
							// Short text needs no upload, so control goes straight to step 2 with
							// fileMsg still null.
							nextStep(); //跳过发送文本
							return;
						}
						break;
					}
					default: { //不发送文件，跳过
						nextStep();
						return;
					}
				}
				
				// 发送文件
				FileUploader fileSendTask = new FileUploader();
				// An upload failure fails the whole task, which leads to onFailed and status -1.
				fileSendTask.doneWithErrorListener = new OnDoneWithErrorListener() {
	
					@Override
					public void onDoneWithError(String errMsg) {
						fail(errMsg);
					}
				};
	
				fileSendTask.actionDoneEndListener = new OnActionDoneEndListener() {
	
					@Override
					public void onActionDoneEnd() {
						switch (teamMsg.mTeamMsgType) {
							case Normal:
							case Custom: {
								if (fileMsg == null) {
									failWithIMSDKError();
									return;
								} else {
									FileText fileText = FileTextMgr.getInstance().getFileText(fileMsg.getFileID());
									if (fileText == null) {
										failWithIMSDKError();
										return;
									}
									if (!fileText.isLocalFileExist()) {
										failWithIMSDKError();
										return;
									}
									fileText.readFromFile();
									// The cached text file is renamed to the server ID, so later
									// lookups by the message's new file ID find it.
									FileTextMgr.getInstance().renameFileText(fileText.fileId, fileSendTask.fileId);
									fileText.fileId = fileSendTask.fileId; //转新的fileID
									fileText.saveFile();
								}
								break;
							}
							case Photo: {
								// For photos the message itself carries the file, so step 2 sends
								// teamMsg with its file ID updated.
								fileMsg = teamMsg;
								IMImagePhoto photo = IMImagesMgr.getInstance().loadPhoto(teamMsg.getFileID());
								// The file under the old ID is removed before the rename, then
								// saved again under the new ID.
								photo.removeFile(); //删除原图
								IMImagesMgr.getInstance().renamePhoto(photo.mFileID, fileSendTask.fileId);									
								photo.mFileID = fileSendTask.fileId; //转新的fileID
								photo.saveFile(); //保存
								break;
							}
							case Audio:{
								fileMsg = teamMsg;
								IMAudio sound = IMAudiosMgr.getInstance().getAudio(teamMsg.getFileID());
								sound.removeFile();
								IMAudiosMgr.getInstance().renameAudio(sound.mFileID, fileSendTask.fileId);
								sound.mFileID = fileSendTask.fileId; 
								sound.saveFile();
								break;
							}
							default: {
								failWithIMSDKError();
								return;
							}
						}
						
						if (fileMsg == null){
							failWithIMSDKError();
							return;
						}
						else{
							// Points the outgoing message at the server's file ID before it is
							// sent.
							fileMsg.setFileID(fileSendTask.fileId);
						}
						nextStep(); //继续发送消息
					}
				};
				fileSendTask.bytes = fileBytes;
				fileSendTask.start();
				break;
			}

			case 2: {
				// 发送消息
				TeamMsgSendTask sendTask = new TeamMsgSendTask();
	
				if (fileMsg != null) { //使用文件消息
					sendTask.teamMsg = fileMsg;
				} else { //使用原始对象
					sendTask.teamMsg = teamMsg;
				}
	
				sendTask.actionDoneEndListener = new OnActionDoneEndListener() {
	
					@Override
					public void onActionDoneEnd() {
						// done leads to onActionDone, which saves status 0 and posts the key.
						done();
					}
				};
	
				sendTask.doneWithErrorListener = new OnDoneWithErrorListener() {
	
					@Override
					public void onDoneWithError(String errMsg) {
						fail(errMsg);
					}
				};
	
				sendTask.start();
				break;
			}
		}
	}
}
