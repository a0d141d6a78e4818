/*
 * Caches group chat messages for the signed-in user in three maps keyed by numeric team ID. Each
 * getter returns the cached message for its key, or builds one, fills it from local storage or
 * from server JSON, and caches it. moveToSent files an outgoing message under its server ID once
 * it has one. Every call needs a nonzero mUID equal to the current user's UID, and a nonzero team
 * ID.
 */
package am.imsdk.model.amimteam;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.ambase.IMBaseMsgsMgr;
import am.imsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group counterpart of IMUserMsgsMgr. Unsent messages are keyed by "teamID_clientSendTime"; sent
 * and received ones by "teamID_msgID", e.g. team 7 and message 42 give "7_42". Every accessor here
 * requires mUID to equal the current user's UID.
 */
public final class IMTeamMsgsMgr extends IMBaseMsgsMgr
{
	/**
	 * Created lazily by getInstance under the class lock; volatile so that a thread reading it
	 * outside the lock sees a fully built instance.
	 */
	private static volatile IMTeamMsgsMgr sSingleton;
	
	/**
	 * The client send time is not checked for zero, so team 7 with send time 0 is accepted under
	 * the key "7_0".
	 */
	public final IMTeamMsg getUnsentMsg(long teamID, long clientSendTime)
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

		if (0 == teamID)
		{
			Logger.logError("teamID == 0");

			return null;
		}
		String clientSendTimeString = teamID + "_" + clientSendTime;
		
		IMTeamMsg teamMsg = (IMTeamMsg)mMapBaseMsgsUnsent.get(clientSendTimeString);
		if (null != teamMsg)
		{
			return teamMsg;
		}

		// On a cache miss an outgoing message is built and loaded from its stored copy. It is
		// cached even if that read fails, since the result is ignored.
		teamMsg = new IMTeamMsg();
		teamMsg.mFromCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
		teamMsg.mTeamID = teamID;
		teamMsg.mClientSendTime = clientSendTime;
		teamMsg.readFromFile();
		
		mMapBaseMsgsUnsent.put(clientSendTimeString, teamMsg);
		
