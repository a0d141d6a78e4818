/*
 * Sends a parameterless heartbeat and counts consecutive failures in a counter shared by every
 * Hello instance. A reply resets the counter, and a send failure or missing reply increments it.
 * Once the counter passes three, a reconnect through CommandFactory is scheduled.
 */
package am.imsdk.command.user;

import am.imsdk.command.CommandFactory;
import am.imsdk.command.CommandType;
import am.imsdk.util.Logger;

import app.net.socket.Command;
import am.base.lib.app.env.AppEnv;

import org.json.JSONObject;

public final class Hello extends Command {
	/**
	 * Static, so the count carries across heartbeats. Failures one to three do nothing; the
	 * fourth, and each later one before a success, posts another reconnect.
	 */
	private static int failCount;

	public Hello() {
		commandType = CommandType.IM_CMD_USER_HELLO.getValue();
	}

	@Override
	public final void buildParams() {
	}

	@Override
	public final void onRecvSuccess(JSONObject result) {
		Hello.failCount = 0;
	}

	@Override
	public final void onRecvError(long errorCode, JSONObject errorJsonObject) {
		Logger.logError("onRecvError errorCode=" + errorCode + " errorJsonObject="
				+ errorJsonObject);


	}

	@Override
	public final void onSendFailed() {
		Hello.failCount += 1;

        reconnectIfNeeded();
	}

	@Override
	public final void onNoRecv() {
		Hello.failCount += 1;
        reconnectIfNeeded();
	}

    // reconnect on the main thread after more than three failed heartbeats
    private void reconnectIfNeeded() {
        if (Hello.failCount > 3)
        {
            AppEnv.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    CommandFactory.getInstance().reconnect();
                }
            });
        }
    }
}
