/*
 * Looks up an IMGroupInfo by its hex group ID through IMTeamsMgr and keeps the reason for the last
 * failed lookup in a static field.
 */
package imsdk.data.group;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.Logger;

/**
 * IMSDK组类接口封装.
 *
 */
public final class IMSDKGroup
{
	/**
	 * Written only on failure, so after a successful lookup it still holds the previous error.
	 */
	private static String sLastError = "";
    /**
     * 获取一个群组
     *
     * @param groupID 群组ID
     * @return 返回IMGroupInfo, 如果为null，请看{@link IMSDKGroup#getLastError()}
     */
    public static IMGroupInfo getGroupInfo(String groupID)
    {
    	if (!IMParamJudge.isGroupIDLegal(groupID))
    	{
    		sLastError = IMParamJudge.getLastError();
    		return null;
    	}

    	// A hex string that decodes to zero is treated as invalid even when the format check
    	// passed.
    	long teamID = Codec.hexToLong(groupID);
    	if (teamID == 0)
    	{
    		sLastError = "IMSDK Error";
    		Logger.logError("teamID == 0");
    		return null;
    	}
    	
    	IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
    	if (groupInfo == null)
    	{
    		sLastError = "IMSDK Error";
    	}
    	
        return groupInfo;
    }
    
    /**
     * 获取最后一条错误描述.
     * @return 错误描述
     */
    public static String getLastError()
    {
    	return sLastError;
    }
}
