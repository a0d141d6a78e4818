/*
 * Tells whether a custom user ID is among the current user's friends or blacklisted users by
 * asking the singleton friend and blacklist managers. Nothing is cached here, so each call
 * reflects the managers' current lists.
 */
package imsdk.data.relations;

import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;

/**
 * 当前用户的好友和黑名单关系
 */
public final class IMMyselfRelations
{
    /**
     * 是否是我的好友
     *
     * @param customUserID 用户的客户端自定义ID
     */
    public static boolean isMyFriend(String customUserID)
    {
        return IMPrivateFriendsMgr.getInstance().containsCustomUserID(customUserID);
    }

    /**
     * 是否在我的黑名单中
     *
     * @param customUserID 用户的客户端自定义ID
     */
    public static boolean isMyBlacklistUser(String customUserID)
    {
        return IMPrivateBlacklistMgr.getInstance().containsCustomUserID(customUserID);
    }
}
