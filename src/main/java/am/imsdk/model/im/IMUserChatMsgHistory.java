/*
 * Chat history with one contact, stored in a folder for the user's UID and below it a folder for
 * the contact's custom user ID. It can also drop an unsent message's key, found by its client send
 * time.
 */
package am.imsdk.model.im;

import am.imsdk.util.Codec;
import am.imsdk.util.Logger;

/**
 * 个人聊天历史信息记录
 *
 */
public final class IMUserChatMsgHistory extends IMUserMsgHistory
{
	@Override
	public boolean generateLocalFullPath()
	{
		if (mUID == 0)
		{
			return false;
		}
		
		if (mOppositeCustomUserID.length() == 0)
		{
			Logger.logError("mOppositeCustomUserID.length() == 0");
			return false;
		}
		
		setDirectory(Long.toHexString(mUID), 1);
		setDecryptedDirectory(Long.toString(mUID), 1);
		// The custom user ID goes through Codec.encode for the encoded path and stays raw in the
		// readable path; both sit at level 2, below the UID folder.
		setDirectory(Codec.encode(mOppositeCustomUserID), 2);
		setDecryptedDirectory(mOppositeCustomUserID, 2);
		mLocalFileName = "IUCMH";
		mDecryptedLocalFileName = "IMUserChatMsgHistory";
		
		return true;
	}
	
	/** 根据clientSendTime将对应memo对象的下标信息从mAryUserMsgKeys中移除，若不存在，则不移除 
	 *
	 * @param clientSendTime
	 *
	 */
	public void removeMsgKey(long clientSendTime)
	{
		if(clientSendTime == 0)
		{
			Logger.logError("clientSendTime == 0");
			return;
		}
		
		// Scans from the oldest end, since new keys go in at index 0, and removes only the first
		// bare client-send-time key that matches; R_ and S_ keys are never touched.
		for (int i=mAryUserMsgKeys.size()-1; i>=0; --i)
		{
			String string = mAryUserMsgKeys.get(i);
			
			if (!(string instanceof String))
			{
				Logger.logError("!(string instanceof String)");
				return;
			}
			
			if (string.startsWith("R_"))
			{
				continue;
			}
			
			if (string.startsWith("S_"))
			{
				continue;
			}
			
			if (string.equals(String.valueOf(clientSendTime)))
			{
				mAryUserMsgKeys.remove(i);
				return;
			}
		}// of for (int i=mAryUserMsgKeys.size()-1; i>=0; --i)
	}// of public void removeMsgKey(long clientSendTime)
}
