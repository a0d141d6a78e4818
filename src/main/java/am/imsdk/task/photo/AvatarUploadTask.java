/*
 * Uploads a new avatar image and sets it as the current user's main photo. Step 1 makes sure
 * upload bytes exist, compressing the bitmap to JPEG on a background AsyncTask when only a bitmap
 * was given. Step 2 uploads the bytes and stores the returned fileId. Step 3 writes that ID under
 * the p key of the user's base info with SetUserInfo. On success, onActionDone caches the image
 * under the new file ID.
 */
package am.imsdk.task.photo;

import app.net.socket.Command.OnCommonFailedListener;
import app.net.socket.Command.FailureType;
import app.net.socket.Command.OnRecvEndListener;
import am.imsdk.command.user.SetUserInfo;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.action.BaseAction;
import am.imsdk.task.serverfile.FileUploader;
import am.imsdk.util.Logger;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public final class AvatarUploadTask extends BaseAction {

	/**
     * [in] Bitmap
     */
	public Bitmap bitmap;
	
	/**
	 * [in] image bytes
	 */
	public byte[] bytes;
	
	/**
	 * [auto] file ID on the server
	 */
	public String fileId;
    
	public AvatarUploadTask() {
		this.stepCount = 3;
		this.timeoutSeconds = 30;
	}
	
	@Override
	public final void validateParams() {
		// At least one of bitmap or non-empty bytes is required. Bytes win when both are given and
		// the bytes are not empty.
		if ((this.bitmap == null) && ((this.bytes == null) || (this.bytes.length == 0))) {
			this.failWithIMSDKError();
			return;
		}
	}

	@Override
	public final void runStep(int step) {
		switch (step) {
		case 1:
		{
			// Non-empty caller bytes are uploaded as they are, and the bitmap is not compressed.
			if ((this.bytes != null) && (this.bytes.length != 0)) {
				this.nextStep();
				return;
			}
			
			// BitmapCompressTask fills bytes and calls nextStep itself when compression ends, so
			// this step does not advance here.
			BitmapCompressTask task = new BitmapCompressTask(this);
			
			task.execute(this.bitmap);
			break;
		}
        
    // Step 2 always uploads this.bytes, whether the bytes came from the caller or from
    // compression.
    case 2:
        FileUploader uploader = new FileUploader();

        uploader.bytes = this.bytes;

        uploader.failedListener = new OnActionFailedListener() {

            @Override
            public void onActionFailed(String error) {
                fail(error);
            }

        };

        uploader.progressListener = new OnProgressListener() {

            @Override
            public void onProgress(double progress) {
                // Upload progress is given in percent and scaled against the total size plus 150.
                // For example, 100 percent of 850 bytes gives 850 / 1000 = 85 percent. Step 3 then
                // sets the final 100 percent.
                double sent = progress * 0.01 * uploader.getTotalSize();

                AvatarUploadTask.this.setProgress(100 * sent / (uploader.getTotalSize() + 150));
            }

        };

        uploader.actionDoneEndListener = new OnActionDoneEndListener() {

            @Override
            public void onActionDoneEnd() {
                // The server file ID is kept for step 3 and for the cache entry written in
                // onActionDone.
                fileId = uploader.fileId;

                nextStep();
            }
        };

        uploader.start();     
        break;
			
		case 3:
		{
			// When the task's UID differs from the logged-in user's UID, the file stays uploaded
			// but the profile is not updated.
			if (IMPrivateMyself.getInstance().getUID() != this.getUid()) {
				
				this.done();
				return;
			}
            
            // A missing or empty file ID from the uploader fails the task before any profile
            // change.
            if (this.fileId == null) {
            	this.failWithIMSDKError();
				return;
            }
            
            if (this.fileId.length() == 0) {
            	this.failWithIMSDKError();
				return;
            }
            
            SetUserInfo command = new SetUserInfo();
            
            String baseInfo = IMPrivateMyself.getInstance().getBaseInfo();
            
            JSONObject jsonBaseInfo = null;
            
            try {
                // Stored base info that is not valid JSON is replaced by an empty object, so the
                // update then holds only p.
                jsonBaseInfo = new JSONObject(baseInfo);
            }
            catch (JSONException e) {
                jsonBaseInfo = new JSONObject();
            }
            
            try {
                jsonBaseInfo.put("p", fileId);
            } catch (JSONException e) {
                e.printStackTrace();
                
                this.failWithIMSDKError();
                return;
            }
            
            command.baseInfo = jsonBaseInfo.toString();
            
            command.commonFailedListener = new OnCommonFailedListener(){

				@Override
				public void onCommonFailed(FailureType type, long code, JSONObject ret) {
                    failWithIMSDKError();
				}
                
            };
            
            command.recvEndListener = new OnRecvEndListener(){

				@Override
				public void onRecvEnd(JSONObject ret) {
					// Progress reaches 100 only after the profile update succeeds, covering the
					// part the upload scaling leaves out.
					setProgress(100.0);
					 
					done();
				}
                
            };
            
            command.send();
			
			break;
		}
		}
	}

	@Override
	public final void onActionDone() {
		// The photo cache is written only when a bitmap and non-empty bytes are both present. A
		// task started with bytes alone logs an error and caches nothing.
		if (this.bitmap == null) {
			Logger.logError("mBitmap == null");
			return;
		}
		
		if (this.bytes == null) {
			Logger.logError("mBuffer == null");
			return;
		}
		
		if (this.bytes.length == 0) {
			Logger.logError("mBuffer.length == 0");
			return;
		}
		
        IMImagePhoto photo = IMImagesMgr.getInstance().loadPhoto(this.fileId);

        photo.setBitmap(this.bitmap);
        photo.setBuffer(this.bytes);
        photo.saveFile();
	}
	
}
