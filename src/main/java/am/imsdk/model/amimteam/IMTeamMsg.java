/*
 * Represents one group chat message, filled either from a server JSON object or from local
 * storage. Its local file path depends on the current user, the team, and whether the message was
 * received, sent with a server ID, or is still unsent. Fields passed to addIgnoreField, including
 * mStatus, are not stored, so readFromFile recomputes mStatus after each successful read.
 * getGroupChatMessage lazily wraps a Normal message in a public chat message object. Message types
 * convert to and from their integer codes through a table built once.
 */
package am.imsdk.model.amimteam;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.ambase.IMBaseMsg;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.Logger;

import android.util.SparseArray;

import imsdk.data.recentgroups.IMGroupChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group chat message. sCreatingTeamMsg is a single static slot, so only one getGroupChatMessage
 * build should run at a time.
 */
public class IMTeamMsg extends IMBaseMsg
{
    /**
     * Non-null only while getGroupChatMessage is running the IMGroupChatMessage constructor.
     */
    public static IMTeamMsg sCreatingTeamMsg;
    
    /**
     * Built on the first getGroupChatMessage call for a Normal message and reused after that; kept
     * out of storage.
     */
    private IMGroupChatMessage mGroupChatMessage;
    
    /**
     * The JSON constructor also runs this, so the four ignored fields are registered before any
     * read or write.
     */
    public IMTeamMsg()
    {
        addIgnoreField("mStatus");
        addIgnoreField("mState");
        addIgnoreField("mGroupChatMessage");
        addIgnoreField("mExtraData");
    }

    /**
     * Fills a received message from the server fields sendtime, msgcontent, msgid, msgtype,
     * toteamid and fromuid, in that order. A missing field ends parsing there and keeps the fields
     * already read. A zero team ID, a zero sender UID or a sender with no legal custom user ID
     * also ends parsing early. An unknown msgtype code leaves mTeamMsgType null.
     */
    public IMTeamMsg(JSONObject serverJsonObject)
    {
        this();
        try
        {
            // Set first, so even a message whose parsing stops early is marked received.
            mIsRecv = true;

            mServerSendTime = serverJsonObject.getLong("sendtime");

            mContent = serverJsonObject.getString("msgcontent");

            mMsgID = serverJsonObject.getLong("msgid");

            mTeamMsgType = TeamMsgType.fromValue(serverJsonObject.getInt("msgtype"));

            mTeamID = serverJsonObject.getLong("toteamid");
            if (0 == mTeamID)
            {
                Logger.logError("mTeamID == 0");

                return;
            }

            long fromUID = serverJsonObject.getLong("fromuid");
            if (0 == fromUID)
            {
                Logger.logError("fromUID == 0");

                return;
            }

            mFromCustomUserID = IMUsersMgr.getInstance().getCustomUserIDByUID(fromUID);
            if (!IMParamJudge.isCustomUserIDLegal(mFromCustomUserID))
            {
                Logger.logError("!IMParamJudge.isCustomUserIDLegal(mFromCustomUserID),mFromCustomUserID=" + mFromCustomUserID);

                return;
            }

            mStatus = 0;
        }
        catch (JSONException e)
        {
            e.printStackTrace();

            Logger.logError("serverJsonObject.get error! serverJsonObject=" + serverJsonObject);

            return;
        }
    }

    /**
     * A cached wrapper is returned even when the type is not Normal, which is only logged. Without
     * a cached wrapper, only Normal messages get one; every other type returns null.
     */
    public final IMGroupChatMessage getGroupChatMessage()
    {
        if (null != mGroupChatMessage)
        {
            if (TeamMsgType.Normal != mTeamMsgType)
            {
                Logger.logError("mTeamMsgType != TeamMsgType.Normal,mTeamMsgType=" + mTeamMsgType);
            }
            
            return mGroupChatMessage;
        }
        
        if (TeamMsgType.Normal != mTeamMsgType)
        {
            Logger.logError("mTeamMsgType != TeamMsgType.Normal,mTeamMsgType=" + mTeamMsgType);
            
            return null;
        }
			
		// exposes this message to the chat message while it is being constructed
		sCreatingTeamMsg = this;
		
		// The IMGroupChatMessage constructor can reach this message through sCreatingTeamMsg; the
		// slot is cleared as soon as the constructor returns.
		mGroupChatMessage = new IMGroupChatMessage();
		
		sCreatingTeamMsg = null;
        
        return mGroupChatMessage;
    }

