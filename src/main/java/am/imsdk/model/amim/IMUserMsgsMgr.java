/*
 * Looks up one-to-one chat messages for the signed-in user. Each lookup returns the cached object
 * for its key from one of the base class's three maps, or builds one, fills it from local storage
 * or from a server JSON object, and caches it. Keys join a user ID and a number with an
 * underscore. After a send gets a server ID, moveToSent moves the same message object from the
 * unsent map to the sent map. Every call needs a nonzero mUID, and all except getUnsentMsg also
 * need mUID to equal the current user's UID; otherwise they log and return.
 */
package am.imsdk.model.amim;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.ambase.IMBaseMsgsMgr;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches one-to-one chat messages for the signed-in user in three maps. Unsent messages are keyed
 * by recipient and client send time, sent ones by recipient and server message ID, and received
 * ones by sender and message ID. Every accessor logs and returns null when mUID is 0.
 */
public final class IMUserMsgsMgr extends IMBaseMsgsMgr
{
	/**
	 * Created lazily by getInstance under the class lock; volatile so that a thread reading it
	 * outside the lock sees a fully built instance.
	 */
	private static volatile IMUserMsgsMgr sSingleton;
    
    /**
     * Returns the cached unsent message for this recipient and send time, or builds one, reads its
     * stored copy and caches it. This method only checks that some user is signed in; it does not
     * compare that user with mUID.
     */
    public final IMUserMsg getUnsentMsg(String toCustomUserID, long clientSendTime)
    {
        if (0 == mUID)
        {
            Logger.logError("mUID == 0");

            return null;
        }

        if (0 == IMPrivateMyself.getInstance().getUID())
        {
            Logger.logError("IMPrivateMyself.getInstance().getUID() == 0");

            return null;
        }

        if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID))
        {
            Logger.logError("!IMParamJudge.isCustomUserIDLegal(toCustomUserID),toCustomUserID=" + toCustomUserID);

            return null;
        }
        // Key example: recipient "u1" and send time 1700 give "u1_1700"; moveToSent later rebuilds
        // this same key to remove the entry.
        String clientSendString = toCustomUserID + "_" + clientSendTime;

        IMUserMsg userMsg = (IMUserMsg)mMapBaseMsgsUnsent.get(clientSendString);

        if (null != userMsg)
        {
            return userMsg;
        }

        // On a cache miss the message is built from the arguments, and readFromFile fills the rest
        // from its stored copy. The object is cached whether or not that read succeeds, since its
        // result is ignored.
        userMsg = new IMUserMsg();

        // Unsent messages are outgoing, so the current user is the sender.
        userMsg.mFromCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
        userMsg.mToCustomUserID = toCustomUserID;
        userMsg.mClientSendTime = clientSendTime;

        userMsg.readFromFile();

        mMapBaseMsgsUnsent.put(clientSendString, userMsg);

        return userMsg;
    }

    /**
     * Like getUnsentMsg but keyed by the server message ID, which must be nonzero, and it also
     * requires mUID to match the current user's UID. A miss builds an outgoing message with that
     * ID, loads its stored copy and caches it.
     */
    public final IMUserMsg getSentMsg(String toCustomUserID, long msgID)
    {
        if (0 == mUID)
        {
            Logger.logError("mUID == 0");

            return null;
        }

        if (mUID != IMPrivateMyself.getInstance().getUID())
        {
            Logger.logError("mUID != IMPrivateMyself.getInstance().getUID(),mUID=" + mUID + " IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());

            return null;
        }

        if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID))
        {
            Logger.logError("!IMParamJudge.isCustomUserIDLegal(toCustomUserID)");

            return null;
        }

        if (0 == msgID)
        {
            Logger.logError("msgID == 0");

            return null;
        }
        // Recipient "u1" and message 42 give "u1_42", the same key moveToSent uses when it files a
        // message here.
        String toCustomUserIDAndMsgID = toCustomUserID + "_" + msgID;

        IMUserMsg userMsg = (IMUserMsg)mMapBaseMsgsSent.get(toCustomUserIDAndMsgID);

        if (null != userMsg)
        {
            return userMsg;
        }

        userMsg = new IMUserMsg();

        userMsg.mFromCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
        userMsg.mToCustomUserID = toCustomUserID;
        userMsg.mMsgID = msgID;

        userMsg.readFromFile();

        mMapBaseMsgsSent.put(toCustomUserIDAndMsgID, userMsg);

        return userMsg;
    }

    /**
     * Keyed by sender and server message ID. On a miss it builds an incoming message addressed to
     * the current user and sets mIsRecv before readFromFile, so the read runs with the received
     * flag already in place.
     */
    public final IMUserMsg getRecvMsg(String fromCustomUserID, long msgID)
    {
        if (0 == mUID)
        {
            Logger.logError("mUID == 0");

            return null;
        }

        if (mUID != IMPrivateMyself.getInstance().getUID())
        {
            Logger.logError("mUID != IMPrivateMyself.getInstance().getUID(),mUID=" + mUID + " IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());

            return null;
        }
        
        if (!IMParamJudge.isCustomUserIDLegal(fromCustomUserID))
        {
            Logger.logError("!IMParamJudge.isCustomUserIDLegal(fromCustomUserID),fromCustomUserID=" + fromCustomUserID);

            return null;
        }

        if (0 == msgID)
        {
            Logger.logError("msgID == 0");

            return null;
        }
        String fromCustomUserIDAndMsgID = fromCustomUserID + "_" + msgID;

        IMUserMsg userMsg = (IMUserMsg)mMapBaseMsgsRecv.get(fromCustomUserIDAndMsgID);

        if (null != userMsg)
        {
            return userMsg;
        }

        userMsg = new IMUserMsg();

        userMsg.mFromCustomUserID = fromCustomUserID;
        userMsg.mMsgID = msgID;
        userMsg.mToCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
        userMsg.mIsRecv = true;

        userMsg.readFromFile();

        mMapBaseMsgsRecv.put(fromCustomUserIDAndMsgID, userMsg);

        return userMsg;
    }

    /**
     * Moves an outgoing message to the sent map once it has both a client send time and a server
     * ID, so that later getSentMsg calls return this same object. Example: recipient "u1", send
     * time 1700 and message 42 remove "u1_1700" and add "u1_42". The message itself is neither
     * changed nor saved here.
     */
    public final void moveToSent(IMUserMsg userMsg)
    {
        if (0 == mUID)
        {
            Logger.logError("mUID == 0");

            return;
        }

        if (mUID != IMPrivateMyself.getInstance().getUID())
        {
            Logger.logError("mUID != IMPrivateMyself.getInstance().getUID(),mUID=" + mUID + " IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());

            return;
        }

        if (null == userMsg)
        {
            Logger.logError("userMsg == null");

            return;
        }

        if (userMsg.mIsRecv)
        {
            Logger.logError("userMsg.mIsRecv is true");

            return;
        }

        if (0 == userMsg.mClientSendTime)
        {
            Logger.logError("userMsg.mClientSendTime == 0");

            return;
        }

        if (0 == userMsg.mMsgID)
        {
            Logger.logError("userMsg.mMsgID == 0");

            return;
        }

        if (!IMParamJudge.isCustomUserIDLegal(userMsg.mToCustomUserID))
        {
            Logger.logError("!IMParamJudge.isCustomUserIDLegal(userMsg.mToCustomUserID),userMsg.mToCustomUserID=" + userMsg.mToCustomUserID);

            return;
        }
        String unsentKey = userMsg.mToCustomUserID + "_" + userMsg.mClientSendTime;
        String sentKey = userMsg.mToCustomUserID + "_" + userMsg.mMsgID;

        mMapBaseMsgsSent.put(sentKey, userMsg);
        mMapBaseMsgsUnsent.remove(unsentKey);
    }

    /**
     * Reads fromuid and msgid from a server message and turns the numeric sender UID into a custom
     * user ID. It then returns the cached received message under sender_msgID, or builds one from
     * the whole JSON object. A missing or non-numeric field, a zero value or a sender with no
     * legal custom user ID logs and returns null.
     */
    public final IMUserMsg getRecvMsgFromJson(JSONObject jsonObject)
	{
		if (0 == mUID)
		{
			Logger.logError("mUID == 0");

			return null;
		}

		if (mUID != IMPrivateMyself.getInstance().getUID())
		{
		    Logger.logError("mUID != IMPrivateMyself.getInstance().getUID(),mUID=" + mUID +
		            "IMPrivateMyself.getInstance().getUID()" + IMPrivateMyself.getInstance().getUID());
			
			return null;
		}
		
		if (null == jsonObject)
		{
			Logger.logError("jsonObject == null");

			return null;
		}
		
		if (!(jsonObject instanceof JSONObject))
		{
			Logger.logError("!(jsonObject instanceof JSONObject)");

			return null;
		}

		long fromUID = 0;

		long msgID = 0;
		
		try
		{
			fromUID = jsonObject.getLong("fromuid");

			msgID = jsonObject.getLong("msgid");
		}
		catch (JSONException e)
		{
			e.printStackTrace();

			Logger.logError("jsonObject get error! jsonObject=" + jsonObject);

			return null;
		}

		if (0 == fromUID)
		{
			Logger.logError("fromUID == 0");

			return null;
		}

		if (0 == msgID)
		{
			Logger.logError("msgID == 0");

			return null;
		}

		// The customer service manager is asked first, so a UID known to both managers resolves to
		// its customer service ID.
		String customUserID = IMCustomerServiceMgr.getInstance().getCustomUserID(fromUID);
		
		// not a customer service account: look the sender up among the users
	    if (0 == customUserID.length())
	    {
	    	customUserID = IMUsersMgr.getInstance().getCustomUserIDByUID(fromUID);
	    }
	    
	    if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			Logger.logError("!IMParamJudge.isCustomUserIDLegal(customUserID),customUserID=" + customUserID);
			
			return null;
		}
        // Same key format and map as getRecvMsg, so a message reached through either method is the
        // same cached object.
        String fromCustomUserIDAndMsgID = customUserID + "_" + msgID;

		IMUserMsg userMsg = (IMUserMsg)mMapBaseMsgsRecv.get(fromCustomUserIDAndMsgID);

		if (null != userMsg)
		{
			return userMsg;
		}

		// On a miss the message is filled from the JSON, not from storage; nothing here reads or
		// writes its stored copy.
		userMsg = new IMUserMsg(jsonObject);

		mMapBaseMsgsRecv.put(fromCustomUserIDAndMsgID, userMsg);

		return userMsg;
	}
    
	/**
	 * Double-checked locking: the lock is taken only while no instance exists yet.
	 */
	public static IMUserMsgsMgr getInstance()
	{
		if (null == sSingleton)
		{
			synchronized (IMUserMsgsMgr.class)
			{
				if (null == sSingleton)
				{
					sSingleton = new IMUserMsgsMgr();
				}
			}
		}

		return sSingleton;
	}

	/**
	 * Replaces the instance with a new one whose maps start empty; code that still holds the old
	 * instance keeps using the old maps.
	 */
	public static void resetInstance()
	{
		synchronized (IMUserMsgsMgr.class)
		{
			sSingleton = new IMUserMsgsMgr();
		}
	}
}
