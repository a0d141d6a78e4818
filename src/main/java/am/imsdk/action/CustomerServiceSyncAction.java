/*
 * Brings the local customer-service cache up to the server's version in up to three steps. Step 1
 * reads the server's csver and stops early when it is absent, 0 or equal to the saved version.
 * Step 2 lists the customer services with their versions and collects those whose cached info is
 * missing or differs. Step 3 requests the collected ids in batches and finishes when every batch
 * has replied. On success the new version is stored and saved, so the next sync can stop at step
 * 1.
 */
package am.imsdk.action;

import am.imsdk.command.user.GetAppInfo;
import am.imsdk.command.user.GetCustomerServiceInfo;
import am.imsdk.command.user.GetCustomerServiceList;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.kefu.IMPrivateCSInfo;
import am.imsdk.util.Logger;

import app.net.socket.Command;

import imsdk.data.IMMyself;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CustomerServiceSyncAction extends BaseAction {
    /**
     * Batch requests still awaiting a reply; their reply callbacks remove them.
     */
    private ArrayList pendingBatches = new ArrayList();
    /**
     * Customer-service ids, boxed as Long, whose cached info is missing or out of date; filled in
     * step 2.
     */
    private ArrayList pendingCsIds = new ArrayList();
    /**
     * Server version seen in step 1; stays 0 when step 1 finishes early, which leaves the saved
     * version unchanged.
     */
    private long latestVersion;

    public CustomerServiceSyncAction() {
        this.stepCount = 3;
    }

    @Override
    public final void validateParams() {
        // An empty app key fails as an SDK error; a user who is not logged in fails as a network
        // error.
        if (IMMyself.getAppKey().length() == 0) {
            failWithIMSDKError();
            return;
        }
        if (!IMPrivateMyself.getInstance().isLogined()) {
            failWithNetworkError();
        }
    }

    @Override
    public final void runStep(int step) {
        switch (step) {

            case 1:
                GetAppInfo getAppInfoCmd = new GetAppInfo();
                getAppInfoCmd.commonFailedListener = new Command.OnCommonFailedListener() {
                    @Override
                    public final void onCommonFailed(Command.FailureType failType, long errorCode, JSONObject errorJsonObj) {
                        fail(errorJsonObj != null ? errorJsonObj.toString() : "");
                    }
                };
                getAppInfoCmd.recvEndListener = new Command.OnRecvEndListener() {
                    @Override
                    public final void onRecvEnd(JSONObject recvJson) throws JSONException {
                        long csver = 0L;
                        if (!recvJson.has("csver")) {
                            done();
                        } else if (((csver = recvJson.getLong("csver")) != 0L) && (IMAppSettings.getInstance().mCustomerServiceVersion != csver)) {
                            latestVersion = csver;
                            nextStep();
                        } else {
                            done();
                        }
                    }
                };
                getAppInfoCmd.send();
                break;
            case 2:
                GetCustomerServiceList getCSListCmd = new GetCustomerServiceList();
                // The list request carries the saved version, not latestVersion.
                getCSListCmd.version = IMAppSettings.getInstance().mCustomerServiceVersion;
                getCSListCmd.appKey = IMAppSettings.getInstance().mAppKey;
                getCSListCmd.commonFailedListener = new Command.OnCommonFailedListener() {
                    @Override
                    public final void onCommonFailed(Command.FailureType failType, long errorCode, JSONObject errorJsonObj) {
                        fail(errorJsonObj != null ? errorJsonObj.toString() : "");
                    }
                };
                getCSListCmd.recvEndListener = new Command.OnRecvEndListener() {
                    @Override
                    public final void onRecvEnd(JSONObject recvJson) throws JSONException {
                        if (!recvJson.has("csidverlist")) {
                            done();
                            return;
                        }
                        JSONArray userIdVerArray = recvJson.getJSONArray("csidverlist");
                        for (int index = 0; index < userIdVerArray.length(); index++) {
                            JSONObject userIdVerJson = userIdVerArray.getJSONObject(index);
                            long userId = userIdVerJson.getLong("csid");
                            long userIdVer = userIdVerJson.getLong("v");
                            if (userId == 0L) {
                                Logger.logError("uid == 0");
                                return;
                            }
                            IMPrivateCSInfo customerServiceInfo = IMCustomerServiceMgr.getInstance().getCSInfo(userId);
                            // An id is queued when the cache has no entry for it or the cached
                            // version differs in either direction.
                            if ((customerServiceInfo == null) || (customerServiceInfo.getVersion() != userIdVer)) {
                                pendingCsIds.add(Long.valueOf(userId));
                            }
                        }
                        // No changed ids means the cache is already current, so the action
                        // finishes without step 3.
                        if (pendingCsIds.size() == 0) {
                            done();
                        } else {
                            nextStep();
                        }
                    }
                };
                getCSListCmd.send();
                break;
            case 3:
                // Step 2 only advances after queuing at least one id, so an empty list here is
                // treated as an SDK error.
                if (pendingCsIds.size() <= 0) {
                    failWithIMSDKError();
                    return;
                }

                // Request the changed customer service infos in batches of 5
                for (int batchIndex = 0; batchIndex < (pendingCsIds.size() - 1) / 5 + 1; batchIndex++) {
                    final GetCustomerServiceInfo batch = new GetCustomerServiceInfo();
                    // The batch count is (n - 1) / 5 + 1. For 7 ids that is 2 batches, the first
                    // with indices 0 to 4 and the second with 5 and 6; 5 ids give one batch.
                    for (int index = batchIndex * 5; (index < batchIndex * 5 + 5) && (index < pendingCsIds.size()); index++) {
                        long userId = ((Long) pendingCsIds.get(index)).longValue();
                        if (userId == 0L) {
                            failWithIMSDKError();
                            return;
                        }
                        batch.addUid(userId);
                    }
                    // Each batch is recorded before it is sent so that its reply can find and
                    // remove it.
                    pendingBatches.add(batch);
                    batch.appKey = IMMyself.getAppKey();
                    batch.commonFailedListener = new Command.OnCommonFailedListener() {
                        @Override
                        public final void onCommonFailed(Command.FailureType failType, long errorCode, JSONObject errorJsonObj) {
                            fail(errorJsonObj != null ? errorJsonObj.toString() : "");
                        }
                    };
                    batch.recvEndListener = new Command.OnRecvEndListener() {
                        @Override
                        public final void onRecvEnd(JSONObject recvJson) {
                            // done() runs when the last recorded batch has replied; any batch
                            // failure fails the whole action instead.
                            if (pendingBatches.contains(batch)) {
                                pendingBatches.remove(batch);
                            }
                            if (pendingBatches.size() == 0) {
                                done();
                            }
                        }
                    };
                    batch.send();
                }
        }
    }

    @Override
    public final void onActionDone() {
        // Runs only through done() when no done listener is set, since that listener replaces this
        // hook; with a listener the version is not stored.
        if (this.latestVersion > 0L) {
            IMAppSettings.getInstance().mCustomerServiceVersion = this.latestVersion;
            IMAppSettings.getInstance().saveFile();
        }
    }
}
