/*
 * Downloads an image through the two-step file download and decodes the bytes into a Bitmap that
 * is saved through IMImagesMgr. A nonzero thumbWidth selects the image endpoint and makes
 * decodeBitmap save a thumbnail keyed by file id, width and height. Otherwise the full photo is
 * saved by file id.
 */
package am.imsdk.serverfile;

import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImageThumbnail;
import am.imsdk.model.serverfile.image.IMImagesMgr;

import am.imsdk.util.Logger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class ImageDownloader extends FileDownloader {

	public int thumbWidth;
	public int thumbHeight;
	public Bitmap bitmap;

	@Override
	protected final String getBaseUrl() {
		// Zero keeps the plain download endpoint. A positive width uses /file/image, and a
		// negative one falls back to /file/download.
		if (this.thumbWidth == 0) {
			return super.getBaseUrl();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("http://").append(sServerAddress)
				.append("/file/").append((thumbWidth > 0) ? "image" : "download");
		return sb.toString();
	}

	@Override
	public final void decodeBitmap() {
		if (buffer == null) {
			Logger.logError("mBuffer == null");
			return;
		}
		if (buffer.length == 0) {
			Logger.logError("mBuffer.length == 0");
			return;
		}
		// If the bytes cannot be decoded, the result is null and nothing is saved.
		bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		if (bitmap == null) {
			Logger.logError("mBitmap == null");
			return;
		}
		
		if (this.thumbWidth != 0) {
			IMImageThumbnail thumbnail = IMImagesMgr.getInstance().loadThumbnail(
					this.fileId, this.thumbWidth, this.thumbHeight);
			thumbnail.setBitmap(this.bitmap);
			thumbnail.setBuffer(buffer);
			thumbnail.saveFile();
		}else{
			IMImagePhoto photoImage = IMImagesMgr.getInstance().loadPhoto(fileId);
			photoImage.setBitmap(bitmap);
			photoImage.setBuffer(buffer);
			photoImage.saveFile();
		}
	}

}
