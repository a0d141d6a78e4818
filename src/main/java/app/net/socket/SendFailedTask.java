/*
 * Posted to the main thread when SendIMSDK rejects a command. It reports SendFailed through the
 * command's common listener or notifySendFailed, then schedules a reconnect if a send thread is
 * still registered and not stopped.
 */
package app.net.socket;

import org.json.JSONException;
import org.json.JSONObject;

import am.base.lib.app.env.AppEnv;
import am.imsdk.util.Logger;

final class SendFailedTask implements Runnable {
    private final Command command;
    final SocketClient owner;

    SendFailedTask(SocketClient owner, Command command) {
        this.owner = owner;
        this.command = command;
    }

    @Override
    public void run() {
        // A command from a previous user returns here, skipping both the notice and the reconnect.
        if (command.getSenderUID() != owner.mUID)
            return;

        if (command.commonFailedListener != null) {
            try {
                command.commonFailedListener.onCommonFailed(Command.FailureType.SendFailed, 0, new JSONObject());
            } catch (JSONException e) {
                e.printStackTrace();

                // A JSONException from the listener also returns before the reconnect.
                Logger.logError("finalCmd.mOnCommonFailedListener.onCommonFailed error!");
                return;
            }
        } else
            command.notifySendFailed();

        synchronized (owner.mLock) {
            if (owner.mSendThread == null || owner.mSendThread.isStopped())
                return;

            AppEnv.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    owner.reconnect();
                }
            });
        }
    }
}
