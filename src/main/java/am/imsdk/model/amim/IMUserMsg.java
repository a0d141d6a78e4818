/*
 * Represents a one-to-one chat message and stores it as a JSON file in a per-user directory tree.
 * A received message is built from the server's JSON, turning the numeric sender and recipient
 * UIDs into custom user IDs by checking customer-service accounts first and ordinary users second.
 * Local paths combine the own UID, the other party's custom ID, and either the server message ID
 * or the client send time. After loading from file, the sent or unsent status is rebuilt from
 * whether a message ID exists. UserMsgType maps the msgtype integers to enum values.
 */
package am.imsdk.model.amim;

import am.imsdk.util.Logger;
import am.imsdk.util.Codec;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.ambase.IMBaseMsg;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;

import android.util.SparseArray;

import imsdk.data.localchatmessagehistory.IMChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 聊天消息
 */
public class IMUserMsg extends IMBaseMsg
{
	// 接收方的customUserID
	public String mToCustomUserID = "";
	
	/**
	 * Set from the msgtype integer through fromValue, so an unknown code leaves it null.
	 */
	public UserMsgType mUserMsgType = UserMsgType.Normal; 
	
	/**
	 * 消息状态
	 * 
	 * 0 -> 已发送出去
	 * -1 -> 未发送出去
	 */
	public int mStatus = 0;	    

	// IMChatMessage 缓存数据
	private IMChatMessage mUserChatMessage;
	
	/**
	 * 构造函数
	 */
	public IMUserMsg()
	{
		// ignore几个辅助变量
		addIgnoreField("mStatus");
		// These helper fields are registered as ignored; mStatus is recomputed in readFromFile
		// after a successful load.
		addIgnoreField("mState");
		addIgnoreField("mUserChatMessage");
		addIgnoreField("mExtraData");
	}