		return teamMsg;
	}
	
	/**
	 * Same as getUnsentMsg but keyed by server message ID, which must be nonzero; a miss builds an
	 * outgoing message with that ID and loads its stored copy.
	 */
	public final IMTeamMsg getSentMsg(long teamID, long msgID)
	{
		if (0 == mUID)
		{
			Logger.logError("mUID == 0");

			return null;
		}

		if (mUID != IMPrivateMyself.getInstance().getUID())
		{
			Logger.logError("mUID != IMPrivateMyself.getInstance().getUID()");

			return null;
		}

		if (0 == teamID)
		{
			Logger.logError("teamID == 0");

			return null;
		}
		
		if (0 == msgID)
		{
			Logger.logError("msgID == 0");

			return null;
		}

		String teamIDAndMsgID = teamID + "_" + msgID;
		
		IMTeamMsg teamMsg = (IMTeamMsg)mMapBaseMsgsSent.get(teamIDAndMsgID);
		if (null != teamMsg)
		{
			return teamMsg;
		}

		teamMsg = new IMTeamMsg();
		teamMsg.mFromCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
		teamMsg.mTeamID = teamID;
		teamMsg.mMsgID = msgID;
		teamMsg.readFromFile();
		
		mMapBaseMsgsSent.put(teamIDAndMsgID, teamMsg);
		
		return teamMsg;
	}

    /**
     * No sender is set before the read. A received group message's file path depends only on the
     * user, the team and msgID, so its stored copy is found without one.
     */
    public final IMTeamMsg getRecvMsg(long teamID, long msgID)
    {
        if (0 == mUID)
        {
            Logger.logError("mUID == 0");

            return null;
        }

        if (mUID != IMPrivateMyself.getInstance().getUID())
        {
            Logger.logError("mUID != IMPrivateMyself.getInstance().getUID() mUID=" + mUID + " IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());

            return null;
        }

        if (0 == teamID)
        {
            Logger.logError("teamID == 0");

            return null;
        }

        if (0 == msgID)
        {
            Logger.logError("msgID == 0");

            return null;
        }
        String teamIDAndMsgID = teamID + "_" + msgID;

        IMTeamMsg teamMsg = (IMTeamMsg)mMapBaseMsgsRecv.get(teamIDAndMsgID);

        if (null != teamMsg)
        {
            return teamMsg;
        }

        teamMsg = new IMTeamMsg();

        teamMsg.mTeamID = teamID;
        teamMsg.mMsgID = msgID;
        teamMsg.mIsRecv = true;

        teamMsg.readFromFile();

        mMapBaseMsgsRecv.put(teamIDAndMsgID, teamMsg);

        return teamMsg;
    }
    
    /**
     * Reads toteamid and msgid only to build the key. The IMTeamMsg constructor resolves the
     * sender afterwards. The key format and map are shared with getRecvMsg, so both return the
     * same cached object.
     */
    public final IMTeamMsg getRecvMsgFromJson(JSONObject jsonObject)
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

		long teamID = 0;

		long msgID = 0;
		
		try
		{
			teamID = jsonObject.getLong("toteamid");

			msgID = jsonObject.getLong("msgid");
		}
		catch (JSONException e)
		{
			e.printStackTrace();

			Logger.logError("jsonObject.get JSONException, jsonObject=" + jsonObject);

			return null;
		}

		if (0 == teamID)
		{
			Logger.logError("teamID == 0");

			return null;
		}

		if (0 == msgID)
		{
			Logger.logError("msgID == 0");

			return null;
		}
        String teamIDAndMsgID = teamID + "_" + msgID;

		IMTeamMsg teamMsg = (IMTeamMsg)mMapBaseMsgsRecv.get(teamIDAndMsgID);

		if (null != teamMsg)
		{
			return teamMsg;
		}

		// Built from the JSON alone; nothing is read from or written to storage here. It is cached
		// even if its constructor stopped parsing early.
		teamMsg = new IMTeamMsg(jsonObject);

		mMapBaseMsgsRecv.put(teamIDAndMsgID, teamMsg);

		return teamMsg;
	}
    
    /**
     * Requires an outgoing message with a client send time, a server ID and a team ID. Example:
     * team 7, send time 1000 and message 42 file the message under "7_42", and the key "7_1000" is
     * set to null.
     */
    public final void moveToSent(IMTeamMsg teamMsg)
    {
        if (0 == mUID)
        {
            Logger.logError("mUID == 0");

            return;
        }

        if (mUID != IMPrivateMyself.getInstance().getUID())
        {
            Logger.logError("mUID != IMPrivateMyself.getInstance().getUID(), mUID=" + mUID + " IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());

            return;
        }

        if (null == teamMsg)
        {
            Logger.logError("teamMsg == null");

            return;
        }

        if (teamMsg.mIsRecv)
        {
            Logger.logError("teamMsg.mIsRecv");

            return;
        }

        if (0 == teamMsg.mClientSendTime)
        {
            Logger.logError("teamMsg.mClientSendTime == 0");

            return;
        }

        if (0 == teamMsg.mMsgID)
        {
            Logger.logError("teamMsg.mMsgID == 0");

            return;
        }

        if (0 == teamMsg.mTeamID)
        {
            Logger.logError("teamMsg.mTeamID == 0");

            return;
        }
        String unsentKey = teamMsg.mTeamID + "_" + teamMsg.mClientSendTime;
        String sentKey = teamMsg.mTeamID + "_" + teamMsg.mMsgID;
        
        mMapBaseMsgsSent.put(sentKey, teamMsg);
        mMapBaseMsgsUnsent.put(unsentKey, null);
    }

	/**
	 * Double-checked locking: the lock is taken only while no instance exists yet.
	 */
	public static IMTeamMsgsMgr getInstance()
	{
		if (null == sSingleton)
		{
			synchronized (IMTeamMsgsMgr.class)
			{
				if (null == sSingleton)
				{
					sSingleton = new IMTeamMsgsMgr();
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
		synchronized (IMTeamMsgsMgr.class)
		{
			sSingleton = new IMTeamMsgsMgr();
		}
	}
}
