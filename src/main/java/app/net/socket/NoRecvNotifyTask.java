/*
 * Runs on the main thread for a command that was sent but had no reply when the connection closed.
 * It reports a NoRecv failure, with code 0 and an empty JSON object, to the command's common
 * listener if it has one; otherwise it calls notifyNoRecv.
 */
package app.net.socket;

import org.json.JSONException;
import org.json.JSONObject;

import am.imsdk.util.Logger;

final class NoRecvNotifyTask implements Runnable {
    private final Command command;
    private SocketClient owner;

    NoRecvNotifyTask(SocketClient owner, Command command) {
        this.owner = owner;
        this.command = command;
    }

    @Override
    public void run() {
        if (command.commonFailedListener != null) {
            try {
                command.commonFailedListener.onCommonFailed(Command.FailureType.NoRecv, 0, new JSONObject());
                return;
            } catch (JSONException e) {
                e.printStackTrace();

                Logger.logError("cmd.mOnCommonFailedListener.onCommonFailed error!");
                return;
            }
        }
        command.notifyNoRecv();
    }
}
