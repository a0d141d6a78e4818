package am.imsdk.model;

import am.imsdk.model.ambase.IMBaseMsg;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.util.Logger;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays the audio of one message at a time from its local file. A new play, or a recording
 * start, stops the current one.
 */
public final class IMAudioPlayer
{
	private static volatile IMAudioPlayer sSingleton;
	private MediaPlayer mMediaPlayer;

	private IMAudioPlayer()
	{
	}

	/**
	 * Received audio is stored before it is shown, so a message whose file is not local is only
	 * logged.
	 */
	public final void play(IMBaseMsg msg, final MediaPlayer.OnCompletionListener listener)
	{
		stopPlaying();

		IMAudio audio = IMAudiosMgr.getInstance().getAudio(msg.getFileID());

		if (audio == null || !audio.isLocalFileExist())
		{
			Logger.logError("audio file not local, fileID=" + msg.getFileID());
			return;
		}

		final MediaPlayer player = new MediaPlayer();

		try
		{
			player.setDataSource(audio.getLocalFullPath());
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					mp.release();

					if (mMediaPlayer == mp)
					{
						mMediaPlayer = null;
					}

					listener.onCompletion(mp);
				}
			});
			player.prepare();
			player.start();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Logger.logError("play error! path=" + audio.getLocalFullPath());
			player.release();
			return;
		}

		mMediaPlayer = player;
	}

	/**
	 * Stops without calling the completion listener; the caller resets its own state on a manual
	 * stop.
	 */
	public final void stopPlaying()
	{
		if (mMediaPlayer == null)
		{
			return;
		}

		mMediaPlayer.stop();
		mMediaPlayer.release();
		mMediaPlayer = null;
	}

	public static IMAudioPlayer getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMAudioPlayer.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMAudioPlayer();
				}
			}
		}

		return sSingleton;
	}
}
