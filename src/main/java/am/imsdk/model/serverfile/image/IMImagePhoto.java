/*
 * Holds one full-size image for a file ID, keeping its decoded bitmap and its encoded bytes behind
 * soft references so the garbage collector may drop either under memory pressure. readFromFile
 * loads the bytes from the local file and decodes them. saveFile writes the bytes if they are
 * still held, else re-encodes the bitmap as JPEG. getBitmap reloads or re-decodes whatever was
 * dropped. Every file operation first calls generateLocalFullPath, which needs a non-empty
 * mFileID, so the ID must be set before any load or save; width and height are cached ints that
 * outlive both references.
 */
package am.imsdk.model.serverfile.image;

import app.jsonstore.JsonFileModel;
import am.imsdk.util.Logger;
import am.imsdk.util.Codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * 图片信息的数据模型类
 * 默认概念为丰满图片
 * 
 */

public final class IMImagePhoto extends JsonFileModel {

	/**
	 * 文件ID
	 */
	public String	mFileID				= "";

	/**
	 * 图片（软引用）
	 */
	private SoftReference	mBitmapReference	= new SoftReference(null);

	/**
	 * 文件数据（软引用）
	 */
	private SoftReference	mBufferReference	= new SoftReference(null);

	/**
	 * 宽度
	 */
	private int				mWidth				= 0;

	/**
	 * 高度
	 */
	private int				mHeight				= 0;

	public IMImagePhoto()
	{
		addDirectory("II");
		addDecryptedDirectory("IMImage");
		mIsStreamData = true;
	}

	@Override
	public final boolean generateLocalFullPath()
	{
		if (mFileID.length() == 0)
			return false;
		// The stored name is the encoded ID, while the decrypted copy is named after the raw ID,
		// e.g. ID 42 gives 42.jpg.
		mLocalFileName = Codec.encode(mFileID);
		mDecryptedLocalFileName = mFileID + ".jpg";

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
		byte[] buffer = (byte[]) mBufferReference.get();
		// Bytes take priority over the bitmap, so a save after load or addPhoto writes the
		// original encoding without a second lossy JPEG pass.
		if (buffer != null) {
			protectedWriteToFile(buffer, getLocalFullPath());
			return true;
		}

		final Bitmap bitmap = (Bitmap) mBitmapReference.get();
		if (bitmap == null) {
			Logger.logError("bitmap == null");
			return false;
		}

		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(getLocalFullPath());
		}
		catch (final FileNotFoundException e) {
			e.printStackTrace();
			Logger.logError("FileOutputStream FileNotFoundException" + "  getLocalFullPath()=" + getLocalFullPath());
			return false;
		}
		// Re-encodes at JPEG quality 50, so each save that starts from a bitmap alone loses
		// detail.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
		try {
			outputStream.flush();
			outputStream.close();
		}
		catch (final IOException e1) {
			e1.printStackTrace();
			Logger.logError("outputSteam.flush");
			return false;
		}

		return true;
	}

	@Override
	public final boolean readFromFile()
	{
		if (!generateLocalFullPath()) {
			Logger.logError("!generateLocalFullPath()");
			return false;
		}

		if (!isLocalFileExist())
			return false;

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
			// The buffer is sized from available() on the freshly opened stream and filled by one
			// read call.
			buffer = new byte[fileInputStream.available()];
			fileInputStream.read(buffer);
			fileInputStream.close();
		}
		catch (final IOException e) {
			return false;
		}

		// The bytes are cached even when decoding fails, so a later saveFile can still write them
		// back.
		mBufferReference = new SoftReference(buffer);
		final Bitmap photo = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		if (photo != null)
			mBitmapReference = new SoftReference(photo);
		else
			mBitmapReference.clear();

		if (photo != null) {
			mWidth = photo.getWidth();
			mHeight = photo.getHeight();
		}

		// Success means a decoded bitmap; on failure width and height keep their previous values.
		return (photo != null);
	}

	public final void setBitmap(Bitmap bitmap)
	{
		// Passing the instance already held returns early; otherwise the dimensions are taken from
		// the new bitmap.
		Bitmap photo = (Bitmap) mBitmapReference.get();
		if (photo == bitmap)
			return;
		mBitmapReference = new SoftReference(bitmap);

		mWidth = bitmap.getWidth();
		mHeight = bitmap.getHeight();
	}

	public final Bitmap getBitmap()
	{
		// Disk is read only when both references are empty; if just the bitmap was collected, the
		// cached bytes are decoded again without I/O.
		if ((mBitmapReference.get() == null) && (mBufferReference.get() == null)) {
			readFromFile();
		}

		if ((mBitmapReference.get() == null) && (mBufferReference.get() != null) && (((byte[]) mBufferReference.get()).length != 0)) {
			final Bitmap photo = BitmapFactory.decodeByteArray((byte[]) mBufferReference.get(), 0, ((byte[]) mBufferReference.get()).length);
			mBitmapReference = new SoftReference(photo);

			if (photo != null) {
				mWidth = photo.getWidth();
				mHeight = photo.getHeight();
			}
		}

		return (Bitmap) mBitmapReference.get();
	}

	public final void setBuffer(byte[] buffer)
	{
		byte[] fileData = (byte[]) mBufferReference.get();
		if (fileData == buffer)
			return;
		mBufferReference = new SoftReference(buffer);
	}

	public final byte[] getBuffer()
	{
		final byte[] buffer = (byte[]) mBufferReference.get();
		// An empty array stands in for collected bytes, so callers never get null here.
		return buffer == null ? new byte[0] : buffer;
	}

	public final long getBufferSize()
	{
		return mBufferReference.get() == null ? 0 : ((byte[]) mBufferReference.get()).length;
	}

	/**
	 * 获取文件Uri
	 */
	public final Uri getUri()
	{
		return Uri.fromFile(new File(getLocalFullPath()));
	}

	/**
	 * 获取图片宽度
	 */
	public final int getWidth()
	{
		// A positive cached width is returned directly; otherwise the file is read, which sets
		// mWidth only if decoding succeeds, so 0 comes back when no readable image exists.
		if (mWidth > 0)
			return mWidth;
		if ((mBitmapReference != null) && (mWidth == 0))
			Logger.logError("mBitmapReference != null && mWidth == 0");

		readFromFile();
		return mWidth;
	}

	/**
	 * 获取图片高度
	 */
	public final int getHeight()
	{
		if (mHeight > 0)
			return mHeight;
		if ((mBitmapReference != null) && (mHeight == 0))
			Logger.logError("mBitmapReference != null && mHeight == 0");

		readFromFile();
		return mHeight;
	}

}
