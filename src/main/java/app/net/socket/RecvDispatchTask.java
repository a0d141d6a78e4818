/*
 * Delivers one reply, parsed off the read thread, to its command on the main thread. The reply is
 * dropped when it has no command or when the command's sender UID no longer matches the client's
 * user ID. Otherwise a positive error code goes to the common failure listener or to onRecvError,
 * and a zero code goes to onRecvSuccess followed by the optional recvEndListener.
 */
package app.net.socket;

import org.json.JSONException;
import org.json.JSONObject;

import am.imsdk.util.Logger;

final class RecvDispatchTask implements Runnable {
    private final SocketClient.RecvResult result;
    private SocketClient owner;

    RecvDispatchTask(SocketClient owner, SocketClient.RecvResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        if (result.command == null) {
            Logger.logError("perform.mCmdObj == null");
            return;
        }

        Logger.logIf(false, "OnRecv: " + result.command.getClass().getSimpleName());

        // If the user changed between sending and receiving, the reply is dropped without any
        // callback.
        if (result.command.getSenderUID() != owner.mUID) {
            Logger.logError("perform.mCmdObj.getSenderUID() != mUID");
            return;
        }

        // 克隆收到的json对象
        JSONObject json = null;
        // An empty body leaves json null, so callbacks may receive null; malformed JSON drops the
        // reply.
        if (result.json != null && result.json.length() > 0) {
            try {
                json = new JSONObject(result.json);
            } catch (JSONException e) {
                e.printStackTrace();

                Logger.logError("perform.mJson can't change JSONObject, perform.mJson=" + result.json);
                return;
            }
        }

        try {
            // errorCode is the unsigned 32-bit header field, so any nonzero value counts as a
            // failure.
            if (result.errorCode > 0) {
                Logger.logIf(false, "DTSocket RecvError:" + result.errorCode + " " + result.command.getClass().getSimpleName());

                if (result.command.commonFailedListener != null) {
                    result.command.commonFailedListener.
                            onCommonFailed(Command.FailureType.RecvError,
                                    result.errorCode, json);

                    return;
                }

                result.command.onRecvError(result.errorCode, json);
                return;
            }

            result.command.onRecvSuccess(json);                   //调用各个接口的 onRecvSuccess 方法

            if (result.command.recvEndListener == null)
                return;

            result.command.recvEndListener.onRecvEnd(json);  //调用 recvEnd 方法
        } catch (JSONException e) {
            e.printStackTrace();

            Logger.logError("perform.mCmdObj.mOnCommonFailedListener.onCommonFailed error!");
        }
    }
}
