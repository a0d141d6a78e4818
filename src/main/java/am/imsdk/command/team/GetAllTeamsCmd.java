package am.imsdk.command.team;

import am.core.net.socket.command.Command;
import am.imsdk.command.CommandType;
import am.imsdk.util.Logger;

import org.json.JSONObject;

/**
 * 获取所有群组
 */
public final class GetAllTeamsCmd extends Command
{
    /** 用户ID **/
    public long uid;

    public GetAllTeamsCmd()
    {
        this.mCmdId = CommandType.IM_CMD_TEAM_GET_ALL.getValue();
    }

    @Override
    public final void buildParams()
    {
        // uid is the user whose teams are requested. Zero stops before "uid" is added.
        if (uid == 0L)
        {
            Logger.e("mUID == 0");
            return;
        }

        this.mParams.put("uid", uid);
    }

    @Override
    public final void onRecvSuccess(JSONObject jsonObj)
    {

    }

    @Override
    public final void onRecvError(long errorCode, JSONObject jsonObj)
    {
        // Errors are only logged. Cancel and timeout do nothing.
        Logger.e("onRecvError errorCode=" + errorCode + " errorJsonObject=" + jsonObj);
    }

    @Override
    public final void onCancel()
    {
    }

    @Override
    public final void onTimeout()
    {
    }
}
