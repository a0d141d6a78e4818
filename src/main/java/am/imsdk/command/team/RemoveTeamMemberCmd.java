/*
 * Command that asks the server to remove one user from a team. On success the local team record
 * drops that user and is saved. For Group teams a "GroupMemberRemoved:<teamID>" event carrying the
 * user's custom ID is then posted. Error replies are logged; send failure and no-reply do nothing.
 */
package am.imsdk.command.team;

import app.net.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import org.json.JSONObject;

/**
 * 从群组中删除成员
 */
public final class RemoveTeamMemberCmd extends Command
{

    /** 群ID **/
    public long mTeamID;
    /** 要删除的成员 **/
    public long mUID;

    public RemoveTeamMemberCmd()
    {
        this.commandType = CommandType.IM_CMD_TEAM_REMOVE_MEMBER.getValue();

    }

    @Override
    public final void buildParams()
    {
        // Zero in either ID is treated as unset, and the method returns before putting any param.
        if (mTeamID == 0L)
        {
            Logger.logError("mTeamID == 0");
            return;
        }

        if (mUID == 0L)
        {
            Logger.logError("mUID == 0");
            return;
        }

        this.params.put("teamid", mTeamID);
        this.params.put("uid", mUID);
    }

    @Override
    public final void onRecvSuccess(JSONObject jsonObj)
    {
        // 把成员的变化保存到本地
        IMTeamsMgr tMgr = IMTeamsMgr.getInstance();
        // Works from mTeamID and mUID as set before sending; the reply body is not read.
        IMPrivateTeamInfo info = tMgr.getTeamInfo(mTeamID);

        info.removeUser(mUID);
        info.saveFile();

        if (info.mTeamType == IMPrivateTeamInfo.TeamType.Group)
        {
            // 如果是群时才有群资料，广播通知
            IMUsersMgr uMgr = IMUsersMgr.getInstance();
            String customUserID = uMgr.getCustomUserIDByUID(mUID);

            // An empty custom ID skips only the event; the removal was already saved above.
            if (customUserID.length() == 0)
            {
                Logger.logError("customUserID.length() == 0");
                return;
            }

            EventBus.getInstance().post("GroupMemberRemoved:" + info.mTeamID, customUserID);
        }

    }

    @Override
    public final void onRecvError(long errorCode, JSONObject jsonObj)
    {
        Logger.logError("onRecvError errorCode=" + errorCode + " errorJsonObject=" + jsonObj);
    }

    @Override
    public final void onSendFailed()
    {

    }

    @Override
    public final void onNoRecv()
    {
    }

}
