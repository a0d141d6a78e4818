/*
 * Acknowledges one received one-to-one message by sending its message ID together with the
 * sender's UID. The caller fills mMsgID and mFromUID before sending, and server errors are only
 * logged.
 */
package am.imsdk.c.b;

import am.imsdk.util.Logger;

import app.net.socket.Command;

import org.json.JSONObject;

/**
 * 确认已收到单聊消息
 */
public final class UserMsgReceivedCmd extends Command {
    public long mMsgID;
    public long mFromUID;

    public UserMsgReceivedCmd() {
        this.commandType = am.imsdk.command.CommandType.IM_CMD_IM_USER_MSG_RECEIVED.getValue();
    }

    @Override
    public final void buildParams() {
        // Both IDs must be non-zero. The checks run in order, so with mMsgID 0 only that error is
        // logged and params stays empty, even if mFromUID is also 0.
        if (this.mMsgID == 0) {
            Logger.logError("mMsgID == 0");
            return;
        }

        if (this.mFromUID == 0) {
            Logger.logError("mFromUID == 0");
            return;
        }

        this.params.put("msgid", this.mMsgID);
        this.params.put("uid", this.mFromUID);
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
