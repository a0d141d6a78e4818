/*
 * Command that requests the local user's friends list or blacklist, sending the RelationType value
 * as "type". Its success handler ignores the reply, and errors are only logged.
 */
package am.imsdk.command.team;

import app.net.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.util.Logger;

import org.json.JSONObject;

/**
 * 获取自己的黑名单或好友列表
 */
public final class GetRelationListCmd extends Command
{

    /** 要请求的列表类型 **/
    public SetUserRelationCmd.RelationType relationType = SetUserRelationCmd.RelationType.Friends;

    public GetRelationListCmd()
    {
        this.commandType = CommandType.IM_CMD_TEAM_GET_MEMBER_FROM_WB.getValue();

    }

    @Override
    public final void buildParams()
    {
        // Friends has value 1 and BlackList value 2 in SetUserRelationCmd.RelationType, so either
        // one passes; any other value leaves params without "type".
        if (relationType.getValue() != 1 && relationType.getValue() != 2)
        {
            Logger.logError("mType.getValue() != 1 && mType.getValue() != 2 , mType.getValue()=" + relationType.getValue());
            return;
        }

        this.params.put("type", relationType.getValue());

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
