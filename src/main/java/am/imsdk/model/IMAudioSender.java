/*
 * Records microphone audio to an AMR_NB file and, once recording stops, can send it as an audio
 * message to one user or one group. The IMAudioSender singleton holds the live recorders: each
 * start method stops playback, discards leftover recorders, then keeps a new IMAudioRecorder only
 * if it started. stopRecording keeps just the newest recorder, stops it and empties the list. When
 * sending, the recorder retries reading the finished file every 300 ms on the main handler. It
 * then builds JSON content, saves the message, chat history and recent list, posts events, and
 * starts a send task whose callbacks report the outcome to the listener once.
 */
package am.imsdk.model;

import am.base.lib.app.env.AppEnv;
import am.imsdk.action.BaseAction.OnActionDoneEndListener;
import am.imsdk.action.BaseAction.OnDoneWithErrorListener;
import am.imsdk.filetext.SendUserMsgTask;
import am.imsdk.filetext.TeamMsgFileSendTask;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.imgroup.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import android.media.MediaRecorder;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMAudioSender {
	/**
	 * Raw list that holds IMAudioRecorder items; after a successful start it holds exactly one,
	 * and a successful stop always leaves it empty.
	 */
	private ArrayList mAryAudioRecorders = new ArrayList();
	
	
	public final boolean startRecordingToUser(String toCustomUserID)
	{
		// Playback is stopped before a new recording begins, and any recorder still listed is
		// stopped without sending and with no listener, so only one recorder is kept afterwards.
		IMAudioPlayer.getInstance().stopPlaying();
		
		if (mAryAudioRecorders.size() > 0)
		{
			Logger.logError("mAryAudioRecorders.size() > 0");
			for (IMAudioRecorder audioRecorder : (ArrayList<IMAudioRecorder>)mAryAudioRecorders)
			{
				audioRecorder.stopRecording(false, 0, null, 0);
			}
		}
		
		mAryAudioRecorders.clear();
		
		// The recorder is added only after it starts, so every listed recorder has a created audio
		// file and a MediaRecorder until it is stopped.
		IMAudioRecorder audioRecorder = new IMAudioRecorder();
		if (!audioRecorder.startRecordingToUser(toCustomUserID))
		{
			Logger.logError("!audioRecorder.startRecordingToUser(toCustomUserID) , toCustomUserID="+toCustomUserID);
			return false;
		}
		
		mAryAudioRecorders.add(audioRecorder);
		
		return true;
	}
	
	/**
	 * Same sequence as startRecordingToUser, but the recorder validates and targets a group ID.
	 */
	public final boolean startRecordingToGroup(String toGroupID)
	{
		IMAudioPlayer.getInstance().stopPlaying();
		
		if (mAryAudioRecorders.size() > 0)
		{
			Logger.logError("mAryAudioRecorders.size() > 0");
			for (IMAudioRecorder audioRecorder : (ArrayList<IMAudioRecorder>)mAryAudioRecorders)
			{
				audioRecorder.stopRecording(false, 0, null, 0);
			}
		}
		
		mAryAudioRecorders.clear();
		
		IMAudioRecorder audioRecorder = new IMAudioRecorder();
		if (!audioRecorder.startRecordingToGroup(toGroupID))
		{
			Logger.logError("!audioRecorder.startRecordingToGroup(toGroupID) , toGroupID="+toGroupID);
			return false;
		}
		
		mAryAudioRecorders.add(audioRecorder);
		
		return true;
	}
	
	/**
	 * Returns false without touching any recorder when none is listed; with a single recorder the
	 * result is that recorder's own stop result.
	 */
	public final boolean stopRecording(boolean needSend, long timeoutInterval, OnAudioSenderListener audioSenderListener, long stopActionClientTime)
	{
		if (mAryAudioRecorders.size() > 1)
		{
			Logger.logError("mAryAudioRecorders.size() > 1");
			
			int index;
			IMAudioRecorder audioRecorder;
			// All recorders but the last are stopped silently; the while loop then removes from
			// the front, so the newest recorder stays. For example, three entries give two silent
			// stops and leave index 2 as index 0.
			for (index=0; index<mAryAudioRecorders.size()-1; index++)
			{
				audioRecorder = (IMAudioRecorder)mAryAudioRecorders.get(index);
				if (!(audioRecorder instanceof IMAudioRecorder))
				{
					Logger.logError("!(audioRecorder instanceof IMAudioRecorder)");
					return false;
				}
				
				audioRecorder.stopRecording(false, 0, null, 0);
			}
			
			while (mAryAudioRecorders.size() > 1)
			{
				mAryAudioRecorders.remove(0);
			}
		}
		
		if (mAryAudioRecorders.size() != 1)
		{
			Logger.logError("mAryAudioRecorders.size() != 1");
			return false;
		}
		
		IMAudioRecorder audioRecorder = (IMAudioRecorder)mAryAudioRecorders.get(0);
		if (!(audioRecorder instanceof IMAudioRecorder))
		{
			Logger.logError("!(audioRecorder instanceof IMAudioRecorder)");
			return false;
		}
		
		boolean isSucceeded = audioRecorder.stopRecording(needSend, timeoutInterval, audioSenderListener, stopActionClientTime);
		
		// The list is cleared whether or not the stop succeeded, so a failed stop cannot block the
		// next start.
		mAryAudioRecorders.clear();
		
		return isSucceeded;
	}
	
	
	// singleton
    private static volatile IMAudioSender sSingleton = null;
    private IMAudioSender()
    {
    	
    }
    public static IMAudioSender getInstance()
    {
    	if (null == sSingleton)
    	{
    		synchronized(IMAudioSender.class)
			{
    			if (null == sSingleton)
    			{
    				sSingleton = new IMAudioSender();
    			}
			}
    	}
    	
    	return sSingleton;
    }
	
	
	
	
	/**
	 * One recording session: start, stop, optional wait for the file, then one send. mIsOver and
	 * mIsSendingMsg together ensure the listener hears at most one final send result.
	 */
	static class IMAudioRecorder
	{
		MediaRecorder mMediaRecorder;
		String mToCustomUserID;
		String mToGroupID;
		IMAudio mAudio;
		boolean mIsOver = false;
		long mDurationInMilliSeconds;
		boolean mNeedSend;
		/**
		 * Default wait in seconds; stopRecording replaces it only with positive values, and it
		 * also becomes the send task's timeout.
		 */
		long mTimeoutInterval = 10;
		long mStopActionClientTime;
		OnAudioSenderListener mAudioSenderListener;
		/**
		 * Counts failed file reads since the stop; reset only by creating a new recorder.
		 */
		int mAudioReadTryTimes;
		boolean mIsSendingMsg = false;
		Runnable mOnWriteDataOverRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Each failed read reposts this runnable after 300 ms. With the default timeout of
				// 10, maxCount is 10*10/3 = 33, so the 34th failure (about 10 s) gives up and
				// calls onReadTimeout. A non-positive interval would give a limit of 3.
				boolean isOK = mAudio.readFromFile();
				if (!isOK)
				{
					mAudioReadTryTimes = mAudioReadTryTimes + 1;
					long maxCount = (mTimeoutInterval > 0 ? mTimeoutInterval * 10 / 3 : 3);
					if (mAudioReadTryTimes > maxCount)
					{
						Logger.logError("mAudioReadTryTimes > maxCount , mAudioReadTryTimes="+mAudioReadTryTimes+" maxCount="+maxCount);
						if (null != mAudioSenderListener)
						{
							mAudioSenderListener.onReadTimeout();
						}
						return;
					}
					AppEnv.getMainHandler().postDelayed(mOnWriteDataOverRunnable, 300);
					return;
				}
				
				// Reached only once the file has been read back, so the file ID used in the
				// message content is available.
				IMAudioRecorder.this.sendAudioMessage();
			}
		};
		
		
		Runnable mUpdateVolumeRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// The loop ends on the first tick after stopRecording nulls the recorder, which
				// also freezes the duration count.
				if (null == mMediaRecorder)
				{
					return;
				}
				
				// amplitude to decibels, capped at 100
				double amplitudeMax = mMediaRecorder.getMaxAmplitude();
				double soundVolumeDB = 0;
				if (amplitudeMax > 1)
				{
					// Amplitudes of 1 or less report 0 dB, since log10 of 1 is 0 and log10 of 0 is
					// undefined. For example, an amplitude of 1000 gives 20*3 = 60.
					soundVolumeDB = 20 * Math.log10(amplitudeMax);
				}
				
				int volumeResult = (int)soundVolumeDB;
				if (volumeResult > 100)
				{
					volumeResult = 100;
				}
				
				EventBus.getInstance().post("volumeUpdated", Integer.valueOf(volumeResult));
				
				AppEnv.getMainHandler().postDelayed(mUpdateVolumeRunnable, 200);
				
				// Duration is estimated by counting 200 ms ticks rather than measured, so a
				// recording stopped after 1.1 s reports 1000 ms (five ticks).
				mDurationInMilliSeconds += 200;
			}
		};
		
		
		private boolean startRecordingToUser(String toCustomUserID)
		{
			// check
			if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID))
			{
				Logger.logError("!IMParamJudge.isCustomUserIDLegal(toCustomUserID) , toCustomUserID="+toCustomUserID);
				return false;
			}
			
			// The volume loop is scheduled before the recorder exists; if startRecording then
			// fails, the first tick finds a null recorder and stops.
			AppEnv.getMainHandler().postDelayed(mUpdateVolumeRunnable, 200);
			
			mToCustomUserID = toCustomUserID;
			
			return startRecording();
		}
		
		private boolean startRecordingToGroup(String toGroupID)
		{
			// check
			if (!IMParamJudge.isGroupIDLegal(toGroupID))
			{
				Logger.logError("!IMParamJudge.isGroupIDLegal(toGroupID), toGroupID="+toGroupID);
				return false;
			}
			
			AppEnv.getMainHandler().postDelayed(mUpdateVolumeRunnable, 200);
			
			mToGroupID = toGroupID;
			
			return startRecording();
		}
		
		private boolean startRecording()
		{
			// Passes if either target is legal, so one method serves both the user and the group
			// start paths.
			if (!IMParamJudge.isCustomUserIDLegal(mToCustomUserID) && !IMParamJudge.isGroupIDLegal(mToGroupID))
			{
				Logger.logError("!IMParamJudge.isCustomUserIDLegal(mToCustomUserID) && !IMParamJudge.isGroupIDLegal(mToGroupID) , mToCustomUserID="+mToCustomUserID+" mToGroupID="+mToGroupID);
				return false;
			}
			
			// check
			if (null != mMediaRecorder)
			{
				Logger.logError("mMediaRecorder != null");
				return false;
			}
			
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// The audio object is created first because its local path becomes the recorder's
			// output file.
			mAudio = IMAudiosMgr.getInstance().createAudio(null);
			mMediaRecorder.setOutputFile(mAudio.getLocalFullPath());
			mMediaRecorder.setOnErrorListener(null);
			try
			{
				mMediaRecorder.prepare();
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
				Logger.logError("mMediaRecorder.prepare error!");

				// On a failed prepare the recorder is released and nulled, so the caller's false
				// return leaves no native recorder held.
				mMediaRecorder.release();
				mMediaRecorder = null;
				return false;
			} catch (IOException e)
			{
				e.printStackTrace();
				Logger.logError("mMediaRecorder.prepare error!");

				mMediaRecorder.release();
				mMediaRecorder = null;
				return false;
			}
			mMediaRecorder.start();
			
			return true;
		}
		
		public final boolean stopRecording(boolean needSend, long timeoutInterval, OnAudioSenderListener audioSenderListener, long stopActionClientTime)
		{
			// Listener, stop time and timeout are stored before any check, so later callbacks use
			// them even if this call returns false.
			mStopActionClientTime = stopActionClientTime;
			mAudioSenderListener = audioSenderListener;
			
			if (timeoutInterval > 0)
			{
				mTimeoutInterval = timeoutInterval;
			}
			
			// When the file does not exist the call returns false before stopping, and the
			// recorder is not released here.
			if (!mAudio.isLocalFileExist())
			{
				Logger.logError("!mAudio.isLocalFileExist()");
				return false;
			}
			
			mNeedSend = needSend;
			
			try
			{
				mMediaRecorder.stop();
				mMediaRecorder.release();
				mMediaRecorder = null;
				
				// Without sending, the session ends here: mIsOver blocks any later send, and the
				// listener hears onRecordingFinished straight away.
				if (!mNeedSend)
				{
					mIsOver = true;
					if (null != mAudioSenderListener)
					{
						mAudioSenderListener.onRecordingFinished();
					}
					return true;
				}
				
				// The first file read is attempted 300 ms after stop, giving the recorder time to
				// finish writing.
				AppEnv.getMainHandler().postDelayed(mOnWriteDataOverRunnable, 300);
			} catch (Exception ex)
			{
				// stop throws when nothing was recorded yet, as after a stop right after the
				// start: the recorder is released and the stop fails, so the caller hears of it.
				if (null != mMediaRecorder)
				{
					mMediaRecorder.release();
					mMediaRecorder = null;
				}
				return false;
			}
			
			return true;
		}
		
		private void sendAudioMessage()
		{
			// Guards against a second send from a repeated read callback; mIsOver is also set when
			// the recording was stopped without sending.
			if (mIsSendingMsg || mIsOver)
			{
				Logger.logError("mIsSendingMsg || mIsOver");
				return;
			}
			
			if (!mNeedSend)
			{
				Logger.logError("!mNeedSend");
				return;
			}
			
			// A legal user ID takes precedence, so a user target wins if both IDs were set.
			if (IMParamJudge.isCustomUserIDLegal(mToCustomUserID))
			{
				sendToUser();
			}
			else if (IMParamJudge.isGroupIDLegal(mToGroupID))
			{
				sendToGroup();
			}
			else
			{
				Logger.logError("!IMParamJudge.isGroupIDLegal(mToGroupID),mToGroupID="+mToGroupID);
				return;
			}

			// onRecordingFinished fires as soon as the send is started, before its outcome;
			// onSendSucceeded or onSendFailed follows later.
			if (null != mAudioSenderListener)
			{
				mAudioSenderListener.onRecordingFinished();
			}
		}
		
		private void sendToUser()
		{
			// step - message
			JSONObject jsonObject = new JSONObject();
			try
			{
				// If a put throws, the error is logged and the message is still sent with whatever
				// keys went in.
				jsonObject.put("fileID", mAudio.mFileID);
				jsonObject.put("durationInMilliSeconds", mDurationInMilliSeconds);
				jsonObject.put("format", "AMR_NB");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				Logger.logError("jsonObject.put error! fileID="+mAudio.mFileID+" durationInMilliSeconds="+mDurationInMilliSeconds+" format=AMR_NB");
			}
			
			// The unsent message is looked up by target user and stop time, so the same stop
			// reuses the same message entry.
			final IMUserMsg msg = IMUserMsgsMgr.getInstance().getUnsentMsg(mToCustomUserID, mStopActionClientTime);
			
			msg.mToCustomUserID = mToCustomUserID;
			msg.mContent = jsonObject.toString();
			msg.mUserMsgType = IMUserMsg.UserMsgType.Audio;
			msg.saveFile();
			
			// step - chat history
			final IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory(mToCustomUserID);
			history.addSendMsgKey(msg.mClientSendTime);
			history.saveFile();
			EventBus.getInstance().post(history.getNewMsgNotificationKey());
			
			IMPrivateRecentContacts.getInstance().addUserToFront(mToCustomUserID);
			IMPrivateRecentContacts.getInstance().saveFile();
			EventBus.getInstance().post(IMPrivateRecentContacts.getInstance().getRecentContactsChangedAction());
			
			final IMAudioRecorder recorder = this;
			
			SendUserMsgTask task = new SendUserMsgTask();
			task.actionDoneEndListener = new OnActionDoneEndListener()
			{
				@Override
				public void onActionDoneEnd()
				{
					// The history key is updated even when the recorder has already finished, so
					// the stored history reflects the server result regardless of the listener
					// state.
					history.updateMsgKey(msg);
					history.saveFile();
					
					// Both callbacks require an active, unfinished send, so only the first result
					// reaches the listener and any later one is logged and dropped.
					if (recorder.mIsOver)
					{
						Logger.logError("mIsOver");
						return;
					}
					if (!recorder.mIsSendingMsg)
					{
						Logger.logError("!mIsSendingMsg");
						return;
					}
					
					recorder.mIsSendingMsg = false;
					recorder.mIsOver = true;
					
					if (null != recorder.mAudioSenderListener)
					{
						recorder.mAudioSenderListener.onSendSucceeded();
					}
				}
			};
			task.doneWithErrorListener = new OnDoneWithErrorListener()
			{
				@Override
				public void onDoneWithError(String failedTip)
				{
					if (recorder.mIsOver)
					{
						Logger.logError("mIsOver");
						return;
					}
					if (!recorder.mIsSendingMsg)
					{
						Logger.logError("!mIsSendingMsg");
						return;
					}
					
					recorder.mIsSendingMsg = false;
					recorder.mIsOver = true;
					
					if (null != recorder.mAudioSenderListener)
					{
						recorder.mAudioSenderListener.onSendFailed();
					}
				}
			};
			
			
			// The flag is set before start so that callbacks, which require it, accept the result
			// even if one fires during start.
			mIsSendingMsg = true;
			
			task.msg = msg;
			// Both values are passed unchanged: the interval counted in seconds and the stop time
			// recorded by the caller.
			task.timeoutSeconds = mTimeoutInterval;
			task.startTimeSeconds = mStopActionClientTime;
			task.start();
			
		}
		
		private void sendToGroup()
		{
			// step - message
			JSONObject jsonObject = new JSONObject();
			try
			{
				jsonObject.put("fileID", mAudio.mFileID);
				jsonObject.put("durationInMilliSeconds", mDurationInMilliSeconds);
				jsonObject.put("format", "AMR_NB");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				Logger.logError("jsonObject.put error! fileID="+mAudio.mFileID+" durationInMilliSeconds="+mDurationInMilliSeconds+" format=AMR_NB");
			}
			
			// A group ID whose converted value is 0 aborts the send before any message is saved;
			// mIsSendingMsg stays false, and sendAudioMessage still calls onRecordingFinished.
			long teamID = Codec.hexToLong(mToGroupID);
			if (teamID == 0)
			{
				Logger.logError("teamID == 0");
				return;
			}
			
			final IMTeamMsg msg = IMTeamMsgsMgr.getInstance().getUnsentMsg(teamID, mStopActionClientTime);
			
			msg.mTeamID = teamID;
			msg.mContent = jsonObject.toString();
			msg.mTeamMsgType = IMTeamMsg.TeamMsgType.Audio;
			msg.saveFile();
			
			// step - chat history
			final IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance().getChatMsgHistory(teamID);
			// Unlike the user path, the group message is recorded as pending, and markMsgSent
			// updates it on success.
			history.addPendingMsgKey(msg.mClientSendTime);
			history.saveFile();
			EventBus.getInstance().post(history.getNotificationKey());
			
			IMPrivateRecentGroups.getInstance().addGroupIDFirst(mToGroupID);
			IMPrivateRecentGroups.getInstance().saveFile();
			// The recent-groups change is announced under a fixed event name, while the user path
			// asks the contacts object for its action name.
			EventBus.getInstance().post("IMMyRecentGroupsDataChanged");
			
			final IMAudioRecorder recorder = this;
			
			TeamMsgFileSendTask task = new TeamMsgFileSendTask();
			task.actionDoneEndListener = new OnActionDoneEndListener()
			{
				@Override
				public void onActionDoneEnd()
				{
					history.markMsgSent(msg);
					history.saveFile();
					
					if (recorder.mIsOver)
					{
						Logger.logError("mIsOver");
						return;
					}
					if (!recorder.mIsSendingMsg)
					{
						Logger.logError("!mIsSendingMsg");
						return;
					}
					
					recorder.mIsSendingMsg = false;
					recorder.mIsOver = true;
					
					if (null != recorder.mAudioSenderListener)
					{
						recorder.mAudioSenderListener.onSendSucceeded();
					}
				}
			};
			task.doneWithErrorListener = new OnDoneWithErrorListener()
			{
				@Override
				public void onDoneWithError(String failedTip)
				{
					if (recorder.mIsOver)
					{
						Logger.logError("mIsOver");
						return;
					}
					if (!recorder.mIsSendingMsg)
					{
						Logger.logError("!mIsSendingMsg");
						return;
					}
					
					recorder.mIsSendingMsg = false;
					recorder.mIsOver = true;
					
					if (null != recorder.mAudioSenderListener)
					{
						recorder.mAudioSenderListener.onSendFailed();
					}
				}
			};
			
			
			// As in sendToUser, the flag must be set before the task starts for either callback to
			// take effect.
			mIsSendingMsg = true;
			
			task.teamMsg = msg;
			task.timeoutSeconds = mTimeoutInterval;
			task.startTimeSeconds = mStopActionClientTime;
			task.start();
		}
	}
	
	
	/**
	 * Callbacks run from recorder methods and send task listeners; onRecordingFinished can precede
	 * a send result.
	 */
	public interface OnAudioSenderListener
	{
        public void onReadTimeout(); // 尽管录音完了，但因时间过长而得不到读取，只能放弃这个音频了…… 这个超时，指的是上面 mTimeoutInterval 过了。

        public void onRecordingFinished();

        public void onSendFailed();

        public void onSendSucceeded();
	}
}
