/*
 * Base class for one conversation's history: an ordered list of message keys with the newest at
 * index 0, saved as a JSON file at a path the subclass sets. A key takes one of three forms:
 * "R_<msgID>" for a received message, "S_<msgID>" for a sent and confirmed message, and the bare
 * client send time for a message not yet sent. New keys go in at the front, updateMsgKey turns an
 * unsent key into its sent form in the same place, and getMsg resolves a key to its message
 * through IMUserMsgsMgr.
 */
package am.imsdk.model.im;

import app.jsonstore.JsonFileModel;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.util.Logger;

import java.util.ArrayList;

/**
 * 个人聊天历史信息记录
 *
 */
public class IMUserMsgHistory extends JsonFileModel
{
	/** 本用户用户ID */
	public long mUID;
	
	/** 对端用户customUserID */
	public String mOppositeCustomUserID = "";
	
	/** 已接受消息/已发送消息/未发送消息key list */
	public ArrayList<String> mAryUserMsgKeys = new ArrayList<String>();
	
	/** 未读消息数 */
	public long mUnreadMessageCount;
	
	public IMUserMsgHistory()
	{
		super();

		mLevel = 2;
		// The UID is taken once, here, so a history built before a change of login keeps the old
		// UID.
		mUID = IMPrivateMyself.getInstance().getUID();
		addDirectory("IUM");
		addDecryptedDirectory("IMUserMsg");	
	}
	
	/**
	 * 添加接收消息key
	 * @param msgID
	 */
	public void addRecvMsgKey(long msgID)
	{
		String recvMsgKey = "R_" + msgID;
		
		// Index 0 holds the newest key; for example, adding 9 to ["R_7"] gives ["R_9","R_7"].
		mAryUserMsgKeys.add(0, recvMsgKey);
	}
	
	/**
	 * 添加不带前缀的发送消息key（未发送消息以clientSendTime为key）
	 * @param clientSendTime
	 */
	public void addSendMsgKey(long clientSendTime)
	{
		// A key with no prefix marks an unsent message, and it must stay a plain decimal number,
		// because getMsg and updateMsgKey read it with Long.parseLong.
		String sendMsgKey = String.valueOf(clientSendTime);
		
		mAryUserMsgKeys.add(0, sendMsgKey);
	}
	
	/** 
	 * 更新memo的key到mAryUserMsgKeys里对应的信息，若无，则在数组顶部新建一个信息。只用于处理成功发送的，发送中的保留为原memo对象的key信息
	 * @param userMsg
	 */
	public void updateMsgKey(IMUserMsg userMsg)
	{
		if (userMsg.mClientSendTime == 0)
		{
			Logger.logError("userMsg.mClientSendTime == 0");
			return;
		}
		
		if (userMsg.mMsgID == 0)
		{
			Logger.logError("userMsg.mMsgID == 0");
			return;
		}
		
		// Only bare keys are compared. Example: ["R_7","1700","S_5"] with client send time 1700
		// and message ID 42 becomes ["R_7","S_42","S_5"], so the message keeps its place.
		for (int i=mAryUserMsgKeys.size()-1; i>=0; --i)
		{
			String string = mAryUserMsgKeys.get(i);
			
			if (string.startsWith("R_"))
			{
				continue;
			}
			
			if (string.startsWith("S_"))
			{
				continue;
			}
			
			long cmpClientSendTime = Long.parseLong(string);
			if (cmpClientSendTime == userMsg.mClientSendTime)
			{
				mAryUserMsgKeys.remove(i);
				String sendMsgKey = "S_" + userMsg.mMsgID;
				mAryUserMsgKeys.add(i, sendMsgKey);
				return;
			}
		}// of for (int i=mAryUserMsgKeys.size()-1; i>=0; --i)
		
		// No unsent key matched, so the sent key is added as the newest.
		String sendMsgKey = "S_" + userMsg.mMsgID;
		mAryUserMsgKeys.add(0, sendMsgKey);
	}
	
