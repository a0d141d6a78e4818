/*
 * Process-wide cache of photo and thumbnail models in one map, keyed by the bare file ID for
 * photos and by ID_width_height for thumbnails, so repeated requests for a key share one object.
 * loadPhoto and loadThumbnail return the cached object or create, read and insert a new one.
 * addPhoto registers a new bitmap under the first free numeric ID, and renamePhoto moves a photo
 * to another key. Thumbnails reach back into this manager to load the photo or a larger thumbnail
 * they scale from.
 */
package am.imsdk.model.serverfile.image;

import am.imsdk.util.Logger;
import am.imsdk.model.IMParamJudge;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * 图片信息管理类
 * 
 * 
 */

public final class IMImagesMgr
{
	/**
	 * 照片信息容器
	 */
	private HashMap	mMapImages	= new HashMap();
	
	public final IMImagePhoto loadPhoto(String fileID)
	{
		if (!IMParamJudge.isFileIDLegal(fileID)) {
			Logger.logError("!IMParamJudge.isFileIDLegal(fileID)," + "fileID=" + fileID);
			return null;
		}
		
		// Both kinds share the map, so an entry is type-checked before the cast and a mismatch
		// yields null.
		Object image = mMapImages.get(fileID);
		if (image != null) {
			if (!(image instanceof IMImagePhoto))
			{
				Logger.logError("!(photo instanceof IMImagePhoto)");
				return null;
			}
			return (IMImagePhoto) image;
		}
		
		image = new IMImagePhoto();
		((IMImagePhoto) image).mFileID = fileID;
		((IMImagePhoto) image).readFromFile();
		// The photo is cached even if the read failed, so later calls do not retry here, though
		// its getBitmap retries the read.
		mMapImages.put(fileID, image);
		
		return (IMImagePhoto) image;
	}
	
	public final IMImagePhoto addPhoto(Bitmap bitmap)
	{
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
		final byte[] buffer = outputStream.toByteArray();
		
		// IDs are tried as 0, 1, 2 and upward; one is taken if neither a local file nor a map
		// entry uses it, e.g. with 0 and 1 used the photo gets 2.
		int i = 0;
		final IMImagePhoto image = new IMImagePhoto();
		// 查找第一个本地尚未使用的文件ID
		while (i < 100000) {
			image.mFileID = i + "";
			if (image.isLocalFileExist() || mMapImages.get(image.mFileID) != null) {
				i++;
				continue;
			}
			else
				break;
		}
		
		// Both bitmap and JPEG bytes are set, so a later saveFile writes the bytes without
		// re-encoding; nothing is written to disk here.
		image.setBitmap(bitmap);
		image.setBuffer(buffer);
		
		mMapImages.put(image.mFileID, image);
		
		return image;
	}
	
	public final IMImageThumbnail loadThumbnail(String fileID, int width, int height)
	{
		if (fileID.length() == 0) {
			Logger.logError("fileID.length() == 0");
			return null;
		}
		
		if (width == 0) {
			Logger.logError("width == 0");
			return null;
		}
		
		if (height == 0) {
			Logger.logError("height == 0");
			return null;
		}
		
		// For example ID 42 at 120x90 gives key 42_120_90, separate from the photo key 42.
		final String strKey = fileID + "_" + width + "_" + height;
		
		Object image = mMapImages.get(strKey);
		if (image != null) {
			if (!(image instanceof IMImageThumbnail))
			{
				Logger.logError("!(thumbnail instanceof IMImageThumbnail)");
				return null;
			}
			return (IMImageThumbnail) image;
		}
		
		image = new IMImageThumbnail();
		((IMImageThumbnail) image).mFileID = fileID;
		((IMImageThumbnail) image).mWidth = width;
		((IMImageThumbnail) image).mHeight = height;
		((IMImageThumbnail) image).readFromFile();
		mMapImages.put(strKey, image);
		
		return (IMImageThumbnail) image;
	}
	
	public final void renamePhoto(String oldFileID, String newFileID)
	{
		if ((oldFileID == null) || (oldFileID.length() == 0)) {
			Logger.logError("oldFileID == null || oldFileID.length() == 0");
			return;
		}
		
		if (!IMParamJudge.isFileIDLegal(newFileID)) {
			Logger.logError("!IMParamJudge.isFileIDLegal(newFileID)," + "newFileID=" + newFileID);
			return;
		}
		
		final IMImagePhoto photo = loadPhoto(oldFileID);
		if (photo == null) {
			Logger.logError("photo == null");
			return;
		}
		
		// The old key maps to null rather than being removed; get then returns null, so a later
		// loadPhoto for the old ID builds a fresh object.
		mMapImages.put(oldFileID, null);
		
		// Only the in-memory ID changes; the file stored under the old ID is not moved here.
		photo.mFileID = newFileID;
		mMapImages.put(newFileID, photo);
	}
	
	//---------------------------------------------------------------------------
	// 
	// 单件(Singleton)模式
	// 
	//---------------------------------------------------------------------------
	
	private IMImagesMgr()
	{
	}
	
	private static volatile IMImagesMgr	sSingleton	= null;
	
	public static IMImagesMgr getInstance()
	{
		// Double check instance
		if (sSingleton == null) {
			// Double-checked locking; volatile on sSingleton ensures other threads see a fully
			// constructed instance.
			synchronized (IMImagesMgr.class) {
				if (sSingleton == null) {
					sSingleton = new IMImagesMgr();
				}
			}
		}
		
		return sSingleton;
	}
}
