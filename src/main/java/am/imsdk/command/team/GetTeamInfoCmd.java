/*
 * Command that fetches stored details for up to four teams at once. Callers queue IDs with
 * addTeamId, and buildParams sends them as a JSON array. On success each team object in the reply
 * is parsed into the matching local record, saved, and announced with a "TeamUpdated:<id>" event.
 */
package am.imsdk.command.team;

import java.util.ArrayList;

import app.net.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取群资料
 */
public final class GetTeamInfoCmd extends Command
{
    /**
     * Raw list of boxed Long team IDs in insertion order; addTeamId keeps it free of duplicates.
     */
    private ArrayList mAryTeamIDs = new ArrayList();

    public GetTeamInfoCmd()
    {
        this.commandType = CommandType.IM_CMD_TEAM_GET_INFO.getValue();

    }

    /** 要获取的群资料ID **/
    public final void addTeamId(long teamID)
    {
        // The long is boxed to Long and contains compares by value, so adding 7 twice keeps a
        // single 7.
        if (mAryTeamIDs.contains(teamID) == false)
        {
            mAryTeamIDs.add(teamID);
        }
    }

    @Override
    public final void buildParams()
    {
        // An empty list or one with more than four IDs sends nothing. For example, five queued IDs
        // log an error and leave "teamidlist" unset.
        if (mAryTeamIDs.size() == 0)
        {
            Logger.logError("mAryTeamIDs.size() == 0");
            return;
        }
        if (mAryTeamIDs.size() > 4)
        { // teamidlist 最多四个
            Logger.logError("mAryTeamIDs.size() > 4");
            return;
        }

        // The array is built from the list's Long values, so IDs 101 and 102 become [101,102].
        JSONArray teamIdList = new JSONArray(mAryTeamIDs);
        this.params.put("teamidlist", teamIdList);
    }

    @Override
    public final void onRecvSuccess(JSONObject jsonObj) throws JSONException
    {
        // 把群资料保存到本地
        // Each returned team is parsed into its stored info, then "TeamUpdated:<id>" is posted.
        JSONArray teamInfoList = jsonObj.getJSONArray("teaminfolist");
        for (int i = 0; i < teamInfoList.length(); i++)
        {
            JSONObject teamInfoJson = teamInfoList.getJSONObject(i);
            IMPrivateTeamInfo info = IMTeamsMgr.getInstance().getTeamInfo(teamInfoJson.getLong("teamid"));
            info.parseFromJson(teamInfoJson);
            info.saveFile();
            EventBus.getInstance().post("TeamUpdated:" + info.mTeamID);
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
