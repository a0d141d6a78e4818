/*
 * Holds a scaled copy of an image for one file ID at a fixed width and height, with its bitmap and
 * JPEG bytes behind soft references. readFromFile loads the thumbnail file if present. Otherwise
 * it scales the full photo obtained through IMImagesMgr, or failing that scales down a larger
 * thumbnail listed in the nested size record, and saves the result. Each successful saveFile adds
 * its size to that record, which is how later lookups find larger thumbnails. mFileID, mWidth and
 * mHeight must all be set before any load or save, since the file names are built from them.
 */
package am.imsdk.model.serverfile.image;

import app.jsonstore.JsonFileModel;
import am.imsdk.util.Logger;
import am.imsdk.util.Codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 缩略图的数据模型类
 */
public final class IMImageThumbnail extends JsonFileModel {
	/**
	 * 缩略图信息记录类
	 */
	static class IMThumbnailInfo extends JsonFileModel {
		/**
		 * ID whose saved thumbnail sizes this record lists; the map below holds one key per saved
		 * size in width_height form, e.g. 120_90, mapped to true.
		 */
		private String	mFileID				= "";
		/**
		 * 已经存在的缩略图记录
		 */
		private HashMap	mMapThumbExist	= new HashMap();
		
		public IMThumbnailInfo()
		{
			addDirectory("II");
			addDecryptedDirectory("IMImage");
		}
		
		@Override
		public boolean generateLocalFullPath()
		{
			if (mFileID.length() == 0)
				return false;
			
			// The _ti suffix keeps this record's file apart from the photo file, which uses the
			// bare encoded ID.
			mLocalFileName = Codec.encode(mFileID) + "_ti";
			mDecryptedLocalFileName = mFileID + "thumbinfo.txt";
			
			return true;
		}
	}
	
	/**
	 * 文件ID
	 */
	public String		mFileID					= "";
	/**
	 * 图片（软引用）
	 */
	private SoftReference	mBitmapReference		= new SoftReference(null);
	/**
	 * 文件数据（软引用）
	 */
	private SoftReference	mBufferReference		= new SoftReference(null);
	/**
	 * 照片宽度
	 */
	public int				mWidth;
	/**
	 * 照片高度
	 */
	public int				mHeight;
	
	public IMImageThumbnail()
	{
		addDirectory("II");
		addDecryptedDirectory("IMImage");
	}
	
	@Override
	public final boolean generateLocalFullPath()
	{
		if (mFileID.length() == 0)
			return false;
		
		// Both dimensions are part of the name, e.g. ID 42 at 120x90 gives 42_120_90.jpg, so a
		// zero in either refuses the path; negative values pass.
		if (mWidth == 0) {
			Logger.logError("mWidth == 0");
			return false;
		}
		
		if (mHeight == 0) {
			Logger.logError("mHeight == 0");
			return false;
		}
		
		mLocalFileName = Codec.encode(mFileID) + "_" + mWidth + "_" + mHeight;
		mDecryptedLocalFileName = mFileID + "_" + mWidth + "_" + mHeight + ".jpg";
		
		return true;
	}
	
	@Override
	public final boolean saveFile()
	{
		if (!generateLocalFullPath()) {
			Logger.logError("!generateLocalFullPath()");
			return false;
		}
		
		// 如果文件数据软引用存在，则此时只需要保存数据即可
		if (mBufferReference.get() != null) {
			protectedWriteToFile((byte[]) mBufferReference.get(), getLocalFullPath());
		}
		else if (mBitmapReference.get() == null) {
			Logger.logError("mBitmapReference.get() == null");
			return false;
		}
		else {
			FileOutputStream outputStream;
			try {
				outputStream = new FileOutputStream(getLocalFullPath());
			}
			catch (final FileNotFoundException e) {
				e.printStackTrace();
				Logger.logError("FileOutputStream FileNotFoundException" + "  getLocalFullPath()=" + getLocalFullPath());
				return false;
			}
			((Bitmap) mBitmapReference.get()).compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
			try {
				outputStream.flush();
				outputStream.close();
			}
			catch (final IOException e1) {
				e1.printStackTrace();
				Logger.logError("outputSteam.flush");
				return false;
			}
		}
		
		// 记录该尺寸的缩略图已存在
		final IMThumbnailInfo info = new IMThumbnailInfo();
		info.mFileID = mFileID;
		info.readFromFile();
		final String strWH = mWidth + "_" + mHeight;
		info.mMapThumbExist.put(strWH, true);
		
		// The result reflects the record write, so an image written successfully can still report
		// false.
		return info.saveFile();
	}
	
