/*
 * Stores one audio clip's raw bytes in a local file. readFromFile and saveFile are overridden to
 * do direct byte I/O through GifEmotionUtils. mFileID must be set before either is called. The
 * stored file name is the encoded ID and the decrypted name is the plain ID.
 */
package am.imsdk.model.serverfile.audio;

import app.jsonstore.JsonFileModel;
import am.imsdk.util.Codec;
import am.imsdk.util.Logger;
import imsdk.emoticon.GifEmotionUtils;

public final class IMAudio extends JsonFileModel
{
	public byte[] mBuffer;

	public String mFileID;

	public IMAudio()
	{
		mIsStreamData = true;

		setDirectory("IA", 0);

		setDecryptedDirectory("IMAudio", 0);
	}

	@Override
	public final boolean generateLocalFullPath()
	{
		if (mFileID.length() == 0)
		{
			return false;
		}

		mLocalFileName = Codec.encode(mFileID);
		mDecryptedLocalFileName = mFileID;

		return true;
	}

	@Override
	public final boolean readFromFile()
	{
		if (!generateLocalFullPath())
		{
			return false;
		}

		String fullPath = getLocalFullPath();

		if (!GifEmotionUtils.isFileExist(fullPath))
		{
			return false;
		}

		// A file that exists but is empty still replaces mBuffer before the check below fails.
		mBuffer = GifEmotionUtils.readFile(fullPath);

		if (mBuffer.length == 0)
		{
			Logger.logError("mBuffer.length == 0");
			return false;
		}

		return true;
	}

	@Override
	public final boolean saveFile()
	{
		if (!generateLocalFullPath())
		{
			Logger.logError("!generateLocalFullPath()");
			return false;
		}

		String fullPath = getLocalFullPath();

		// an existing file is never overwritten
		if (GifEmotionUtils.isFileExist(fullPath))
		{
			return false;
		}

		// With no bytes nothing is written, yet true is still returned.
		if (mBuffer != null && mBuffer.length > 0)
		{
			GifEmotionUtils.writeFile(mBuffer, fullPath);
		}

		return true;
	}

}
