/*
 * Command that creates a team with the chosen type and name, and the server reply supplies the new
 * team ID and its member limit. On success, and only for the user who sent it, the local team
 * record is filled in with the sender as founder, owner, admin and first member, then saved. The
 * new ID is also added to the local user's team list, which is saved too.
 */
package am.imsdk.command.team;

import app.net.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建群组
 */
public final class CreateTeamCmd extends Command
{

    /** 群的类型 **/
    public IMPrivateTeamInfo.TeamType mTeamType = IMPrivateTeamInfo.TeamType.Default;
    /** 群名称 **/
    public String mTeamName = "";

    public CreateTeamCmd()
    {
        this.commandType = CommandType.IM_CMD_TEAM_CREATE.getValue();
    }

    @Override
    public final void buildParams()
    {
        this.params.put("teamtype", mTeamType.getValue());
        this.params.put("teamname", mTeamName);
    }

    @Override
    public final void onRecvSuccess(JSONObject jsonObj) throws JSONException
    {
        // 如果发送此命令的用户不是自己，则跳过后面的处理
        IMPrivateMyself mySelf = IMPrivateMyself.getInstance();
        // Nothing is stored locally unless this command's getSenderUID() equals the local user's UID.
        if (mySelf.getUID() != this.getSenderUID())
        {
            return;
        }

        // getLong throws JSONException if "teamid" is missing, and onRecvSuccess passes that on to
        // its caller.
        long teamID = jsonObj.getLong("teamid");
        if (teamID == 0L)
        {
            Logger.logError("teamID == 0");
            return;
        }
        long maxCount = jsonObj.getLong("maxcount");

        IMTeamsMgr tMgr = IMTeamsMgr.getInstance();
        // The record is filled from this command's own mTeamType and mTeamName, not from the
        // reply.
        IMPrivateTeamInfo info = tMgr.getTeamInfo(teamID);

        info.mTeamType = mTeamType;
        info.mTeamName = mTeamName;
        info.mFounderUID = this.getSenderUID();
        info.mOwnerUID = this.getSenderUID();
        info.mMaxCount = maxCount;
        info.addAdmin(this.getSenderUID());
        info.addUser(this.getSenderUID());
        info.saveFile();

        // 自己建群后把群ID加到自己的群ID列表中
        mySelf.addTeamID(teamID);
        mySelf.saveFile();
    }

}