	private void replaceMsgKey(long clientSendTime, long msgID)
	{
		for (int i=mAryUserMsgKeys.size()-1; i>=0; --i)
		{
			String string = mAryUserMsgKeys.get(i);
			
			if (string.startsWith("R_"))
			{
				continue;
			}
			
			if (string.startsWith("S_"))
			{
				continue;
			}
			
			long cmpClientSendTime = Long.parseLong(string);
			if (cmpClientSendTime == clientSendTime)
			{
				mAryUserMsgKeys.remove(i);
				String sendMsgKey = "S_" + msgID;
				mAryUserMsgKeys.add(i, sendMsgKey);
				return;
			}
		}// of for (int i=mAryUserMsgKeys.size()-1; i>=0; --i)
		
		String sendMsgKey = "S_" + msgID;
		mAryUserMsgKeys.add(0, sendMsgKey);
	}
	
	/**
	 * 获取新消息推送的key
	 * @return
	 */
	public String getNewMsgNotificationKey()
	{
		if (mOppositeCustomUserID.length() == 0)
		{
			Logger.logError("mOppositeCustomUserID.length() == 0");
			return "";
		}
		
		// Example: contact ID "u1" gives "newMsgNotificationKey:u1".
		String key = "newMsgNotificationKey:" + mOppositeCustomUserID;
		
		return key;
	}
	
	/**
	 * 获取下标为index的信息
	 * @param index
	 * 		指定下标
	 * @return
	 * 		本地用户在下标为index的信息
	 */
	public IMUserMsg getMsg(int index)
	{
		if (index >= mAryUserMsgKeys.size())
		{
			Logger.logError("index >= mAryUserMsgKeys.size()");
			return null;
		}
		
		String key = mAryUserMsgKeys.get(index);
		
		// The prefix picks where the message is looked up. "R_42" is cut to 42 and passed to
		// getRecvMsg, "S_42" to getSentMsg, and a bare "1700" is read as a client send time for
		// getUnsentMsg. A zero value in any form returns null.
		if (key.startsWith("R_"))
		{
			String stringID = key.substring(2);
			long msgID = Long.parseLong(stringID);
			
			if (msgID == 0)
			{
				Logger.logError("msgID == 0");
				return null;
			}
			
			IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getRecvMsg(mOppositeCustomUserID, msgID);
			return userMsg;
		}
		
		if (key.startsWith("S_"))
		{
			String stringID = key.substring(2);
			long msgID = Long.parseLong(stringID);
			
			if (msgID == 0)
			{
				Logger.logError("msgID == 0");
				return null;
			}
			
			IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getSentMsg(mOppositeCustomUserID, msgID);
			return userMsg;
		}
		else
		{
			long clientSendTime = Long.parseLong(key);
			
			if (clientSendTime == 0)
			{
				Logger.logError("clientSendTime == 0");
				return null;
			}
			
			IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentMsg(mOppositeCustomUserID, clientSendTime);
			return userMsg;
		}
	}
	
	/**
	 * 获得消息count
	 * @return 
	 */
	public int getKeyCount()
	{
		// Counts keys of all three forms, unsent ones included.
		return mAryUserMsgKeys.size();
	}
	
	/**
	 * 获得指定消息下标
	 * @param msg
	 * @return
	 * 		指定消息下标
	 */
	private int indexOfMsg(IMUserMsg msg)
	{
		if (msg.mIsRecv)
		{
			String string = "R_" + msg.mMsgID;
			int index = mAryUserMsgKeys.indexOf(string);
			
			return index;
		}
		else 	// 发送的消息
		{
			// 若消息成功发送，则以mMsgID为key保存， 否则以mClientSendTime为id
			if (msg.mMsgID != 0)
			{
				String string = "S_" + msg.mMsgID;
				int index = mAryUserMsgKeys.indexOf(string);
				return index;
			}
			
			String string = String.valueOf(msg.mClientSendTime);	// key就是字符串mClientSendTime
			int index = mAryUserMsgKeys.indexOf(string);
			
			return index;
		}
	}
}