	@Override
	public final boolean readFromFile()
	{
		if (!generateLocalFullPath()) {
			return false;
		}
		
		if (isLocalFileExist()) {
			// load
			final File file = new File(getLocalFullPath());
			FileInputStream fileInputStream;
			try {
				fileInputStream = new FileInputStream(file);
			}
			catch (final FileNotFoundException e) {
				Logger.logError("FileInputStream FileNotFoundException" + "  file=" + file);
				return false;
			}
			
			byte[] buffer;
			try {
				buffer = new byte[fileInputStream.available()];
				fileInputStream.read(buffer);
				fileInputStream.close();
			}
			catch (final IOException e) {
				Logger.logError("fileInputStream.read IOException");
				return false;
			}
			
			// Bytes are cached before decoding, so a decode failure returns false but leaves them
			// for getBitmap to retry.
			mBufferReference = new SoftReference(buffer);
			
			final Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			if (bitmap == null)
			{
				Logger.logError("bitmap == null");
				return false;
			}
			
			mBitmapReference = new SoftReference(bitmap);
			
			return true;
		}
		// 缩略图不存在，尝试使用原图生成
		else {
			// First fallback: scale the full photo, which the manager returns from its map or
			// loads from disk.
			final IMImagePhoto photo = IMImagesMgr.getInstance().loadPhoto(mFileID);
			if (photo.getBitmap() != null) {
				if (photo.getBuffer() == null) {
					Logger.logError("photo.getBuffer() == null");
					return false;
				}
				// 缩略图
				final Bitmap bitmap = Bitmap.createScaledBitmap(photo.getBitmap(), mWidth, mHeight, false);
				if (bitmap == null)
				{
					Logger.logError("bitmap == null");
					return false;
				}
				
				mBitmapReference = new SoftReference(bitmap);
				
				final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)) {
					Logger.logError("!bitmap.compress(CompressFormat.JPEG, 50, outputStream)");
					try
					{
						outputStream.close();
					}
					catch (final IOException e)
					{
						e.printStackTrace();
						Logger.logError("outputStream.close IOException");
						return false;
					}
					return false;
				}
				
				final byte[] buffer = outputStream.toByteArray();
				
				mBufferReference = new SoftReference(buffer);
				
				try
				{
					outputStream.close();
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					Logger.logError("outputStream.close IOException");
					return false;
				}
				
				// The generated thumbnail is written and registered in the size record; the save
				// result is ignored and true is returned because the in-memory copy exists.
				saveFile();
				
				return true;
			}
			// 原图不存在，尝试使用更大的缩略图生成
			else {
				// Second fallback: with no photo, look in the size record for a saved thumbnail at
				// least as large in both dimensions.
				final IMThumbnailInfo info = new IMThumbnailInfo();
				info.mFileID = mFileID;
				if (!info.readFromFile())
					return false;
				
				if (info.mMapThumbExist.keySet().size() == 0)
					return false;
				
				int thumbWidth = 0;
				int thumbHeight = 0;
				Set<String> set = info.mMapThumbExist.keySet();
				String str = null;
				// The first qualifying key in HashMap iteration order is used, not the smallest,
				// e.g. with 200_150 and 400_300 recorded a 100x75 request may scale from either.
				final Iterator<String>it = set.iterator();
				while (it.hasNext()) {
					str = it.next();
					final String[] strs = str.split("_");
					if (strs.length != 2) {
						Logger.logError("strings.length != 2");
						return false;
					}
					final int width = Integer.parseInt(strs[0]);
					final int height = Integer.parseInt(strs[1]);
					
					if ((width >= mWidth) && (height >= mHeight)) {
						thumbWidth = width;
						thumbHeight = height;
						break;
					}
				}
				
				if (thumbWidth == 0)
					return false;
				
				// An equal size is refused: its file was recorded but is missing, and asking the
				// manager for it would start this same lookup again.
				if ((thumbWidth == mWidth) && (thumbHeight == mHeight)) {
					Logger.logError("thumbWidth == mWidth && thumbHeight == mHeight");
					return false;
				}
				
				final IMImageThumbnail thumbnail = IMImagesMgr.getInstance().loadThumbnail(mFileID, thumbWidth, thumbHeight);
				if (thumbnail.getBitmap() == null) {
					Logger.logError("thumbnail.getBitmap() == null");
					return false;
				}
				
				// Only the bytes are cached on this path; the bitmap reference stays empty, so
				// getBitmap decodes them on first access.
				final Bitmap bitmap = Bitmap.createScaledBitmap(thumbnail.getBitmap(), mWidth, mHeight, false);
				
				final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)) {
					Logger.logError("!bitmap.compress(CompressFormat.JPEG, 50, outputStream)");
					try
					{
						outputStream.close();
					}
					catch (final IOException e)
					{
						e.printStackTrace();
						Logger.logError("outputStream.close IOException");
						return false;
					}
					return false;
				}
				
				final byte[] buffer = outputStream.toByteArray();
				
				try
				{
					outputStream.close();
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					Logger.logError("outputStream.close IOException");
					return false;
				}
				
				mBufferReference = new SoftReference(buffer);
				
				saveFile();
				
				return true;
			}
		}
	}
	
	public final Bitmap getBitmap()
	{
		// Dimensions here come from the fields, so decoding does not update mWidth or mHeight.
		if ((mBitmapReference.get() == null) && (mBufferReference.get() == null)) {
			readFromFile();
		}
		
		if ((mBitmapReference.get() == null) && (mBufferReference.get() != null) && (((byte[]) mBufferReference.get()).length != 0)) {
			final Bitmap bitmap = BitmapFactory.decodeByteArray((byte[]) mBufferReference.get(), 0, ((byte[]) mBufferReference.get()).length);
			mBitmapReference = new SoftReference(bitmap);
		}
		
		return (Bitmap) mBitmapReference.get();
	}
	
	public final byte[] getBuffer()
	{
		final byte[] buffer = (byte[]) mBufferReference.get();
		return buffer == null ? new byte[0] : buffer;
	}
	
	private long getBufferSize()
	{
		return mBufferReference.get() == null ? 0 : ((byte[]) mBufferReference.get()).length;
	}
	
	public final void setBuffer(byte[] buffer)
	{
		// These setters replace the reference even with the same object and leave mWidth and
		// mHeight alone, so the file name stays tied to the requested size.
		mBufferReference = new SoftReference(buffer);
	}
	
	public final void setBitmap(Bitmap bitmap)
	{
		mBitmapReference = new SoftReference(bitmap);
	}
	/**
	 * 获取文件Uri
	 */
	public final Uri getUri()
	{
		return Uri.fromFile(new File(getLocalFullPath()));
	}
}
