/*
 * Command that requests the member list of one team, sending the team ID and a uid. It builds no
 * params while mTeamID or the local user's UID is zero. Its reply, error, send-failure and
 * no-reply handlers all do nothing.
 */
package am.imsdk.command.team;

import app.net.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.util.Logger;

import org.json.JSONObject;

/**
 * 获取群成员列表
 */
public final class GetTeamMembersCmd extends Command
{
    /** 群ID **/
    public long mTeamID;

    public GetTeamMembersCmd()
    {
        this.commandType = CommandType.IM_CMD_TEAM_GET_MEMBERS.getValue();
    }

    @Override
    public final void buildParams()
    {
        if (mTeamID == 0L)
        {
            Logger.logError("mTeamID == 0");
            return;
        }
        // A zero local UID also stops here, after the team ID check, so neither param is put.
        if (IMPrivateMyself.getInstance().getUID() == 0L)
        {
            Logger.logError("IMPrivateMyself.getInstance().getUID() == 0");
            return;
        }

        this.params.put("teamid", mTeamID);
        // uid comes from this command's getSenderUID(), not from the IMPrivateMyself value checked
        // above.
        this.params.put("uid", this.getSenderUID());
    }

    @Override
    public final void onRecvSuccess(JSONObject jsonObj)
    {

    }

    @Override
    public final void onRecvError(long errorCode, JSONObject jsonObj)
    {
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
