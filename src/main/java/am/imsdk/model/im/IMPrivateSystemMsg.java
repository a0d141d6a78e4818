/*
 * Holds one system message sent to a user, filled from a server JSON object and saved as its own
 * JSON file named by the message ID, in a folder for the receiver; neither constructor reads from
 * disk.
 */
package am.imsdk.model.im;

import app.jsonstore.JsonFileModel;
import am.imsdk.util.Logger;

import imsdk.data.IMSystemMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于本地记录系统信息
 *
 */
public final class IMPrivateSystemMsg extends JsonFileModel
{
	/** 接收者uid */
	public long mToUID;
	
	/** 消息id */
	public long mMsgID;
	
	/** 系统信息对象 */
	public IMSystemMessage mSystemMessage;
	
	/**
	 *  IMSystemMsg 构造函数，不会从本地读取
	 */
	public IMPrivateSystemMsg()
	{
		super();
		mSystemMessage = new IMSystemMessage();
		addForceField("mSystemMessage");
		addDirectory("ISMR");
		addDecryptedDirectory("IMSystemMsgRecord");
	}
	
	/**
	 *  构造函数， 不会从本地读取
	 * @param jsonObject
	 * 		系统消息的json格式数据
	 */
	public IMPrivateSystemMsg(JSONObject jsonObject)
	{
		this();
		
		try 
		{
			// Fields are read in this order, and a missing or mistyped key skips the rest, so a
			// failure at "msgcontent" leaves mMsgID at 0.
			mToUID = jsonObject.getLong("touid");
			mSystemMessage.mServerSendTime = jsonObject.getLong("sendtime");
			mSystemMessage.mContent = jsonObject.getString("msgcontent");
			mMsgID = jsonObject.getLong("systemmsgid");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			
			Logger.logError("jsonObject.get error! jsonObject=" + jsonObject);
		}
	}

	@Override
	public boolean generateLocalFullPath()
	{
		// Example: mToUID 26 and mMsgID 300 give "1a" and "12c" in the encoded path and "26" and
		// "300" in the readable path.
		setDirectory(Long.toHexString(mToUID), 1);
		setDecryptedDirectory(Long.toString(mToUID), 1);
		mLocalFileName = Long.toHexString(mMsgID);
		mDecryptedLocalFileName = Long.toString(mMsgID);
		
		return true;
	}
}
