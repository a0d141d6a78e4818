/*
 * Builds the request that sends a one-to-one message to the user toUid, in the same way as the
 * team variant: the caller-set fields become the msgtype, touid and msgcontent params. With
 * notifyOnPush set, the push text is chosen by message type and prefixed with the sender's custom
 * user ID from IMPrivateMyself.
 */
package am.imsdk.c.b;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.util.Logger;

import app.net.socket.Command;

import org.json.JSONObject;

/**
 * 发送单聊消息
 */
public final class SendUserMsgCmd extends Command {
    public long               toUid;
    public IMUserMsg.UserMsgType msgType     = IMUserMsg.UserMsgType.Normal;
    public String             content     = "";
    public boolean            notifyOnPush;

    public SendUserMsgCmd() {
        this.commandType = am.imsdk.command.CommandType.IM_CMD_IM_SEND_USER_MSG.getValue();
    }

    @Override
    public final void buildParams() {
        // A zero toUid logs and returns before anything is put into params.
        if (this.toUid == 0) {
            Logger.logError("mToUID == 0");
            return;
        }

        // A null content is replaced by an empty string, so msgcontent is always present once the
        // target check passes.
        if (this.content == null) {
            this.content = "";
        }

        this.params.put("msgtype", this.msgType.getValue());
        this.params.put("touid", this.toUid);
        this.params.put("msgcontent", this.content);

        // 推送通知文字，按消息类型区分
        if (this.notifyOnPush) {
            // Each listed type gets its own phrase after the sender ID. For example, a Photo
            // message from custom ID u1 carries u1 followed by the picture-message phrase.
            if (msgType == IMUserMsg.UserMsgType.Normal) {
                this.params.put("apnstext", IMPrivateMyself
                        .getInstance().getCustomUserID() + " 给您发送了一条消息");
            } else if (msgType == IMUserMsg.UserMsgType.IMSDKAgreeToFriendRequest) {
                this.params.put("apnstext", IMPrivateMyself
                        .getInstance().getCustomUserID() + " 同意加您为好友");
            } else if (msgType == IMUserMsg.UserMsgType.IMSDKRejectToFriendRequest) {
                this.params.put("apnstext", IMPrivateMyself
                        .getInstance().getCustomUserID() + " 拒绝加您为好友");
            } else if (msgType == IMUserMsg.UserMsgType.IMSDKFriendRequest) {
                this.params.put("apnstext", IMPrivateMyself
                        .getInstance().getCustomUserID() + " 请求加您为好友");
            } else if (msgType == IMUserMsg.UserMsgType.Photo) {
                this.params.put("apnstext", IMPrivateMyself
                        .getInstance().getCustomUserID() + " 发来一条图片消息");
            } else if (msgType == IMUserMsg.UserMsgType.Audio) {
                this.params.put("apnstext", IMPrivateMyself
                        .getInstance().getCustomUserID() + " 发来一条语音消息");
            } else {
                // Any other type logs and adds no apnstext, while the msgtype, touid and
                // msgcontent params already put above stay set.
                Logger.logError("mUserMsgType=" + msgType);
            }
        }
    }

    @Override
    public final void onRecvSuccess(final JSONObject jsonObject) {

    }
}