    /**
     * Builds three directory levels and a file name, each in two forms: encoded (hex) and
     * decrypted (decimal). Example for uid 255, team 16 and received msgID 42:
     * "ITM"/"ff"/encode("10")/"R_2a" and "IMTeamMsg"/"255"/"10"/"R_42". Unit messages and
     * messages with no team ID or usable ID get no path.
     */
    @Override
	public boolean generateLocalFullPath()
    {
        // A message with no team ID gets no path and, unlike the other failures, logs nothing.
        if (0 == mTeamID)
        {
            return false;
        }

        if (mIsRecv)
        {
            if (0 == mMsgID)
            {
                Logger.logError("mMsgID == 0");

                return false;
            }
        }
        else
        {
            // An unsent message may not have a server ID yet, so its client send time alone is
            // enough to name it.
            if ((0 == mMsgID)
                    && (0 == mClientSendTime))
            {
                Logger.logError("mMsgID == 0 && mClientSendTime == 0");

                return false;
            }
        }

        if (0 == IMPrivateMyself.getInstance().getUID())
        {
            Logger.logError("IMPrivateMyself.getInstance().getUID() == 0");

            return false;
        }

        if (TeamMsgType.Unit == mTeamMsgType)
        {
            Logger.logError("mTeamMsgType == TeamMsgType.Unit");

            return false;
        }

        setDirectory("ITM", 0);
        setDecryptedDirectory("IMTeamMsg", 0);

        setDirectory(Long.toHexString(IMPrivateMyself.getInstance().getUID()), 1);
        
        setDecryptedDirectory(IMPrivateMyself.getInstance().getUID() + "", 1);
        
        String groupID = Long.toHexString(mTeamID);
        
        // The team ID is checked in its hex form, the same string that both directory forms use at
        // level 2.
        if (!IMParamJudge.isGroupIDLegal(groupID))
        {
            Logger.logError("!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID);

            return false;
        }

        setDirectory(Codec.encode(groupID), 2);
        
        setDecryptedDirectory(groupID, 2);

        if (mIsRecv)
        {
            if (0 == mMsgID)
            {
                Logger.logError("mMsgID == 0");

                return false;
            }

            String msgID = Long.toHexString(mMsgID);

            mLocalFileName = "R_" + msgID;
            
            mDecryptedLocalFileName = "R_" + mMsgID;
        }
        else
        {
            // A sent message with ID 42 is named "S_2a" / "S_42". Without an ID, a client time of
            // 1000 gives "3e8" / "1000". The file name therefore changes once a server ID is set.
            if (0 != mMsgID)
            {
                String msgID = Long.toHexString(mMsgID);

                mLocalFileName = "S_" + msgID;
                
                mDecryptedLocalFileName = "S_" + mMsgID;
            }
            else
            {
                mLocalFileName = Long.toHexString(mClientSendTime);
                
                mDecryptedLocalFileName = mClientSendTime + "";
            }
        }

        return true;
    }
    
    /**
     * mStatus is recomputed only after a successful read; a failed read leaves it unchanged.
     */
    @Override
    public boolean readFromFile()
    {
        boolean success = super.readFromFile();

        if (success)
        {
            // mStatus is not stored, so it is recomputed from the stored ID, as IMUserMsg does: a
            // message saved without a server ID reads back as unsent (-1).
            if (mMsgID != 0)
            {
                mStatus = 0;
            }
            else
            {
                mStatus = -1;
            }
        }

        return success;
    }

    /**
     * Maps the sender's custom user ID back to a numeric UID through the user directory. Returns 0
     * when the sender ID is not legal, for example when JSON parsing stopped before the sender was
     * resolved.
     */
    @Override
	public final long getFromUid()
    {
        if (!IMParamJudge.isCustomUserIDLegal(mFromCustomUserID))
        {
            Logger.logError("!IMParamJudge.isCustomUserIDLegal(mFromCustomUserID),mFromCustomUserID=" + mFromCustomUserID);

            return 0;
        }
		
        return IMUsersMgr.getInstance().getUIDByCustomUserID(mFromCustomUserID);
    }

    /**
     * Team 7 and client time 1000 give "7_team_1000"; the server message ID is not part of the
     * key.
     */
    @Override
	public final String getMsgKey()
    {
		return mTeamID + "_team_" + mClientSendTime;
    }
    
    /**
     * 0 means unset; generateLocalFullPath and the group manager reject it.
     */
    public long mTeamID;
    
    /**
     * Defaults to Normal, but the JSON constructor can set it to null through fromValue.
     */
    public TeamMsgType mTeamMsgType = TeamMsgType.Normal;

	/**
	 * 0 once a server ID is known and -1 after a read with no server ID; not stored.
	 */
	public int mStatus = 0;

	/**
	 * The codes are not contiguous, so lookup uses a sparse table keyed by code rather than the
	 * ordinal.
	 */
	public enum TeamMsgType
	{
		Normal(0),
		Unit(1),
		Audio(2),
		Photo(3),
		NormalFileText(4),
		System(9),
		Video(20), // 视频消息
		IMSDKGroupInfoUpdate(10),
		IMSDKGroupNewUser(11),
		IMSDKGroupUserRemoved(12),
		IMSDKGroupDeleted(13),
		IMSDKGroupQuit(14),
		Custom(100),
		CustomFileText(104);


	    private final int value;
	    TeamMsgType(int value) 
	    {
	        this.value = value;
	    }
	    public final int getValue()
	    { 
	    	return value; 
	    }
	    
	    /**
	     * Filled once when the enum class is initialized, mapping each code to its constant; the
	     * table is a raw SparseArray, hence the cast in fromValue.
	     */
	    private final static SparseArray sValuesArray = new SparseArray();
	    static
	    {
	        for (TeamMsgType type : TeamMsgType.values())
	        {
	        	sValuesArray.put(type.getValue(), type);
	        }
	    }
	    
	    /**
	     * An unknown code, such as 5 or 15, logs and returns null instead of throwing.
	     */
	    public static TeamMsgType fromValue(int value)
	    {
	        TeamMsgType obj = (TeamMsgType)sValuesArray.get(value);
	        if (null == obj)
	        {
	        	Logger.logError("type == null");
	        	
			    return null; 
	        }
	        
	        return obj;
	    }
	}
}
