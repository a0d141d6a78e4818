/*
 * Caches one chat history and one custom-message history for each contact of the logged-in user,
 * found by the contact's custom user ID. Each history is loaded from disk the first time it is
 * asked for. The two kinds are kept in separate lists, and entries stay cached until resetInstance
 * puts an empty manager in place. Later calls get the same object back, so a change one caller
 * makes is seen by every other caller.
 */
package am.imsdk.model.im;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 管理聊天历史对象
 *
 */
public final class IMUserMsgHistoriesMgr
{
	/** IMUserChatMsgHistory 列表 */
	private ArrayList mAryUserChatMsgHistories = new ArrayList();
	
	/** IMUserCustomMsgHistory 列表 */
	private ArrayList mAryUserCustomMsgHistories = new ArrayList();

	/** 单例 */
	private static volatile IMUserMsgHistoriesMgr sSingleton; 
	
	/**
	 * 获取指定用户的聊天历史对象
	 * @param customUserID
	 * 		指定用户的用户id
	 * @return
	 * 		返回指定用户的聊天历史对象
	 */
	public IMUserChatMsgHistory getChatMsgHistory(String customUserID)
	{
		Iterator iter = mAryUserChatMsgHistories.iterator();
		
		while (iter.hasNext())
		{
			IMUserChatMsgHistory history = (IMUserChatMsgHistory)iter.next();
			
			// If any cached entry was built under another UID, the lookup returns null instead of
			// scanning on, so the manager must be reset when the logged-in user changes.
			if (history.mUID != IMPrivateMyself.getInstance().getUID())
			{
				Logger.logError("history.mUID != IMPrivateMyself.getInstance().getUID() ,history.mUID="+history.mUID+" IMPrivateMyself.getInstance().getUID()="+IMPrivateMyself.getInstance().getUID());
				return null;
			}

			if (history.mOppositeCustomUserID.equals(customUserID))
			{
				return history;
			}
		}
		
		IMUserChatMsgHistory newHistory = new IMUserChatMsgHistory();
		// The contact ID must be set before readFromFile, because generateLocalFullPath needs it;
		// with an empty ID no path can be built, yet the object is still cached.
		newHistory.mOppositeCustomUserID = customUserID;
		newHistory.readFromFile();
		mAryUserChatMsgHistories.add(newHistory);
		return newHistory;
	}
	
	/**
	 * 获取与指定用户的自定义消息历史对象
	 * @param customUserID
	 * 		指定用户的用户id
	 * @return
	 * 		与指定用户的自定义消息历史对象
	 */
	public IMUserCustomMsgHistory getCustomMsgHistory(String customUserID)
	{
		Iterator iter = mAryUserCustomMsgHistories.iterator();
		
		while (iter.hasNext())
		{
			IMUserCustomMsgHistory history = (IMUserCustomMsgHistory)iter.next();
			
			// Same UID guard as getChatMsgHistory: a single stale entry turns every lookup into
			// null.
			if (history.mUID != IMPrivateMyself.getInstance().getUID())
			{
				Logger.logError("history.mUID != IMPrivateMyself.getInstance().getUID(),history.mUID="+history.mUID+" IMPrivateMyself.getInstance().getUID()="+IMPrivateMyself.getInstance().getUID());
				return null;
			}

			if (history.mOppositeCustomUserID.equals(customUserID))
			{
				return history;
			}
		}
		
		IMUserCustomMsgHistory newHistory = new IMUserCustomMsgHistory();
		newHistory.mOppositeCustomUserID = customUserID;
		newHistory.readFromFile();
		mAryUserCustomMsgHistories.add(newHistory);
		
		return newHistory;
	}
	
	private IMUserMsgHistoriesMgr()
	{
	}
	
	/**
	 *  获取IMUserMsgHistoriesMgr单例
	 * @return
	 * 		IMUserMsgHistoriesMgr单例
	 */
	public static IMUserMsgHistoriesMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMUserMsgHistoriesMgr.class) {
				if (sSingleton == null)
				{
					sSingleton = new IMUserMsgHistoriesMgr();
				}
			}
		}

		return sSingleton;
	}
	
	/**
	 *  重置IMUserMsgHistoriesMgr单例
	 */
	public static void resetInstance()
	{
		synchronized (IMUserMsgHistoriesMgr.class) {
			// Drops every cached history; later calls load them again from disk.
			sSingleton = new IMUserMsgHistoriesMgr();
		}
	}
}
