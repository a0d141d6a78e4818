/*
 * Keeps the logged-in user's recent-contacts list as a singleton built on IMBaseUsersMgr, saved to
 * a file in a folder for that user. The constructor sets the folders and file names and loads the
 * list, but only when a user with a UID above zero is logged in. addUserToFront checks that the
 * instance, its lists and the given ID are valid before handing the ID to the base class.
 * resetInstance must follow a change of logged-in user, because addUserToFront refuses an instance
 * built for another UID.
 */
package am.imsdk.model.im;

import am.imsdk.model.IMBaseUsersMgr;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Logger;

/**
 * 管理最近联系人（会话）列表
 * 
 */
public final class IMPrivateRecentContacts extends IMBaseUsersMgr
{
	/** 单例 */
	private static volatile IMPrivateRecentContacts sSingleton; 
	
	public IMPrivateRecentContacts() 
	{
		// Only a logged-in user gets folders, file names and a read from disk; otherwise none of
		// these are set.
		if (IMPrivateMyself.getInstance().getUID() > 0)
		{
			mUID = IMPrivateMyself.getInstance().getUID();
			
			addDirectory("IUM");
			addDecryptedDirectory("IMUserMsg");
			
			// The encoded path uses the hex UID and the readable path uses the decimal UID, so UID
			// 255 gives "ff" and "255".
			addDirectory(Long.toHexString(mUID));
			addDecryptedDirectory(Long.toString(mUID));
			
			mLocalFileName = "irc";
			mDecryptedLocalFileName = "IMRecentContacts";
			
			// The read comes last because it needs the folders and file names set above.
			readFromFile();
		}
	}

	@Override
	public boolean generateLocalFullPath() 
	{
		// The folders are fixed in the constructor, so only a positive mUID decides whether a path
		// can be built.
		if (mUID <= 0)
		{
			return false;
		}

		return true;
	}
	
	/**
	 *  获取最近联系人变化的广播事件的名称 
	 * @return
	 *		最近联系人变化的广播事件的名称
	 */
	public static String getRecentContactsChangedAction()
	{
		return "recentContactsChanged";
	}
	
	/**
	 * 将指定客户用户id加入会话列表最上面
	 * @param customUserID
	 * 		指定客户用户id
	 * @return
	 * 		true: 成功
	 * 		false: 失败
	 */
	@Override
	public boolean addUserToFront(String customUserID)
	{
		if (mUID == 0)
		{
			Logger.logError("mUID == 0");
			return false;
		}
		
		// Rejects an instance kept from an earlier login; resetInstance builds one for the current
		// UID.
		if (mUID != IMPrivateMyself.getInstance().getUID())
		{
			Logger.logError("mUID != IMPrivateMyself.getInstance().getUID(), mUID=" + mUID + " IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());
			return false;
		}

		if (this.mUIDsList == null)
		{
			Logger.logError("mUIDsList == null");
			return false;
		}
		
		if (this.mCustomUserIDsList == null)
		{
			Logger.logError("mCustomUserIDsList == null");
			return false;
		}
		
		// The two lists must stay in step, one UID for each custom user ID.
		if (this.mUIDsList.size() != this.mCustomUserIDsList.size())
		{
			Logger.logError("mUIDsList.size() != mCustomUserIDsList.size()");
			return false;
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			Logger.logError("!IMParamJudge.isCustomUserIDLegal(customUserID),customUserID=" + customUserID);
			return false;
		}
		
		// The UID is looked up only to prove the ID is known, first among customer-service
		// accounts and then among ordinary users; only the custom ID is passed on.
		long uid = IMCustomerServiceMgr.getInstance().getUIDByCustomUserID(customUserID);
		
		if (0 == uid)
		{
			uid = IMUsersMgr.getInstance().getUIDByCustomUserID(customUserID);
		}
		
		if (0 == uid)
		{
			Logger.logError("uid == 0 , customUserID=" + customUserID);
			return false;
		}
		
		return super.addUserToFront(customUserID);
	}
	
	/**
	 *  获取IMPrivateRecentContacts单例
	 * @return
	 * 		IMPrivateRecentContacts单例
	 */
	public static IMPrivateRecentContacts getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMPrivateRecentContacts.class) 
			{
				if (sSingleton == null)
				{
					sSingleton = new IMPrivateRecentContacts();
				}
			}
		}

		return sSingleton;
	}

	/**
	 *  重置IMPrivateRecentContacts单例
	 */
	public static void resetInstance()
	{
		synchronized (IMPrivateRecentContacts.class) {
			// The replacement is built at once, so it loads the list of whoever is logged in at
			// this moment.
			sSingleton = new IMPrivateRecentContacts();
		}
	}
}
