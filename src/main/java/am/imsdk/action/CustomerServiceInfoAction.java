/*
 * Fetches one customer service's info in two steps. Step 1 finds the uid for csAccount in the
 * customer-service cache or, failing that, by name lookup. Step 2 sends the info request with
 * csNickname as the app key.
 */
package am.imsdk.action;

import am.imsdk.command.user.GetCustomerServiceInfo;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.kefu.IMCustomerServiceMgr;

import app.net.socket.Command;

import org.json.JSONObject;

public final class CustomerServiceInfoAction extends BaseAction {
    public String csNickname = "";
    public String csAccount = "";
    private long csId = 0L;

    public CustomerServiceInfoAction() {
        this.stepCount = 2;
    }

    @Override
    public final void validateParams() {
        // csAccount must pass the customer-service id check and csNickname the app-key check,
        // since csNickname is sent as the request's app key.
        if (!IMParamJudge.isCustomerServiceIDLegal(this.csAccount)) {
            failWithIMSDKError();
            return;
        }
        if (!IMParamJudge.isAppKeyLegal(this.csNickname)) {
            failWithIMSDKError();
            return;
        }
    }

    @Override
    public final void runStep(int step) {
        switch (step) {
            case 1:
                this.csId = IMCustomerServiceMgr.getInstance().getUIDByCustomUserID(this.csAccount);
                if (this.csId == 0L) {
                    // resolveUsername() also advances when only the user cache knows the name, so
                    // step 2 can still find no customer-service uid.
                    resolveUsername(this.csAccount);
                } else {
                    nextStep();
                }
                break;
            case 2:
                // Read again, as step 1's GetUid may have bound the uid meanwhile; 0 ends the action.
                this.csId = IMCustomerServiceMgr.getInstance().getUIDByCustomUserID(this.csAccount);
                if (this.csId == 0L) {
                    failWithIMSDKError();
                    return;
                }
                GetCustomerServiceInfo getCSInfoCmd = new GetCustomerServiceInfo();
                getCSInfoCmd.appKey = this.csNickname;
                getCSInfoCmd.addUid(this.csId);
                getCSInfoCmd.commonFailedListener = new Command.OnCommonFailedListener() {
                    @Override
                    public final void onCommonFailed(Command.FailureType failType, long errorCode, JSONObject errorJsonObj) {
                        // The failure message is the error JSON's text, or an empty string when
                        // there is none.
                        fail(errorJsonObj != null ? errorJsonObj.toString() : "");
                    }
                };
                getCSInfoCmd.recvEndListener = new Command.OnRecvEndListener() {
                    @Override
                    public final void onRecvEnd(JSONObject recvJson) {
                        // The reply body is not read; any answered request finishes the action.
                        done();
                    }
                };
                getCSInfoCmd.send();
        }
    }
}
