/*
 * Acknowledges one received team message by sending its message ID and team ID; the caller sets
 * mMsgID and mTeamID before sending.
 */
package am.imsdk.c.b;

import am.imsdk.util.Logger;

import app.net.socket.Command;

import org.json.JSONObject;

/**
 * 确认已收到群消息
 */
public final class TeamMsgReceivedCmd extends Command {

    public long mMsgID;
    public long mTeamID;

    public TeamMsgReceivedCmd() {
        this.commandType = am.imsdk.command.CommandType.IM_CMD_IM_TEAM_MSG_RECEIVED.getValue();

    }

    @Override
    public final void buildParams() {
        // If either ID is 0, the method logs and returns, so params gets neither key.
        if (this.mMsgID == 0) {
            Logger.logError("mMsgID == 0");
            return;
        }

        if (this.mTeamID == 0) {
            Logger.logError("mTeamID == 0");
            return;
        }

        this.params.put("msgid", this.mMsgID);
        this.params.put("teamid", this.mTeamID);
    }

    @Override
    public final void onRecvSuccess(final JSONObject jsonObject) {

    }
}
