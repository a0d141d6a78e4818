/*
 * Command that asks the server to delete a team by ID. On success it only drops that ID from the
 * local user's team list and saves the list; the stored team record is not touched.
 */
package am.imsdk.command.team;

import app.net.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.util.Logger;

import org.json.JSONObject;

/**
 * 删除群组
 */
public final class DeleteTeamCmd extends Command
{
    /** 群ID **/
    public long mTeamID;

    public DeleteTeamCmd()
    {
        this.commandType = CommandType.IM_CMD_TEAM_DELETE.getValue();
    }

    @Override
    public final void buildParams()
    {
        if (mTeamID == 0L)
        {
            Logger.logError("mTeamID == 0");
            return;
        }

        this.params.put("teamid", mTeamID);
    }

    @Override
    public final void onRecvSuccess(JSONObject jsonObj)
    {
        // 从本地自己群ID的列表中删除掉
        IMPrivateMyself mySelf = IMPrivateMyself.getInstance();
        // Uses mTeamID as set before sending; the reply body is not read.
        mySelf.removeTeamID(mTeamID);
        mySelf.saveFile();

    }

}