	/***
	 * 通过Message JSON 构造聊天消息
	 */
	public IMUserMsg(JSONObject recvJsonObject)
	{
		this();
		// A null object or any failed step returns early and leaves a partly filled message; no
		// exception reaches the caller.
		if(null == recvJsonObject) // Check
		{
			Logger.logError("recvJsonObject == null");
			return;
		}
		// Set before parsing, so even a message that fails later counts as received.
		mIsRecv = true; //接收
		try 
		{
			mServerSendTime = recvJsonObject.getLong("sendtime"); // 服务器的发送时间
			mContent = recvJsonObject.getString("msgcontent"); //消息内容
			mMsgID = recvJsonObject.getLong("msgid"); // 消息ID
			mUserMsgType = UserMsgType.fromValue(recvJsonObject.getInt("msgtype")); // msgtype 可引用  UserMsgType
			
			long touid = recvJsonObject.getLong("touid");
			if(touid == 0) // Check
			{
				Logger.logError("uid == 0");
				return; //初始化出错
			}
			
			// 看是否是客服消息
			mToCustomUserID = IMCustomerServiceMgr.getInstance().getCustomUserID(touid);
			if(0 == mToCustomUserID.length())
			{
				// 不是客服消息
				mToCustomUserID = IMUsersMgr.getInstance().getCustomUserIDByUID(touid);
			}
			
			if(mToCustomUserID.length() == 0) // Check
			{
				Logger.logError("mToCustomUserID.length() == 0");
				return; //初始化出错
			}
			
			long fromuid = recvJsonObject.getLong("fromuid");
			if(fromuid == 0) // Check
			{
				Logger.logError("uid == 0");
				return; //初始化出错
			}
			
			// 看是否是客服消息
			mFromCustomUserID = IMCustomerServiceMgr.getInstance().getCustomUserID(fromuid);
			if(0 == mFromCustomUserID.length())
			{
				// 不是客服消息
				mFromCustomUserID = IMUsersMgr.getInstance().getCustomUserIDByUID(fromuid);
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			Logger.logError("recvJsonObject.get error! recvJsonObject=" + recvJsonObject);
			return; //初始化出错
		}
		mStatus = 0;
	}
	
	/**
	 * 获取缓存的 IMChatMessage，没有时创建
	 */
	public final IMChatMessage getUserChatMessage()
	{
		if(null != mUserChatMessage)
		{
			// The cached object is returned as is; types other than text, audio or photo only
			// produce an error log.
			if(mUserMsgType == UserMsgType.Normal 
					|| mUserMsgType == UserMsgType.Audio
					|| mUserMsgType == UserMsgType.Photo)
			{
				;
			}
			else
			{
				Logger.logError("mUserMsgType != UserMsgType.Normal && mUserMsgType != UserMsgType.Audio && mUserMsgType != UserMsgType.Photo");
			}

			return mUserChatMessage;
		}
		
		// 创建 IMChatMessage 期间记录当前正在创建的消息
		sCreatingUserMsg = this;
		mUserChatMessage = new IMChatMessage();
		sCreatingUserMsg = null;

		return mUserChatMessage;
	}
	
	public static IMUserMsg sCreatingUserMsg;
	
	/**
	 * 生成本地全路径
	 */
	@Override
	public boolean generateLocalFullPath()
	{
		// Paths need the own UID, so nothing is generated before it is known, and Unit messages
		// get no file.
		if(IMPrivateMyself.getInstance().getUID() == 0)
		{
			Logger.logError("IMPrivateMyself.getInstance().getUID() == 0");
			return false;
		}
		
		if(mUserMsgType == UserMsgType.Unit)
		{
			Logger.logError("mUserMsgType == UserMsgType.Unit");
			return false;
		}
		
		/*
		 * 设置文件缓存路径
		 */
		setDirectory("IUM", 0);
		setDecryptedDirectory("IMUserMsg", 0);
			
		// 设置myselfUID为自己的文件夹 
		setDirectory(Long.toHexString(IMPrivateMyself.getInstance().getUID()), 1);
		setDecryptedDirectory("" + IMPrivateMyself.getInstance().getUID(), 1);
		
		// 设置别人customUserID为别人的文件夹
		String userCustomUserID = getOppositeCustomUserID();
		if(userCustomUserID.length() == 0) // Check
		{
			return false;
		}
		
		setDirectory(Codec.encode(userCustomUserID), 2);
		setDecryptedDirectory(userCustomUserID, 2);
			
		// 设置文件名本地唯一
		if(mIsRecv)
		{
			if(mMsgID == 0) // Check
			{
				Logger.logError("mMsgID == 0");
				return false;
			}
			mLocalFileName = "R_" + Long.toHexString(mMsgID); // R_ + mMsgID
			mDecryptedLocalFileName = "R_" + mMsgID; // R_ + mMsgID
		}
		else
		{
			if(mMsgID != 0)
			{
				mLocalFileName = "S_" + Long.toHexString(mMsgID); // S_ + mMsgID
				mDecryptedLocalFileName = "S_" + mMsgID; // S_ + mMsgID
			}
			else
			{
				mLocalFileName = Long.toHexString(mClientSendTime); // mClientSendTime
				mDecryptedLocalFileName = "" + mClientSendTime; // mClientSendTime
			}
		}
		return true;
	}

	@Override
	public boolean readFromFile() 
	{
		// An empty recipient ID aborts the load before the base class reads anything.
		if(null == mToCustomUserID || mToCustomUserID.length() == 0) // Check
		{
			return false;
		}
		
		boolean success = super.readFromFile(); 
		
		if(success)
		{
			// A nonzero server ID marks the message as sent (0); without one it is marked unsent
			// (-1).
			if(mMsgID != 0)
			{
				mStatus = 0;
			}
			else
			{
				// 未发送出去
				mStatus = -1;
			}
		}
		
		return success;
	}

	public final String getOppositeCustomUserID()
	{
        if(IMPrivateMyself.getInstance().getUID() == 0)
		{
			Logger.logError("IMPrivateMyself.getInstance().getUID() == 0");
			return "";
		}

        // The other party is the sender for received messages and the recipient for sent ones.
        if(mIsRecv)
        {
        	// 接收的消息：对方是发送者
        	return mFromCustomUserID;
        }
        else
        {
        	// 发送的消息：对方是接收者
        	return mToCustomUserID;
        }
	}

	private long getToUidOrFrom() 
	{
		if(IMPrivateMyself.getInstance().getUID() == 0)
		{
			Logger.logError("IMPrivateMyself.getInstance().getUID() == 0");
			return 0;
		}
		
		if(mIsRecv)
        {
        	// 获取发送方
			return getFromUid();
        }
        else
        {
        	// 获取接收方
        	return getToUid();
        }
	}
	
	/**
	 * 获取发送方 UID，也会查找客服
	 */
	@Override
	public final long getFromUid()
	{
		if(mFromCustomUserID.length() == 0) // Check
		{
			Logger.logError("mFromCustomUserID.length() == 0");
			return 0;
		}
		// Ordinary users are looked up first; a 0 result falls back to the customer-service
		// mapping, and 0 from both means the sender is unknown.
		long uid = IMUsersMgr.getInstance().getUIDByCustomUserID(mFromCustomUserID);
		if(uid != 0)
		{
			return uid;
		}
		else
		{
			// 检测是否是客服消息 
			return IMCustomerServiceMgr.getInstance().getUIDByCustomUserID(mFromCustomUserID);
		}
	}

	/**
	 * 获取接收方 UID，不查找客服
	 */
	public final long getToUid() 
	{
		if(mToCustomUserID.length() == 0) // Check
		{
			Logger.logError("mToCustomUserID.length() == 0");
			return 0;
		}
		// Unlike getFromUid, customer-service accounts are not consulted here.
		return IMUsersMgr.getInstance().getUIDByCustomUserID(mToCustomUserID);
	}

	@Override
	public final String getMsgKey()
	{
		// Keys exist only for sent messages; received ones log and return an empty string.
		if(mIsRecv)
		{
			Logger.logError("mIsRecv is true");
			return "";
		}
		// Recipient ID and client send time are joined without a separator, e.g. "abc" and 1500
		// give "abc1500".
		return mToCustomUserID + mClientSendTime;
	}


	/**
	 * 消息类型
	 */
	public static enum UserMsgType
	{
	    /** 文本消息 */
	    Normal(0),
	    /** Unit */
		Unit(1),
	    /** 语音消息 */
		Audio(2),
	    /** 照片消息 */
	    Photo(3),
	    /** 文件消息 */
	    NormalFileText(4),
	    /** video */
	    Video(5),
	    /** File  */
	    File(6),
	    /** 系统信令消息 */
	    System(9),
	    /** 好友申请消息 */
	    IMSDKFriendRequest(10),
	    /** 同意好友申请消息 */
	    IMSDKAgreeToFriendRequest(11),
	    /** 拒绝好友申请消息 */
	    IMSDKRejectToFriendRequest(12),
	    /** IMSDKBlacklist */
	    IMSDKBlacklist(13),
	    
	    /** IMSDKNotice */
	    IMSDKNotice(20),
	    /** IMSDKNoticeFileText */
	    IMSDKNoticeFileText(24),
	    
	    /** IMSDKGroupNoticeBeAdded */
	    IMSDKGroupNoticeBeAdded(31),
	    /** IMSDKGroupNoticeBeRemoved */
	    IMSDKGroupNoticeBeRemoved(32),
	    
	    /** Custom */
	    Custom(100),
	    /** CustomFileText */
	    CustomFileText(104);
	    
		/**
		 * The integer is the msgtype code read from the server JSON.
		 */
		private final int value;
		UserMsgType(int value)
	    {
	        this.value = value;
	    }
	    public final int getValue()
	    {
	        return value;
	    }
	    /**
	     * 通过 SparseArray 提升 fromValue 速度
	     */
	    private static final SparseArray sValuesArray = new SparseArray();
	    static {
	    	
	        // Filled once when the enum class loads; all codes are distinct, so every constant is
	        // reachable by its code.
	        for(UserMsgType t : values()){
	            sValuesArray.put(t.value,t);
	        }
	    }
	    public static UserMsgType fromValue(int value)
		{
            	// Codes without a constant, such as 7 or 8, log an error and return null.
            	UserMsgType type = (UserMsgType) sValuesArray.get(value);
				if(type == null)
				{
                    Logger.logError("type == null");
                    return null;
                } 
                return type;
		}
	    
	}
}
