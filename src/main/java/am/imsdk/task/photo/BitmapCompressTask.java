/*
 * Compresses a bitmap to JPEG bytes off the main thread for AvatarUploadTask and hands the result
 * back to it. AsyncTask runs compressToJpeg in doInBackground and delivers the bytes to
 * onPostExecute on the main thread. There the avatar task either advances to its upload step or
 * fails.
 */
package am.imsdk.task.photo;

import am.imsdk.util.Logger;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class BitmapCompressTask extends AsyncTask<Bitmap, Object, byte[]> {
	
	private AvatarUploadTask avatarTask;
	
	BitmapCompressTask(AvatarUploadTask avatarTask) {
		this.avatarTask = avatarTask;
	}
	
	/**
	 * Only the first bitmap is used, at JPEG quality 50 out of 100. The bytes are copied out
	 * before the stream is closed, so a close error is only logged and the result is kept.
	 */
	private static byte[] compressToJpeg(Bitmap... bitmaps) {
		Bitmap bitmap = bitmaps[0];
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
		
		byte[] ret = outputStream.toByteArray();
		
		try {
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
            Logger.logError("outputStream.close");
		}
		
		return ret;
	}
	
	@Override
	protected byte[] doInBackground(Bitmap... bitmap) {
		return compressToJpeg(bitmap);
	}
	
	@Override
	protected void onPostExecute(byte[] result) {
		super.onPostExecute(result);
		
		this.avatarTask.bytes = result;
		
		// Null or empty output fails the avatar task instead of uploading nothing.
		if ((this.avatarTask.bytes != null) && (this.avatarTask.bytes.length != 0)) {
			this.avatarTask.nextStep();
			return;
		}
		
		this.avatarTask.failWithIMSDKError();
	}

}
