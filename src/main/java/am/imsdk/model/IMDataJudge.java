/*
 * Checks that a team ID names a group the current user belongs to, stopping at the first broken
 * rule and recording a short reason in sLastError. The team must be of Group type and have stored
 * group info. Its owner and every member must pass IMParamJudge's custom ID rules, and it needs at
 * least one member. It must also appear in both IMPrivateMyself's team ID list and its group ID
 * list.
 */
package am.imsdk.model;

import am.imsdk.util.Logger;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;

import imsdk.data.group.IMGroupInfo;

public final class IMDataJudge 
{
	
	private static String sLastError;
	private static String getLastError()
	{
		return sLastError;
	}
	private static void setLastError(String errorInfo)
	{
		sLastError = errorInfo;
	}
	
	
	
	public static boolean isValidGroup(final long teamID)
	{
		if(teamID == 0)
		{
			sLastError = "teamID不能为0";
			return false;
		}
		
		
		IMPrivateTeamInfo privateTeamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
		if(privateTeamInfo.mTeamType != IMPrivateTeamInfo.TeamType.Group)
		{
			sLastError = "不是Group类型";
			return false;
		}
		
		
		IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
		if(groupInfo == null)
		{
			sLastError = "IMSDK Error";
			Logger.logError("groupInfo == null");
			return false;
		}
		
		
		String ownerCustomUserID = groupInfo.getOwnerCustomUserID();
		if(IMParamJudge.isCustomUserIDLegal(ownerCustomUserID) == false)
		{
			sLastError = "ownerCustomUserID不合法";
			return false;
		}
		
		if(groupInfo.getMemberList().size() == 0)
		{
			sLastError = "成员列表为空";
			return false;
		}
		
		for(String memberCustomUserID : groupInfo.getMemberList())
		{
			if(IMParamJudge.isCustomUserIDLegal(memberCustomUserID) == false)
			{
				sLastError = "成员CustomUserID不合法";
				return false;
			}
		}
		
		
		if(IMPrivateMyself.getInstance().getTeamIDs().contains(teamID) == false)
		{
			sLastError = "不是我的群";
			return false;
		}
		
		
		// The group ID is the team ID in lower-case hex, so 6699 gives "1a2b"; when it fails,
		// IMParamJudge's reason is copied over.
		String groupID = Long.toHexString(teamID);
		boolean result = IMParamJudge.isGroupIDLegal(groupID);
		if(result == false)
		{
			sLastError = IMParamJudge.getLastError();
			return false;
		}
		
		
		if(IMPrivateMyself.getInstance().getGroupIDsList().contains(teamID) == false)
		{
			sLastError = "IMSDK Error";
			Logger.logError("!IMPrivateMyself.getInstance().getGroupIDList().contains(teamID), teamID=" + teamID);
			return false;
		}
		
		
		return true;
	}
}
