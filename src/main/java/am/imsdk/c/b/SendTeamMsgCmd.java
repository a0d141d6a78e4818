/*
 * Builds the request that sends a message to a team: the caller fills teamId, msgType, content and
 * notifyOnPush, and buildParams copies them into params under the keys the server expects. When
 * notifyOnPush is set, it also adds a push text naming the sender and the team's name, which it
 * looks up in IMTeamsMgr. Server errors are only logged, while success, no reply and send failure
 * do nothing here.
 */
package am.imsdk.c.b;

import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.util.Logger;

import app.net.socket.Command;

import imsdk.data.IMMyself;

import org.json.JSONObject;

/**
 * 发送群消息
 */
public final class SendTeamMsgCmd extends Command {
    public long             teamId;
    public IMTeamMsg.TeamMsgType msgType     = IMTeamMsg.TeamMsgType.Normal;
    public String           content     = "";
    public boolean          notifyOnPush;

    public SendTeamMsgCmd() {
        this.commandType = am.imsdk.command.CommandType.IM_CMD_IM_SEND_TEAM_MSG.getValue();
    }

    @Override
    public final void buildParams() {
        // A zero teamId logs and returns before anything is put into params, so the request
        // carries no target team.
        if (this.teamId == 0) {
            Logger.logError("mToTeamID == 0");
            return;
        }

        if (this.content == null) {
            this.content = "";
        }

        this.params.put("msgtype", this.msgType.getValue());
        this.params.put("toteamid", this.teamId);
        this.params.put("msgcontent", this.content);

        // 推送通知文字
        if (this.notifyOnPush) {
            IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(this.teamId);
            this.params.put("apnstext",
                    IMMyself.getCustomUserID() + " 在 " + teamInfo.mTeamName + " 群里发了一条消息");
        }

    }

    @Override
    public final void onRecvSuccess(final JSONObject jsonObject) {

    }

    @Override
    public final void onRecvError(final long errorCode, final JSONObject errorJsonObject) {
        Logger.logError("onRecvError errorCode=" + errorCode
                + " errorJsonObject=" + errorJsonObject);
    }

    @Override
    public final void onNoRecv() {

    }

    @Override
    public final void onSendFailed() {

    }
}
