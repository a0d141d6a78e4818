/*
 * Singleton that keeps a two-way binding between numeric UIDs and custom user IDs and hands out
 * one IMPrivateUserInfo per UID. getUserInfo puts the UID being built into sCreatingUID so the
 * IMPrivateUserInfo constructor can pick it up. The customer service account is resolved from
 * IMAppSettings in both lookup directions instead of from the maps.
 */
package am.imsdk.model.userinfo;

import app.jsonstore.JsonFileModel;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class IMUsersMgr extends JsonFileModel
{
    /**
     * Key: UID as a decimal string; value: custom user ID.
     */
    private HashMap mMapCustomUserIDs = new HashMap();
    /**
     * Inverse of mMapCustomUserIDs: custom user ID to boxed Long UID.
     */
    private HashMap mMapUIDs = new HashMap();
    public long mVersionNumber = 0;
    private ArrayList mAryPrivateUserInfos = new ArrayList();

    private static volatile IMUsersMgr sSingleton = null;

    private IMUsersMgr()
	{
    	this.addDirectory("IPUI");
    	this.addDecryptedDirectory("IMPrivateUserInfo");
    	
        // The file name has to be set before readFromFile runs. Keys loaded from the file are
        // parsed back with Long.valueOf, which matches the String.valueOf(uid) keys that
        // bindCustomUserID writes.
        this.mLocalFileName = "IUM";
        this.addIgnoreField("mAryPrivateUserInfos");
        this.readFromFile();
        // Only the digit-keyed map comes back from the file; mMapUIDs is rebuilt from it.
        for (Object k : mMapCustomUserIDs.keySet())
            mMapUIDs.put(mMapCustomUserIDs.get(k), Long.valueOf((String) k));
	}
    
    public final IMPrivateUserInfo getUserInfo(long uid)
    {
    	// uid 为 0 的话返回 null
    	if (uid == 0)
    	{
    		Logger.logError("uid == 0");
    		return null;
    	}
    	
    	// The signed-in user is answered by the IMPrivateMyself singleton and is not added to the
    	// list here.
    	if (IMPrivateMyself.getInstance().getUID() == uid)
			return IMPrivateMyself.getInstance();

		for (Iterator iterator = this.mAryPrivateUserInfos.iterator(); iterator.hasNext();)
		{
			IMPrivateUserInfo userInfo = (IMPrivateUserInfo)iterator.next();
			if (userInfo.getUID() == uid)
				return userInfo;
		}
		
		// sCreatingUID is set only for the constructor call and reset before readFromFile, so the
		// new info captures this UID.
		IMUsersMgr.sCreatingUID = uid;
		IMPrivateUserInfo userInfo = new IMPrivateUserInfo();
		IMUsersMgr.sCreatingUID = 0;
		userInfo.readFromFile();
		this.mAryPrivateUserInfos.add(userInfo);
		return userInfo;
    }
    
    public final IMPrivateUserInfo getUserInfoByCustomUserID(String customUserID)
    {
    	long uid = this.getUIDByCustomUserID(customUserID);
    	
    	if (uid == 0)
    	{
    		Logger.logError("uid == 0");
    		return null;
    	}
    	
    	return this.getUserInfo(uid);
    }
    
    /**
     * The argument must be non-null because equals is called on it; an unknown ID gives 0.
     */
    public final long getUIDByCustomUserID(String customUserID)
    {
    	// 客服的 UID 取自应用设置
    	if (customUserID.equals("#CustomerService"))
    		return IMAppSettings.getInstance().mCustomerServiceUID;

    	if (this.mMapUIDs.get(customUserID) == null)
    		return 0;

		return (Long)this.mMapUIDs.get(customUserID);
    }
    
    public final String getCustomUserIDByUID(long uid)
    {
    	// uid 为 0 的话返回空字符串
    	if (uid == 0)
    	{
    		Logger.logError("uid == 0");
    		return "";
    	}

		// 客服的 UID 对应固定的 customUserID
    	if (uid == IMAppSettings.getInstance().mCustomerServiceUID)
    		return "#CustomerService";

    	// 获取 UID 对应的 CustomUserID
		Object obj = this.mMapCustomUserIDs.get(String.valueOf(uid));
		if (obj == null)
			return "";
		else
			return (String)obj;
    }
    
    /**
     * Rejects null, empty or zero input. A UID already bound to a different custom ID keeps its
     * old binding, and binding the same pair again changes nothing. Example: with "a" bound to UID
     * 5, bindCustomUserID("a", 7) drops key "5" and stores "7" to "a" and "a" to 7.
     */
    public final void bindCustomUserID(String customUserID, long uid)
    {
    	// customUserID为null的话返回
    	if (customUserID == null)
    	{
    		Logger.logError("customUserID == null");
    		return;
    	}
    	
    	// customUserID的长度为0的话返回
    	if (customUserID.length() == 0)
    	{
    		Logger.logError("customUserID.length() == 0");
    		return;
    	}

    	// uid为 0 的话返回
		if (uid == 0)
    	{
			Logger.logError("uid == 0");
    		return;
    	}

		Object value = this.mMapCustomUserIDs.get(String.valueOf(uid));

		if (value != null)
		{
			if (!((String)value).equals(customUserID))
			{
				Logger.logError("!value.equals(customUserID)," + "value=" + value + " customUserID=" + customUserID);
				return;
			}
		}

		// Both maps are updated together so each stays the inverse of the other; a custom ID
		// bound to another UID before drops that UID's entry.
		Object boundUid = this.mMapUIDs.get(customUserID);
		if (boundUid != null)
			this.mMapCustomUserIDs.remove(String.valueOf(boundUid));
		this.mMapCustomUserIDs.put(String.valueOf(uid), customUserID);
		this.mMapUIDs.put(customUserID, Long.valueOf(uid));
    }
    
    private static long sCreatingUID = 0;

    public static long getCreatingUID()
	{
        return IMUsersMgr.sCreatingUID;
	}

	/**
	 * Double-checked creation on a volatile field, so the constructor and its file read run at
	 * most once until resetInstance.
	 */
	public static IMUsersMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMUsersMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMUsersMgr();
				}
			}
		}
		
		return sSingleton;
	}

	/**
	 * Always builds a new instance that reads the file again; references taken earlier keep the
	 * old object and its cached user infos.
	 */
	public static void resetInstance()
	{ 
		synchronized (IMUsersMgr.class)
		{
			sSingleton = new IMUsersMgr();
		}
	}
}
