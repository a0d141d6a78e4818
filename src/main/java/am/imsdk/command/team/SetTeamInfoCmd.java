/*
 * Command that updates a team's name, its extended info, or both. Only non-null fields are sent,
 * and the extended info passes through Codec.encode first. On success the same non-null fields are
 * copied into the local team record before it is saved.
 */
package am.imsdk.command.team;

import app.net.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.Logger;

import org.json.JSONObject;

/**
 * 设置群资料
 */
public final class SetTeamInfoCmd extends Command
{

    /** 群ID **/
    public long mTeamID;
    /** 群名称 **/
    public String mTeamName = null;
    /** 群核心资料 **/
    private String mCoreInfo = null;
    /** 群扩展资料 **/
    public String mExInfo = null;

    public SetTeamInfoCmd()
    {
        this.commandType = CommandType.IM_CMD_TEAM_SET_INFO.getValue();

    }

    @Override
    public final void buildParams()
    {
        if (mTeamID == 0L)
        {
            Logger.logError("mTeamID == 0");
            return;
        }
        // Null means "leave unchanged". With both fields null there is nothing to send, so not
        // even "teamid" is put.
        if (mTeamName == null && mExInfo == null)
        {
            Logger.logError("mTeamName == null && mCoreInfo == null && mExInfo == null");
            return;
        }

        this.params.put("teamid", mTeamID);
        if (mTeamName != null)
        {
            this.params.put("teamname", mTeamName);
        }
        if (mExInfo != null)
        {
            // Only the value sent to the server is encoded; onRecvSuccess stores the plain mExInfo
            // string locally.
            this.params.put("exinfo", Codec.encode(mExInfo));
        }
    }

    @Override
    public final void onRecvSuccess(JSONObject jsonObj)
    {
        // 保存到本地
        IMTeamsMgr tMgr = IMTeamsMgr.getInstance();
        IMPrivateTeamInfo info = tMgr.getTeamInfo(mTeamID);
        // Uses the same null tests as buildParams, so setting only mTeamName changes only the
        // stored name.
        if (mTeamName != null)
        {
            info.mTeamName = mTeamName;
        }
        if (mExInfo != null)
        {
            info.mExInfo = mExInfo;
        }
        info.saveFile();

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
