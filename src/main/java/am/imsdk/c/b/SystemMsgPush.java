/*
 * Handles a system message pushed by the server. The message is ignored unless the user is logged
 * in and it is addressed to the current UID. Otherwise its text is posted on EventBus under
 * IMReceiveSystemText, and a SystemMsgReceivedCmd carrying the message ID is sent back as the
 * receipt.
 */
package am.imsdk.c.b;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.im.IMPrivateSystemMsg;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import app.net.socket.CommandPush;

import imsdk.data.IMMyself;

import org.json.JSONObject;

/**
 * 处理服务器推送的系统消息，并回执已收到
 */
public final class SystemMsgPush extends CommandPush {

    public SystemMsgPush() {
        this.commandType = am.imsdk.command.CommandType.IM_PUSH_CMD_IM_SYSTEM_MSG.getValue();
    }

    @Override
    public final void onRecvSuccess(final JSONObject jsonObject) {
        if (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined) {
            return;
        }

        IMPrivateSystemMsg privateSystemMsg = new IMPrivateSystemMsg(jsonObject);
        if (privateSystemMsg.mToUID != IMPrivateMyself.getInstance().getUID()) {
            Logger.logError("privateSystemMsg.mToUID != IMPrivateMyself.getInstance().getUID(),"
                    + "privateSystemMsg.mToUID=" + privateSystemMsg.mToUID
                    + " IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());
            return;
        }

        // Messages dropped by the two checks above never reach this point, so they get neither the
        // event nor a receipt.
        EventBus.getInstance().post("IMReceiveSystemText", privateSystemMsg.mSystemMessage);

        SystemMsgReceivedCmd systemMsgReceivedCmd = new SystemMsgReceivedCmd();
        systemMsgReceivedCmd.systemMsgId = privateSystemMsg.mMsgID;
        systemMsgReceivedCmd.send();
    }
}
