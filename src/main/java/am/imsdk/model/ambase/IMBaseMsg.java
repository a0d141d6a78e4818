/*
 * Holds the fields shared by one-to-one and group messages and reads typed extras out of the raw
 * content string. Each accessor tests the subclass with instanceof and checks the IMUserMsg or
 * IMTeamMsg message type to decide whether it applies. getExtraData parses mContent into
 * mExtraData once, lazily. The duration, file ID, operation user and user-message group ID
 * accessors read from that cached object and fall back to mContent itself when a key is absent.
 * setFileID writes back into both the cache and mContent, and failed checks log and return 0 or an
 * empty string instead of throwing.
 */
package am.imsdk.model.ambase;

import app.jsonstore.JsonFileModel;
import am.imsdk.util.Logger;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;
import am.imsdk.model.userinfo.IMUsersMgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息（用户消息、群消息）的基类
 */
public abstract class IMBaseMsg extends JsonFileModel 
{
	/**
	 * 发送方自定义用户ID
	 */
	public String mFromCustomUserID = "";

	/** 
	 * 发送时间(ms)（客户端）
	 */
	public long mClientSendTime = 0;
	
	/** 
	 * 发送时间(ms)（server）
	 */
	public long mServerSendTime = 0;
	
	/***
	 * 消息内容(这是原始的服务器接口内容，有些内容需要二次处理)
	 */
	public String mContent = "";
	
	/**
	 * 消息ID
	 */
	public long mMsgID = 0;
	
    /***
     * 是否是别人发给自己的消息
     */
    public boolean mIsRecv;
    
    /******************************* 辅助变量 *****************************/
    /** 
     * extraData, 格式是将content转为JSONObject，好处是可以方便地通过extraData获得键值对的值
     */
    public JSONObject mExtraData;
    
    /**
     * 构造函数
     */
    public IMBaseMsg()
    {
		mLevel = 2;
    }

	/**
	 * 获取发送方 UID (Check)
	 */
	public long getFromUid() 
	{
		// Returns 0 when the custom ID fails validation; otherwise the UID comes only from the
		// user manager's mapping, which IMUserMsg overrides to also try customer-service accounts.
		if(!IMParamJudge.isCustomUserIDLegal(mFromCustomUserID)) 
		{
			Logger.logError("!IMParamJudge.isCustomUserIDLegal(mFromCustomUserID) , mFromCustomUserID=" + mFromCustomUserID);
			return 0;
		}
		else
		{
			return IMUsersMgr.getInstance().getUIDByCustomUserID(mFromCustomUserID);
		}
	}

