/*
 * Loads another user's main photo as a thumbnail of a requested width and height. Step 1 resolves
 * the custom user ID. Step 2 maps it to a UID and requests the user's base info with GetUserInfo.
 * Step 3 reads the main photo file ID, then returns a cached thumbnail of that size from
 * IMImagesMgr or downloads one. The result is left in thumbnailBitmap and thumbnailBytes, which
 * stay unset when the user has no main photo.
 */
package am.imsdk.task.photo;

import app.net.socket.Command.OnCommonFailedListener;
import app.net.socket.Command.FailureType;
import app.net.socket.Command.OnRecvEndListener;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.serverfile.image.IMImageThumbnail;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.action.BaseAction;
import am.imsdk.serverfile.ImageDownloader;

import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONObject;

public final class ThumbnailLoadTask extends BaseAction {
	
	/**
	 * [in]
	 */
	public String customUserId = "";
	
	/**
	 * [in]
	 */
	public int thumbWidth;
	
	/**
	 * [in]
	 */
	public int thumbHeight;
	
	/**
	 * Looked up afresh in step 2 on each run and read again in step 3.
	 */
	private long userId;
	
	/**
	 * [out]
	 */
	public Bitmap thumbnailBitmap;
	
	/**
	 * [out]
	 */
	public byte[] thumbnailBytes;
	
	public ThumbnailLoadTask() {
		this.stepCount = 3;
	}
	
	@Override
	public final void validateParams() {
		if (!IMParamJudge.isCustomUserIDLegal(customUserId)) {
			this.failWithIMSDKError();
			return;
		}
		
		// Both sizes must be above zero; they are used for the cache lookup and passed to the
		// downloader.
		if (this.thumbWidth <= 0) {
			this.failWithIMSDKError();
			return;
		}
		
		if (this.thumbHeight <= 0) {
			this.failWithIMSDKError();
			return;
		}
	}

	@Override
	public final void runStep(int step) {
		switch (step) {
		case 1:
		{
			this.resolveUsername(this.customUserId);
			break;
		}
		
		case 2:
		{
			// The UID is read from IMUsersMgr after step 1's resolution; zero fails the task.
			this.userId = IMUsersMgr.getInstance().getUIDByCustomUserID(this.customUserId);
			
			if (this.userId == 0) {
				this.failWithIMSDKError();
				return;
			}
			
			GetUserInfo command = new GetUserInfo();
			
			command.addUid(this.userId);
			
			// Only baseinfo is requested, and the reply simply advances the task. Step 3 then
			// reads the main photo ID from IMUsersMgr's user info.
			command.addProperty("baseinfo");

			command.commonFailedListener = new OnCommonFailedListener(){

				@Override
				public void onCommonFailed(FailureType type, long code, JSONObject ret) {
					// The failure text is the server's JSON reply when one came back, and the
					// numeric code otherwise; for example, code 7 with no reply gives Error
					// code:7.
					String errorInfo = "";
					
					if (ret != null) {
						errorInfo = ret.toString();
					}
					else {
						errorInfo = "Error code:" + code;
					}
					
					ThumbnailLoadTask.this.fail(errorInfo);
				}
				
			};
			
			command.recvEndListener = new OnRecvEndListener(){

				@Override
				public void onRecvEnd(JSONObject ret) {
					ThumbnailLoadTask.this.nextStep();
				}
				
			};
			
			command.send();
				
			break;
		}
		
		case 3:
		{
			IMPrivateUserInfo user = IMUsersMgr.getInstance().getUserInfo(this.userId);
			
			String mainPhotoFileID = user.getMainPhotoFileID();
			
			// The file ID is written to the Android error log under the IMSDK tag, even when it is
			// empty.
			Log.e("IMSDK", mainPhotoFileID);
			
			// With no main photo, the task succeeds without a thumbnail.
			if (mainPhotoFileID.length() == 0) {
				this.done();
				return;
			}
			
			// The cache lookup uses the file ID together with the requested width and height.
			IMImageThumbnail thumbnail = IMImagesMgr.getInstance().loadThumbnail(mainPhotoFileID, this.thumbWidth, this.thumbHeight);
			
			if (thumbnail.getBitmap() != null) {
				this.thumbnailBitmap = thumbnail.getBitmap();
				this.thumbnailBytes = thumbnail.getBuffer();
				this.done();
				return;
			}
			
			ImageDownloader downloader = new ImageDownloader();
			
			downloader.fileId = mainPhotoFileID;
			
			// The downloader gets the same width and height as the cache lookup.
			downloader.thumbWidth = this.thumbWidth;
			
			downloader.thumbHeight = this.thumbHeight;
			
			downloader.failedListener = new OnActionFailedListener() {

				@Override
				public void onActionFailed(String error) {
					fail(error);
				}
				
			};

			downloader.progressListener = new OnProgressListener() {

				@Override
				public void onProgress(double progress) {
					ThumbnailLoadTask.this.setProgress(progress);
				}
				
			};
			
			downloader.actionDoneEndListener = new OnActionDoneEndListener() {

				@Override
				public void onActionDoneEnd() {
					thumbnailBitmap = downloader.bitmap;
					thumbnailBytes = downloader.buffer;
					done();
				}

			};
			
			downloader.start();
			
			
			break;
		}
		}
	}

}
