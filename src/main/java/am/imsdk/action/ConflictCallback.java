/*
 * Handles failures of the setup login the same way as the other login callbacks, and also turns
 * received code 14 into "Login Conflict". LoginAction.onFailed treats exactly these two strings as
 * final for resumed sessions.
 */
package am.imsdk.action;

import app.net.socket.Command;
import am.imsdk.command.CommandFactory;

import org.json.JSONObject;

final class ConflictCallback implements Command.OnCommonFailedListener {
    private LoginAction owner;

    ConflictCallback(LoginAction loginAction) {
        owner = loginAction;
    }

    @Override
    public void onCommonFailed(Command.FailureType failureType, long errorCode, JSONObject rawResult) {
        if (LoginAction.getInstance() != owner
                || owner.isOver())
        {
            return;
        }
        if (failureType == Command.FailureType.RecvError) {
            if (100 == errorCode) {
                owner.fail("Wrong Password");
                return;
            }
            // The message has to match exactly, because onFailed compares strings to choose
            // between giving up and only reconnecting.
            if (14 == errorCode) {
                owner.fail("Login Conflict");
                return;
            }
            owner.fail(rawResult != null ? rawResult.toString() : "Error code:" + errorCode);
            return;
        }
        CommandFactory.getInstance().reconnect();
    }
}