	/**
	 * 获取多久的语音消息(单位为s)
	 * 
	 * 返回值一为秒，不大于 1 也认为是 1
	 */
	public final long getAudioDuration() 
	{
		// Only audio messages carry a duration; any other type, or a subclass that is neither
		// message kind, logs and yields 0 rather than the minimum of 1.
		if(this instanceof IMUserMsg)
		{
	        IMUserMsg userMsg = (IMUserMsg)this;
			if(userMsg.mUserMsgType != UserMsgType.Audio) // Check
			{
				Logger.logError("userMsg.mUserMsgType != UserMsgType.Audio , userMsg.mUserMsgType=" + userMsg.mUserMsgType);
				return 0;
			}
		}
		else if(this instanceof IMTeamMsg)
		{
			IMTeamMsg teamMsg = (IMTeamMsg)this;
			if(teamMsg.mTeamMsgType != TeamMsgType.Audio) // Check
			{
				Logger.logError("teamMsg.mTeamMsgType != TeamMsgType.Audio , teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
				return 0;
			}
		}
		else
		{
			Logger.logError("!(this instanceof IMTeamMsg)"); 
			return 0;
		}
		
		// Parses mContent on first use so the duration can be read from its JSON.
		if(null == mExtraData)
		{
			initExtraData();
		}
		
		if(null == mExtraData)
		{
			Logger.logError("mExtraData == null");
			return 0;
		}

		long duration = 0;
		try 
		{
			// A missing or non-numeric key is caught below and leaves duration at 0.
			duration = mExtraData.getLong("durationInMilliSeconds"); // 语音消息的时间长度，单位为ms
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		// Rounds milliseconds to the nearest second: 3507 ms gives 4007/1000 = 4, 1499 gives
		// 1999/1000 = 1, and anything under 500 ms, including a missing value, gives 0, which
		// becomes 1 below.
		long durationInSeconds = (duration + 500) / 1000;
		if(durationInSeconds == 0) // 不大于 1 也认为是 1
		{
			durationInSeconds = 1;
		}
		return durationInSeconds;
	}

	/** 
	 * 初始化mExtraData(Check)
	 */
	private void initExtraData()
	{
		if(null != mExtraData)
		{
			return;
		}
		
		// Assigned before the type checks, so a message whose type carries no JSON, or whose
		// content is empty or unparsable, ends up with an empty object; later calls see a non-null
		// cache and never parse again.
		mExtraData = new JSONObject();
		
		// Check
		if(this instanceof IMTeamMsg)
		{
			IMTeamMsg teamMsg = (IMTeamMsg)this;
			// Group messages hold JSON content only for audio, photo, file and membership-change
			// types; any other type keeps the empty object.
			if(!isAudioMsg() && !isPhotoMsg() && !isFileTextMsg()
					&& teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupNewUser
					&& teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupUserRemoved)
			{
				return;
			}
		}

		// Check
		if(this instanceof IMUserMsg)
		{
			IMUserMsg userMsg = (IMUserMsg)this;
			// User messages hold JSON content only for audio, photo, file and group-notice types;
			// any other type keeps the empty object.
			if(!isAudioMsg() && !isPhotoMsg() && !isFileTextMsg()
					&& userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeAdded
					&& userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeRemoved)
			{
				return;
			}
		}
		
		if(null == mContent || mContent.length() == 0)
		{
			Logger.logError("mContent == null");
			return;
		}
		
		try 
		{
			// On a parse error the empty object assigned above stays in place.
			mExtraData = new JSONObject(mContent); 
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			Logger.logError("new JSONObject JSONException ! mContent=" + mContent);
		}
	}

	/**
	 * 获取声音所对应的格式
	 */
	private String getAudioFormat()
	{
		if(!isAudioMsg())
		{
			Logger.logError("!isAudioMsg()");
			return "";
		}
		
		/*
			 audioExtraData = {
			 "format" : "iLBC",
			 "durationInMilliSeconds" : 3507,
		 	}
		 */
		JSONObject audioExtraData = getExtraData();
		String format = "";
		try 
		{
			// The result of getExtraData is never null, because initExtraData assigns an object
			// before any early return.
			format = audioExtraData.getString("format");
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			format = "iLBC"; // 默认就是iLBC
		}
		return format;
	}

	/** 
	 * 获取额外数据(如语音消息的时间、语音文件ID、照片消息的宽/高、文件消息的文件ID）
	 * (Check)
	 */
	public final JSONObject getExtraData() 
	{
		if(null != mExtraData)
		{
			return mExtraData;
		}
		
		initExtraData();
		return mExtraData;
	}

	/** 
	 * 获取 photo msg 的高度
	 */
	private double getImageHeight() 
	{
		// Returns 0 when the height key is missing; the message type is not checked here.
		double imageHeight = 0;
		try 
		{
			imageHeight = getExtraData().getDouble("height");
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return imageHeight;
	}

	/** 
	 * 获取 photo msg 的宽度
	 */
	private double getImageWidth() 
	{
		double imageWidth = 0;
		try 
		{
			imageWidth = getExtraData().getDouble("width");
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return imageWidth;
	}

	/** 
	 * 是否应该拥有fileID(Check)
	 */
	private boolean shouldHasFileID() 
	{
		// Exactly the audio, photo and file-text types are expected to reference a stored file.
		if(isAudioMsg()) // Check: 语音消息
		{
			return true;
		}
		else if(isPhotoMsg()) // Check: 照片消息
		{
			return true;
		}
		else if(isFileTextMsg()) // Check: 文件消息
		{
			return true;
		}
		return false;
	}

	/** 
	 * 获取fileID(Check)
	 */
	public final String getFileID() 
	{
		if(!shouldHasFileID())
		{
			Logger.logError("!shouldHasFileID()");
			return "";
		}

		String fileID = "";
		try
		{
			// Without a fileID key the whole content string is taken as the file ID, so content
			// that is a bare ID still works; either way the result must pass validation below.
			fileID = getExtraData().getString("fileID");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			fileID = mContent;
		}
		
		if(!IMParamJudge.isFileIDLegal(fileID)) // Check
		{
			Logger.logError("!IMParamJudge.isFileIDLegal(fileID) , fileID=" + fileID);
			return "";
		}
		
		return fileID;
	}

	/** 
	 * 设置fileID(语音消息和照片消息需要设置FileID)(Check)
	 */
	public final void setFileID(String fileID) 
	{
		if(!IMParamJudge.isFileIDLegal(fileID))
		{
			Logger.logError("!IMParamJudge.isFileIDLegal(fileID), fileID=" + fileID);
			return;
		}
		
		try
		{
			// The key goes into the cached object first, so the copy made next already contains
			// it.
			getExtraData().put("fileID", fileID);
			
			// The copy comes from re-serialized JSON, so removing progress from it leaves the
			// cached object untouched.
			JSONObject tmpExtraData = new JSONObject(getExtraData().toString());
			// With org.json, putting null removes the key, so the stored content carries no
			// progress entry while mExtraData keeps whatever progress value it had.
			tmpExtraData.put("progress", null);
			mContent = tmpExtraData.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Logger.logError("JSONException ! fileID=" + fileID + " getExtraData().toString()=" + getExtraData().toString());
		}
	}

	/** 
	 * 是否应该拥有 OperationUserID(Check)
	 */
	private boolean shouldHasOperationUser()
	{
		{
			// Only group membership-change messages, new user and user removed, carry an operation
			// user; user messages always answer false.
			if(!(this instanceof IMTeamMsg))
			{
				return false;
			}
			
			IMTeamMsg teamMsg = (IMTeamMsg)this;
			if(teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupNewUser) // Check: 新用户加入
			{
				return true;
			}
			else if(teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupUserRemoved) // Check: 用户退出
			{
				return true;
			}
		}
		return false;
	}

	/** 
	 * 获取 OperationUserID (Check)
	 */
	public final long getOperationUid() 
	{
		if(!shouldHasOperationUser())
		{
			Logger.logError("!shouldHasOperationUser()");
			return 0;
		}
		
		long uid = 0;
		try
		{
			// A numeric uid key wins; 0, from a missing key or a stored zero, falls through to the
			// custom-user-ID lookup.
			uid = getExtraData().getLong("uid");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
				
		if(0 != uid)
		{
			// 通过 UID 获取
			return uid;
		}
		else
		{
			// 通过 CustomUserID get UID
			String customUserID = getOperationCustomUserID();
			if(!IMParamJudge.isCustomUserIDLegal(customUserID))
			{
				Logger.logError("!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
				return 0;
			}
			
			return IMUsersMgr.getInstance().getUIDByCustomUserID(customUserID);
		}
	}

	/**
	 * 获取群ID
	 */
	public final String getGroupID() 
	{
		if(this instanceof IMUserMsg)
		{
			IMUserMsg userMsg = (IMUserMsg)this;
			if(userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeAdded
					&& userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeRemoved) // Check
			{
				Logger.logError("userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeAdded"
						+ " && userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeRemoved"
						+ " ,userMsg.mUserMsgType=" + userMsg.mUserMsgType);
				return "";
			}
			
			// Type one
			String groupID = "";
			try 
			{
				// Group-notice user messages take the ID from the groupID key first, then from the
				// whole content when that key is missing or fails validation.
				groupID = getExtraData().getString("groupID");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			if(IMParamJudge.isGroupIDLegal(groupID))
			{
				return groupID;
			}
			
			// Type two
			if(IMParamJudge.isGroupIDLegal(mContent))
			{
				return mContent;
			}
			else
			{
				Logger.logError("!IMParamJudge.isGroupIDLegal(mContent)");
				return "";
			}
		}
		else if(this instanceof IMTeamMsg)
		{
			IMTeamMsg teamMsg = (IMTeamMsg)this;
			// Group messages derive the ID from the numeric team ID in lowercase hex, e.g. 255
			// becomes "ff", with no validation.
			return Long.toHexString(teamMsg.mTeamID);
		}
		else
		{
			Logger.logError("!(this instanceof IMTeamMsg)");
			return "";
		}
	}

	/**
	 * 是否是语音消息(Check)
	 */
	private boolean isAudioMsg()
	{
		if(this instanceof IMUserMsg)
		{
			IMUserMsg userMsg = (IMUserMsg)this;
			if(userMsg.mUserMsgType == UserMsgType.Audio)
			{
				return true;
			}
		}
		else if(this instanceof IMTeamMsg)
		{
			IMTeamMsg teamMsg = (IMTeamMsg)this;
			if(teamMsg.mTeamMsgType == TeamMsgType.Audio)
			{
				return true;
			}
		}
		else
		{
			Logger.logError("!(this instanceof IMTeamMsg)");
			return false;
		}
		return false;
	}

	/**
	 * 是否是照片消息(Check)
	 */
	private boolean isPhotoMsg() 
	{
		if(this instanceof IMUserMsg)
		{
			IMUserMsg userMsg = (IMUserMsg)this;
			if(userMsg.mUserMsgType == UserMsgType.Photo)
			{
				return true;
			}
		}
		else if(this instanceof IMTeamMsg)
		{
			IMTeamMsg teamMsg = (IMTeamMsg)this;
			if(teamMsg.mTeamMsgType == TeamMsgType.Photo)
			{
				return true;
			}
		}
		else
		{
			Logger.logError("!(this instanceof IMTeamMsg)");
			return false;
		}
		return false;
	}

	/**
	 * 是否是文件消息(Check)
	 */
	private boolean isFileTextMsg() 
	{
		if(this instanceof IMUserMsg)
		{
			IMUserMsg userMsg = (IMUserMsg)this;
			// Both plain and custom file-text types count as file messages.
			if(userMsg.mUserMsgType == UserMsgType.NormalFileText || userMsg.mUserMsgType == UserMsgType.CustomFileText)
			{
				return true;
			}
		}
		else if(this instanceof IMTeamMsg)
		{
			IMTeamMsg teamMsg = (IMTeamMsg)this;
			if(teamMsg.mTeamMsgType == TeamMsgType.NormalFileText
					|| teamMsg.mTeamMsgType == TeamMsgType.CustomFileText)
			{
				return true;
			}
		}
		else
		{
			Logger.logError("!(this instanceof IMTeamMsg)");
			return false;
		}
		return false;
	}

	/** 
	 * 获取 OperationCustomUserID (Check)
	 */
	public final String getOperationCustomUserID()
	{
		if(!shouldHasOperationUser())
		{
			Logger.logError("!shouldHasOperationUser()");
			return "";
		}
		
		// Type one
		String customUserID = "";
		try
		{
			// A missing key is ignored on purpose and leaves the empty string, which fails
			// validation and sends the lookup to mContent.
			customUserID = getExtraData().getString("customUserID");
		}
		catch (JSONException e)
		{
			// 没有该字段时改用 mContent
		}
		
		if(IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			return customUserID;
		}
		
		// Type two
		if(IMParamJudge.isCustomUserIDLegal(mContent))
		{
			return mContent;
		}
		else
		{
			Logger.logError("!IMParamJudge.isCustomUserIDLegal(customUserID)");
			return "";
		}
	}
	
	/**
	 * 获取消息的唯一ID，用来作为key放入hashtable中来区分所有的消息
	 */
	public abstract String getMsgKey();
}
