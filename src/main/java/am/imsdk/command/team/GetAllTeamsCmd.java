/*
 * Command that requests all teams for the user ID in uid. Its success handler ignores the reply,
 * error replies are only logged, and send failure and no-reply do nothing.
 */
package am.imsdk.command.team;

import app.net.socket.Command;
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
        this.commandType = CommandType.IM_CMD_TEAM_GET_ALL.getValue();
    }

    @Override
    public final void buildParams()
    {
        // A uid of 0 is treated as unset and returns before "uid" is put, so params stay empty.
        if (uid == 0L)
        {
            Logger.logError("mUID == 0");
            return;
        }

        this.params.put("uid", uid);
    }

    @Override
    public final void onRecvSuccess(JSONObject jsonObj)
    {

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
