/*
 * Loads another user's full-size main photo by custom user ID. Step 1 resolves the ID, and step 2
 * finds the UID and fetches the user's base info. Step 3 reads the main photo file ID from
 * IMUsersMgr, then returns the photo from the IMImagesMgr cache or downloads it. Results are left
 * in photoBitmap and photoBytes; a user without a main photo completes with both still null.
 */
package am.imsdk.task.photo;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.action.BaseAction;
import am.imsdk.serverfile.ImageDownloader;

import android.graphics.Bitmap;

public final class PhotoLoadTask extends BaseAction {
	
	/***
	 * [in] Custom user ID
	 */
	public String customUserId = "";
	
	/**
	 * Zero until step 2 maps the custom user ID; steps 2 and 3 fail while it stays zero.
	 */
	private long userId = 0;
	
	/**
	 * [out] Bitmap
	 */
	public Bitmap photoBitmap = null;
	
	/**
	 * [out]
	 */
	public byte[] photoBytes = null;
	
	public PhotoLoadTask() {
		this.stepCount = 3;
	}
	
	@Override
	public final void validateParams() {
		if (!IMParamJudge.isCustomUserIDLegal(customUserId)) {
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
			// The IMUsersMgr lookup runs only while no UID is held yet.
			if (this.userId == 0) {
				this.userId = IMUsersMgr.getInstance().getUIDByCustomUserID(this.customUserId);
			}
			
			if (this.userId == 0) {
				this.failWithIMSDKError();
				return;
			}
			
			// Step 3 reads the main photo ID from IMUsersMgr's user info, so it depends on the
			// base info requested here.
			this.fetchBaseInfo(this.userId);
			break;
		}
		
		case 3:
		{
			if (this.userId == 0) {
				this.failWithIMSDKError();
				return;
			}
			
			IMPrivateUserInfo user = IMUsersMgr.getInstance().getUserInfo(this.userId);
			
			String mainPhotoFileID = user.getMainPhotoFileID();
			
			// An empty file ID means the user has no main photo. The task still succeeds, with
			// null outputs.
			if (mainPhotoFileID.length() == 0) {
				this.done();
				return;
			}
			
			IMImagePhoto photo = IMImagesMgr.getInstance().loadPhoto(mainPhotoFileID);
			
			// A cached bitmap is returned together with its buffer, and no download happens.
			if (photo.getBitmap() != null) {
				this.photoBitmap = photo.getBitmap();
				this.photoBytes = photo.getBuffer();
				this.done();
				return;
			}
			
			final ImageDownloader downloader = new ImageDownloader();
			
			downloader.failedListener = new OnActionFailedListener() {

				@Override
				public void onActionFailed(String error) {
					fail(error);
				}
				
			};

			downloader.progressListener = new OnProgressListener() {

				@Override
				public void onProgress(double progress) {
					// Download progress is passed through unchanged as the task's progress.
					PhotoLoadTask.this.setProgress(progress);
				}
				
			};
			
			downloader.actionDoneEndListener = new OnActionDoneEndListener() {

				@Override
				public void onActionDoneEnd() {
					photoBitmap = downloader.bitmap;
					photoBytes = downloader.buffer;
					done();
				}

			};
			
			downloader.fileId = mainPhotoFileID;
			
			downloader.start();
			
			break;
		}
		}
	}

    @Override
    public final void onActionDone() {
        
    }
    
    @Override
	public final void onFailed(String error) {
		
	}

	@Override
	public final void onReset() {
		
	}

}
