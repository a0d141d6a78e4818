/*
 * Command that adds a user to the local user's friends list or blacklist and keeps the two lists
 * apart. On success the user is added to the chosen list and removed from the other one. Each list
 * is saved only when its add or remove reports a change. The RelationType enum here also supplies
 * the numeric "type" values used by GetRelationListCmd and RemoveUserRelationCmd.
 */
package am.imsdk.command.team;

import app.net.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.util.Logger;

import org.json.JSONObject;

/**
 * 设置自己的黑名单或好友
 */
public final class SetUserRelationCmd extends Command
{

    /** 要添加的类型 **/
    public enum RelationType
    {
        /**好友**/
        Friends(1),
        /**黑名单**/
        BlackList(2);

        private final int value;

        RelationType(int value)
        {
            // The server receives these numbers as "type": 1 for Friends and 2 for BlackList.
            this.value = value;
        }

        public final int getValue()
        {
            return this.value;
        }
    }

    /** 要添加的类型 **/
    public RelationType mType = RelationType.Friends;
    /** 要添加的成员 **/
    public long mUID;

    public SetUserRelationCmd()
    {
        this.commandType = CommandType.IM_CMD_TEAM_ADD_MEMBER_2_WB.getValue();

    }

    @Override
    public final void buildParams()
    {
        if (mUID == 0L)
        {
            Logger.logError("mUID == 0");
            return;
        }
        // Adding oneself is refused before sending; like a zero mUID, this leaves params empty.
        if (mUID == IMPrivateMyself.getInstance().getUID())
        {
            Logger.logError("mUID == IMPrivateMyself.getInstance().getUID() , mUID=" + mUID);
            return;
        }

        this.params.put("uid", mUID);
        this.params.put("type", mType.getValue());

    }

    @Override
    public final void onRecvSuccess(JSONObject jsonObj)
    {
        switch (mType)
        {
            case Friends:
            {
                // 把该用户加入本地好友列表
                IMPrivateFriendsMgr friendsMgr = IMPrivateFriendsMgr.getInstance();
                // If addUser returns false, the blacklist removal below still runs.
                if (friendsMgr.addUser(mUID))
                {
                    friendsMgr.saveFile();
                }

                // 如果当前要成为好友的用户在黑名单里，则从黑名单中删除
                IMPrivateBlacklistMgr blacklistMgr = IMPrivateBlacklistMgr.getInstance();
                // For example, befriending a blacklisted user adds them to friends, removes them
                // from the blacklist, and saves both files.
                if (blacklistMgr.removeUser(mUID))
                {
                    blacklistMgr.saveFile();
                }

            }
                break;
            case BlackList:
            {
                // 把该用户加入本地黑名单
                IMPrivateBlacklistMgr blacklistMgr = IMPrivateBlacklistMgr.getInstance();
                if (blacklistMgr.addUser(mUID))
                {
                    blacklistMgr.saveFile();
                } 
                
                // 如果当前要加入黑名单的用户在好友列表里，则从好友列表中删除
                IMPrivateFriendsMgr friendsMgr = IMPrivateFriendsMgr.getInstance();
                // This mirrors the Friends case: blacklisting also removes the user from friends,
                // and that file is saved only if removeUser reports a change.
                if (friendsMgr.removeUser(mUID))
                {
                    friendsMgr.saveFile();
                }
                
            }
                break;
            default:
                break;
        }
        

    }

}
