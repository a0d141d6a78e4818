/*
 * Sends the receipt for one system message; SystemMsgPush builds it with the ID of the message it
 * just handled. systemmsgid is sent without any check, so an unset ID goes out as 0.
 */
package am.imsdk.c.b;

import am.imsdk.util.Logger;

import app.net.socket.Command;

import org.json.JSONObject;

/**
 * 确认已收到系统消息
 */
public final class SystemMsgReceivedCmd extends Command {
    public long systemMsgId;

    public SystemMsgReceivedCmd() {
        this.commandType = am.imsdk.command.CommandType.IM_CMD_IM_SYSTEM_MSG_RECEIVED.getValue();
    }

    @Override
    public final void buildParams() {
        this.params.put("systemmsgid", this.systemMsgId);
    }

    @Override
    public final void onRecvSuccess(final JSONObject jsonObject) {

    }

    /**
     * Errors are only logged, and the receipt is not retried here.
     */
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
