/*
 * Changes the logged-in user's password in one step. Validation rejects empty, identical or
 * over-32-character passwords, then a single ModifyPassword request decides the outcome.
 */
package am.imsdk.action;

import am.imsdk.command.user.ModifyPassword;
import am.imsdk.model.IMPrivateMyself;

import app.net.socket.Command;

import org.json.JSONObject;

public final class ChangePasswordAction extends BaseAction {
    public String newPassword;
    public String oldPassword;

    public ChangePasswordAction() {
        this.stepCount = 1;
        this.timeoutSeconds = 10L;
    }

    @Override
    public final void validateParams() {
        // Checks run in order and the first that fails supplies the message. Blank means empty
        // after trim, but equality and length use the untrimmed strings, so "ab " and "ab" count
        // as different.
        if ((this.newPassword == null) || (this.newPassword.trim().length() == 0)) {
            fail("newPassword is null");
        } else if ((this.oldPassword == null) || (this.oldPassword.trim().length() == 0)) {
            fail("oldPassword is null");
        } else if (this.newPassword.equals(this.oldPassword)) {
            fail("password cannot be equal");
        } else if ((this.newPassword.length() > 32) || (this.oldPassword.length() > 32)) {
            fail("password length is too long");
        } else if (this.timeoutSeconds <= 0L) {
            this.timeoutSeconds = 10L;
        }
    }

    @Override
    public final void runStep(int step) {
        switch (step) {
            case 1:
                // If the user changed since start(), the action fails instead of sending.
                if (IMPrivateMyself.getInstance().getUID() != getUid()) {
                    fail("uid is not my own");
                    return;
                }
                ModifyPassword modifyPasswordCmd = new ModifyPassword();
                modifyPasswordCmd.oldPassword = this.oldPassword;
                modifyPasswordCmd.newPassword = this.newPassword;
                modifyPasswordCmd.commonFailedListener = new Command.OnCommonFailedListener() {
                    @Override
                    public final void onCommonFailed(Command.FailureType failType, long errorCode, JSONObject errorJsonObj) {
                        // Error code 100 maps to a wrong old password; every other failure,
                        // network ones included, is reported as "IMSDK Error".
                        if (errorCode == 100L) {
                            fail("old password incorrect");
                        } else {
                            failWithIMSDKError();
                        }
                    }
                };
                modifyPasswordCmd.recvEndListener = new Command.OnRecvEndListener() {
                    @Override
                    public final void onRecvEnd(JSONObject recvJson) {
                        // With stepCount 1 the reply finishes the action directly rather than
                        // through nextStep().
                        done();
                    }
                };
                modifyPasswordCmd.send();
        }
    }
}
