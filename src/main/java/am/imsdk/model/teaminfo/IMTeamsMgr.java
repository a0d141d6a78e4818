/*
 * Process-wide cache that hands out one IMPrivateTeamInfo and one IMGroupInfo per team ID,
 * creating each on first request. Both maps are plain HashMaps keyed by boxed Long IDs, with no
 * locking around them.
 */
package am.imsdk.model.teaminfo;

import am.imsdk.util.Logger;

import imsdk.data.group.IMGroupInfo;

import java.util.HashMap;

public final class IMTeamsMgr
{
    private HashMap mMapTeamInfos = new HashMap();
    private HashMap mMapGroupInfos = new HashMap();
    private long mCreatingGroupInfoTeamID = 0;
    
    private static volatile IMTeamsMgr sSingleton = null;
    private IMTeamsMgr()
    {
    	
    }
    
    /**
     * On a miss, the ID is set before readFromFile runs, and the object is cached whatever the
     * read did.
     */
    public final IMPrivateTeamInfo getTeamInfo(long teamID)
    {
    	IMPrivateTeamInfo teamInfo = (IMPrivateTeamInfo)mMapTeamInfos.get(teamID);
    	if (teamInfo != null)
    		return teamInfo;
    	
    	teamInfo = new IMPrivateTeamInfo();
    	teamInfo.mTeamID = teamID;
    	teamInfo.readFromFile();
    	mMapTeamInfos.put(teamID, teamInfo);
    	return teamInfo;
    }
    
    public final IMGroupInfo getGroupInfo(long teamID)
    {
    	if (teamID == 0)
		{
			Logger.logError("teamID == 0");
			return null;
		}
		
		// 先从缓存哈希表中读取群组信息，如果有的话直接返回。
		IMGroupInfo groupInfo = (IMGroupInfo)mMapGroupInfos.get(teamID);
		if (groupInfo != null)
			return groupInfo;
		
		// 如果缓存哈希表中还没有该群组，那么需要构造该IMGroupInfo类。
		mCreatingGroupInfoTeamID = teamID;
		// getCreatingGroupInfoTeamID returns this team ID only while this constructor runs and 0
		// again right after.
		groupInfo = new IMGroupInfo();
		mCreatingGroupInfoTeamID = 0;
		
		// 添加新组数据进哈希表
		mMapGroupInfos.put(teamID, groupInfo);
		return groupInfo;
    }
    
    public final long getCreatingGroupInfoTeamID()
    {
    	return mCreatingGroupInfoTeamID;
    }
    
    public static IMTeamsMgr getInstance()
    {
		if (sSingleton == null)
		{
			synchronized (IMTeamsMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMTeamsMgr();
				}
			}
		}
		
		return sSingleton;
	}
}
