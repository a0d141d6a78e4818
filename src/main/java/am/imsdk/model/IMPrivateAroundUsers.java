/*
 * A per-process singleton list of users tied to the current user's UID, together with an
 * IMMyselfAround state and a longitude/latitude pair. The constructor loads the saved list only
 * when that UID is nonzero, because the file name is built from it.
 */
package am.imsdk.model;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

public final class IMPrivateAroundUsers extends IMBaseUsersMgr 
{
	
	private static volatile IMPrivateAroundUsers sSingleton; 
	public IMPrivateAroundUsers()
	{
		addDirectory("IAUM");
		addDecryptedDirectory("IMAroundUsersMgr");
		addIgnoreField("mState");
		addIgnoreField("mUID");
		mUID = IMPrivateMyself.getInstance().getUID();
		if(mUID != 0)
		{
			readFromFile();
		}
	}
	
	
	public final ArrayList getLastPageUsers()
	{
		// Pages hold 28 entries. With 60 users the last page index is 59/28 = 2, giving entries 56
		// to 59. An empty list gives -1/28 = 0 under Java integer division and returns an empty
		// result.
		int lastPageIndex = (mCustomUserIDsList.size() - 1) / 28;
		ArrayList results = new ArrayList();
		for(int i=lastPageIndex*28; i<mCustomUserIDsList.size(); ++i)
		{
			results.add(mCustomUserIDsList.get(i));
		}
		
		return results;
	}
	
	public IMMyselfAround.State mState = IMMyselfAround.State.Normal;
	public double mLongitude;
	public double mLatitude;
	
	
	public static IMPrivateAroundUsers getInstance()
	{
		if(sSingleton == null)
		{
			synchronized(IMPrivateAroundUsers.class)
			{
				if(sSingleton == null)
				{
					sSingleton = new IMPrivateAroundUsers();
				}
			}
		}
		
		return sSingleton;
	}
	/**
	 * Builds a fresh instance, which reads the UID again from IMPrivateMyself and reloads that
	 * user's file.
	 */
	public static void resetInstance()
	{
		synchronized(IMPrivateAroundUsers.class)
		{
			sSingleton = new IMPrivateAroundUsers();
		}
	}
	
}
