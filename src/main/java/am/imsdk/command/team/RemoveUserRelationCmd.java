/*
 * Command that removes one user from the local user's friends list or blacklist, chosen by
 * relationType. The server gets the type value and the uid. On success the matching local list
 * drops the user and is saved only if the removal reports a change. Unlike SetUserRelationCmd, it
 * touches just the one list.
 */
package am.imsdk.command.team;

import app.net.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.util.Logger;

import org.json.JSONObject;

/**
 * 删除自己的好友或黑名单的某个成员
 */
public final class RemoveUserRelationCmd extends Command
{
    /** 要删除的类型 **/
    public SetUserRelationCmd.RelationType relationType = SetUserRelationCmd.RelationType.Friends;
    /** 要删除的成员 **/
    public long uid;

    public RemoveUserRelationCmd()
    {
        this.commandType = CommandType.IM_CMD_TEAM_DEL_MEMBER_FROM_WB.getValue();
    }

    @Override
    public final void buildParams()
    {
        // A zero uid is logged but does not return, so "type" and "uid" are still put.
        if (uid == 0L)
        {
            Logger.logError("mUID == 0");
        }

        this.params.put("type", relationType.getValue());
        this.params.put("uid", uid);
    }

    @Override
    public final void onRecvSuccess(JSONObject jsonObj)
    {
        // The switch uses relationType as set before sending; the reply body is not read.
        switch (relationType)
        {
            case Friends:
            {
                // 删除本地保存的我的好友列表中一个成员。
                IMPrivateFriendsMgr fMgr = IMPrivateFriendsMgr.getInstance();
                // The file is rewritten only when removeUser returns true.
                if (fMgr.removeUser(uid))
                {
                    fMgr.saveFile();
                } 
                   
            }
                break;
            case BlackList:
            {
                // 删除本地保存的我的黑名单列表中一个成员。
                IMPrivateBlacklistMgr blMgr = IMPrivateBlacklistMgr.getInstance();
                if (blMgr.removeUser(uid))
                {
                    blMgr.saveFile();
                } 
                
            }
                break;
            default:
                break;
        }

    }
}
