/*
 * Fetches a user's exinfo property by custom user id in two steps. Step 1 resolves the name to a
 * uid; step 2 reads that uid from the user cache and sends the info request.
 */
package am.imsdk.action;

import am.imsdk.command.user.GetUserInfo;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.userinfo.IMUsersMgr;

import app.net.socket.Command;

import org.json.JSONObject;

public final class FetchExInfoAction extends BaseAction {
    public String userName;
    private long userId;

    public FetchExInfoAction() {
        this.stepCount = 2;
    }

    @Override
    public final void validateParams() {
        if (!IMParamJudge.isCustomUserIDLegal(this.userName)) {
            failWithIMSDKError();
            return;
        }
    }

    @Override
    public final void runStep(int step) {
        switch (step) {
            case 1:
                // Advances at once when either cache already knows the name, otherwise after a
                // GetUid reply.
                resolveUsername(this.userName);
                break;
            case 2:
                // Only the user cache is read here, so a name known only to the customer-service
                // cache fails as an SDK error.
                this.userId = IMUsersMgr.getInstance().getUIDByCustomUserID(this.userName);
                if (this.userId == 0L) {
                    failWithIMSDKError();
                    return;
                }
                GetUserInfo getUserInfoCmd = new GetUserInfo();
                getUserInfoCmd.addUid(this.userId);
                getUserInfoCmd.addProperty("exinfo");
                getUserInfoCmd.commonFailedListener = new Command.OnCommonFailedListener() {
                    @Override
                    public final void onCommonFailed(Command.FailureType failType, long errorCode, JSONObject errorJsonObj) {
                        onNetworkError(failType);
                    }
                };
                getUserInfoCmd.recvEndListener = new Command.OnRecvEndListener() {
                    @Override
                    public final void onRecvEnd(JSONObject recvJson) {
                        // Step 2 equals stepCount, so the reply finishes the action directly.
                        done();
                    }
                };
                getUserInfoCmd.send();
        }
    }
}
