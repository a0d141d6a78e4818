/*
 * In-memory registry of IMAudio objects keyed by file ID, with one instance per process through
 * getInstance. getAudio hands back the registered object, or builds one and tries to load its
 * bytes from disk. createAudio gives new clips a numeric ID, which renameAudio later moves to
 * another key. Nothing here writes audio to disk; that is done by IMAudio.saveFile.
 */
package am.imsdk.model.serverfile.audio;

import am.imsdk.util.Logger;

import java.util.HashMap;

public final class IMAudiosMgr
{
	private static volatile IMAudiosMgr sSingleton;
	private HashMap mMapAudios;

	private IMAudiosMgr()
	{
		mMapAudios = new HashMap();
	}

	public final IMAudio getAudio(String audioID)
	{
		IMAudio audio = (IMAudio) mMapAudios.get(audioID);

		if (audio != null)
		{
			if (!(audio instanceof IMAudio))
			{
				Logger.logError("!(audio instanceof IMAudio)");
				return null;
			}

			return audio;
		}

		audio = new IMAudio();
		audio.mFileID = audioID;
		// The read result is ignored: the object is registered even with no bytes, and later calls
		// return it without reading again.
		audio.readFromFile();

		mMapAudios.put(audioID, audio);

		return audio;

	}

	public final IMAudio createAudio(byte[] buffer)
	{

		IMAudio result = new IMAudio();

		// pick the first numeric file ID that has no local file yet
		for (int i = 0; i < 100000000; i++)
		{
			result.mFileID = i + "";

			if (!result.isLocalFileExist())
			{
				break;
			}

		}

		// If no free ID was found, the last ID tried still has a file, and the clip is returned
		// without its buffer and unregistered.
		if (!result.isLocalFileExist())
		{
			result.mBuffer = buffer;

			mMapAudios.put(result.mFileID, result);
		}

		return result;
	}

	public final void renameAudio(String oldFileID, String newFileID)
	{
		IMAudio audio = (IMAudio) mMapAudios.get(oldFileID);

		if (audio != null)
		{
			// The old key stays with a null value, so a later getAudio(oldFileID) builds a fresh
			// object from disk; mFileID is unchanged, so the moved object's file name still comes
			// from the old ID.
			mMapAudios.put(oldFileID, null);
			mMapAudios.put(newFileID, audio);
		}

	}

	public static IMAudiosMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMAudiosMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMAudiosMgr();
				}
			}
		}

		return sSingleton;
	}
}
