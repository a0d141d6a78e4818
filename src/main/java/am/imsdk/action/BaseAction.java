/*
 * Runs a step-driven asynchronous operation on the UI thread. start() registers it with
 * ActionManager, queues validateParams() and then step 1, and arms a timeout that fails it.
 * Subclasses implement runStep(step), send network commands, and from their reply callbacks call
 * nextStep(), goToStep(), done() or fail(); a step number past stepCount turns into done(). Every
 * callback checks the shared isOver flag, so after the first done() or fail() any later reply,
 * queued step or timeout does nothing. The resolve and fetch helpers look ids up in local caches
 * or on the server and advance one step once answered.
 */
package am.imsdk.action;

import am.base.lib.app.env.AppEnv;
import am.imsdk.command.user.GetCustomerServiceInfo;
import am.imsdk.command.user.GetUid;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Logger;

import app.net.socket.Command;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAction {
    /**
     * Replaces the onActionDone() hook when set; see done().
     */
    public OnDoneListener doneListener;
    /**
     * Runs after the done listener or hook, on success only.
     */
    public OnActionDoneEndListener actionDoneEndListener;
    /**
     * Set false by start() and true by the first done() or fail(); later steps, replies and the
     * timeout check it and stop.
     */
    private boolean isOver;
    /**
     * Replaces the onFailed() hook when set; see fail().
     */
    public OnActionFailedListener failedListener;
    /**
     * Runs after the failure listener or hook, on failure only.
     */
    public OnDoneWithErrorListener doneWithErrorListener;
    public OnProgressListener progressListener;
    /**
     * Logged-in uid captured by start(); step code compares it with the current uid to tell
     * whether the user has changed.
     */
    private long uid;
    /**
     * Delay handed to AppEnv.postDelayed for the timeout; start() turns zero or a negative value
     * into 60.
     */
    public long timeoutSeconds = 10L;
    /**
     * Set by start() only while still 0, so a restarted action keeps its first start time.
     */
    public long startTimeSeconds;
    /**
     * Created once and reused, so start() can cancel the earlier timeout before posting again, and
     * done() and fail() can cancel it by identity.
     */
    private Runnable timeoutRunnable;
    /**
     * Highest step number; goToStep() with a larger number finishes the action. Subclasses set it
     * in their constructors.
     */
    protected int stepCount = 2;
    /**
     * Starts at 1; goToStep() and nextStep() keep it equal to the last requested step.
     */
    private int currentStep = 1;

    public final boolean isOver() {
        return this.isOver;
    }

    public final long getUid() {
        return this.uid;
    }

    protected final int getCurrentStep() {
        return this.currentStep;
    }

    /**
     * Must be called on the UI thread. validateParams() and step 1 are posted to the same main
     * handler, validation first. So a fail() during validation makes the posted step see isOver
     * and skip. Calling start() again resets isOver and re-arms the timeout.
     */
    public void start() {
        if (!AppEnv.isUIThread()) {
            Logger.logError("!DTAppEnv.isUIThread()");
            return;
        }
        this.isOver = false;
        this.uid = IMPrivateMyself.getInstance().getUID();
        ActionManager.getInstance().addAction(this);
        if (this.startTimeSeconds == 0L) {
            this.startTimeSeconds = (System.currentTimeMillis() / 1000L);
        }
        AppEnv.getMainHandler().post(new Runnable() {
            @Override
            public final void run() {
                validateParams();
            }
        });
        // Posts runStep(1) behind the validation runnable.
        goToStep(1);
        if (this.timeoutSeconds <= 0L) {
            this.timeoutSeconds = 60L;
        }
        if (this.timeoutRunnable == null) {
            this.timeoutRunnable = new Runnable() {
                @Override
                public final void run() {
                    if (!AppEnv.isUIThread()) {
                        Logger.logError("!DTAppEnv.isUIThread()");
                        return;
                    }
                    fail("Timeout");
                }
            };
        }
        // Cancelling first means a second start() leaves one pending timeout, not two.
        AppEnv.removeCallbacks(this.timeoutRunnable);
        AppEnv.postDelayed(this.timeoutSeconds, this.timeoutRunnable);
    }

    /**
     * Runs the step on a later turn of the main handler, not inside this call, so a reply callback
     * that calls nextStep() returns before the next step begins. Example with stepCount 2:
     * goToStep(3) calls done() at once instead of posting.
     */
    protected final void goToStep(int step) {
        if (!AppEnv.isUIThread()) {
            Logger.logError("!DTAppEnv.isUIThread()");
            return;
        }
        if (this.isOver) {
            return;
        }
        if (this.currentStep != step) {
            this.currentStep = step;
        }
        if (step > this.stepCount) {
            done();
            return;
        }
        AppEnv.getMainHandler().post(new Runnable() {
            @Override
            public final void run() {
                // The action may have ended between posting and running.
                if (isOver()) {
                    return;
                }
                runStep(step);
            }
        });
    }

    /**
     * Example: at step 1, nextStep() sets currentStep to 2 and posts runStep(2).
     */
    public final void nextStep() {
        this.currentStep += 1;
        goToStep(this.currentStep);
    }

    /**
     * Only the first done() or fail() has an effect. Progress 100 is reported, and isOver is set
     * before the listeners run, so a listener that calls fail() or done() is ignored. The done
     * listener, when set, takes the place of onActionDone(). Last, the action leaves
     * ActionManager.
     */
    public final void done() {
        AppEnv.removeCallbacks(this.timeoutRunnable);
        if (!AppEnv.isUIThread()) {
            Logger.logError("!DTAppEnv.isUIThread()");
            return;
        }
        if (this.isOver) {
            return;
        }
        if (this.progressListener != null) {
            this.progressListener.onProgress(100.0D);
        }
        this.isOver = true;
        if (this.doneListener != null) {
            this.doneListener.onDone();
        } else {
            onActionDone();
        }
        if (this.actionDoneEndListener != null) {
            this.actionDoneEndListener.onActionDoneEnd();
        }
        ActionManager.getInstance().removeAction(this);
    }

    /**
     * Mirror of done() for errors: the first call wins, the failure listener replaces onFailed(),
     * then the done-with-error listener runs, then the action is unregistered. ActionManager calls
     * this with "User Logout" when the uid becomes 0.
     */
    public final void fail(String error) {
        AppEnv.removeCallbacks(this.timeoutRunnable);
        if (!AppEnv.isUIThread()) {
            Logger.logError("!DTAppEnv.isUIThread()");
            return;
        }
        if (this.isOver) {
            return;
        }
        this.isOver = true;
        Logger.logInfo("done " + error);
        if (this.failedListener != null) {
            this.failedListener.onActionFailed(error);
        } else {
            onFailed(error);
        }
        if (this.doneWithErrorListener != null) {
            this.doneWithErrorListener.onDoneWithError(error);
        }
        ActionManager.getInstance().removeAction(this);
    }

    /**
     * Runs once per start(), before step 1; an invalid parameter ends the action with fail().
     */
    public abstract void validateParams();

    /**
     * Called with the requested step on the main handler. A step that never advances, finishes or
     * fails is ended by the timeout.
     */
    public abstract void runStep(int step);

    public void onReset() {
    }

    public void onActionDone() {
    }

    public void onFailed(String error) {
    }

    public final void failWithIMSDKError() {
        Logger.logError("doneWithIMSDKError!");
        fail("IMSDK Error");
    }

    public final void failWithServerError() {
        Logger.logError("doneWithServerError!");
        fail("IMSDK Server Error");
    }

    public final void failWithNetworkError() {
        fail("Network Error");
    }

    /**
     * Values over 100 are rejected; lower values, negatives included, pass through. Off the UI
     * thread the report is posted to the main handler and dropped if the action has ended by then.
     */
    public final void setProgress(final double percentage) {
        if (percentage > 100.0D) {
            Logger.logError("percentage > 100");
            return;
        }
        if (AppEnv.isUIThread()) {
            if (this.isOver) {
                return;
            }
            if (this.progressListener != null) {
                this.progressListener.onProgress(percentage);
            }
        } else {
            AppEnv.getMainHandler().post(new Runnable() {
                @Override
                public final void run() {
                    if (isOver) {
                        return;
                    }
                    if (progressListener != null) {
                        progressListener.onProgress(percentage);
                    }
                }
            });
        }
    }

    /**
     * Advances one step once targetId maps to a custom user id: at once if the customer-service
     * cache or the user cache has one, otherwise after a server reply. The reply body is not read
     * here; the next step reads the caches again. A targetId of 0 fails the action.
     */
    protected final void resolveTarget(long targetId) {
        if (targetId == 0L) {
            failWithIMSDKError();
            return;
        }
        String customUserId=IMCustomerServiceMgr.getInstance().getCustomUserID(targetId);
        if (customUserId.length() == 0) {
            customUserId = IMUsersMgr.getInstance().getCustomUserIDByUID(targetId);
        }
        if (customUserId.length() != 0) {
            nextStep();
            return;
        }
        long cid = targetId;
        if (cid == 0L) {
            failWithIMSDKError();
            return;
        }
        // The low four bits pick the request. 0x16 has low bits 6 and gets the customer-service
        // info request with the app key. 0x15 has low bits 5 and gets a user-info request for the
        // cid property.
        if ((0xF & cid) == 6L) {
            GetCustomerServiceInfo getCSInfoCmd = new GetCustomerServiceInfo();
            getCSInfoCmd.commonFailedListener = new Command.OnCommonFailedListener() {
                @Override
                public final void onCommonFailed(Command.FailureType failType, long errCode, JSONObject errJson) {
                    onNetworkError(failType);
                }
            };
            getCSInfoCmd.addUid(cid);
            getCSInfoCmd.appKey = IMMyself.getAppKey();
            getCSInfoCmd.recvEndListener = new Command.OnRecvEndListener() {
                @Override
                public final void onRecvEnd(JSONObject recvJson) {
                    if (isOver()) {
                        return;
                    }
                    nextStep();
                }
            };
            getCSInfoCmd.send();
        } else {
            GetUserInfo getUserInfoCmd = new GetUserInfo();
            getUserInfoCmd.addUid(cid);
            getUserInfoCmd.addProperty("cid");
            getUserInfoCmd.commonFailedListener = new Command.OnCommonFailedListener() {
                @Override
                public final void onCommonFailed(Command.FailureType failType, long errCode, JSONObject errJson) {
                    onNetworkError(failType);
                }
            };
            getUserInfoCmd.recvEndListener = new Command.OnRecvEndListener() {
                @Override
                public final void onRecvEnd(JSONObject recvJson) throws JSONException {
                    if (isOver()) {
                        return;
                    }
                    // GetUserInfo has bound the reply's cid to the uid.
                    nextStep();
                }
            };
            getUserInfoCmd.send();
        }
    }

    /**
     * Looks up targetId as resolveTarget does; a cid of 0 fails the action. Nothing calls it.
     */
    private void resolveCidTarget(long targetId) {
        if (targetId == 0L) {
            failWithIMSDKError();
            return;
        }
        long cid = targetId;
        if ((0xF & cid) == 6L) {
            GetCustomerServiceInfo getCSInfoCmd = new GetCustomerServiceInfo();
            getCSInfoCmd.commonFailedListener = new Command.OnCommonFailedListener() {
                @Override
                public final void onCommonFailed(Command.FailureType failType, long errCode, JSONObject errJson) {
                    onNetworkError(failType);
                }
            };
            getCSInfoCmd.addUid(cid);
            getCSInfoCmd.appKey = IMMyself.getAppKey();
            getCSInfoCmd.recvEndListener=new Command.OnRecvEndListener()
            {
                @Override
                public final void onRecvEnd(JSONObject recvJson)
                {
                    if (isOver()) {
                        return;
                    }
                    nextStep();
                }
            };
            getCSInfoCmd.send();
        } else {
            GetUserInfo getUserInfoCmd = new GetUserInfo();
            getUserInfoCmd.addUid(cid);
            getUserInfoCmd.addProperty("cid");
            getUserInfoCmd.commonFailedListener = new Command.OnCommonFailedListener() {
                @Override
                public final void onCommonFailed(Command.FailureType failType, long errCode, JSONObject errJson) {
                    onNetworkError(failType);
                }
            };
            getUserInfoCmd.recvEndListener = new Command.OnRecvEndListener() {
                @Override
                public final void onRecvEnd(JSONObject recvJson) throws JSONException {
                    if (isOver()) {
                        return;
                    }
                    nextStep();
                }
            };
            getUserInfoCmd.send();
        }
    }

    /**
     * Name-to-uid counterpart of resolveTarget(). An illegal id fails. A uid found in the
     * customer-service or user cache advances at once. Otherwise a GetUid request is sent and its
     * reply advances. Which cache the reply fills is not checked here, so the next step picks the
     * cache it reads.
     */
    protected final void resolveUsername(String customUserId) {
        if (!IMParamJudge.isCustomUserIDLegal(customUserId)) {
            failWithIMSDKError();
            return;
        }
        long nUserId = IMCustomerServiceMgr.getInstance().getUIDByCustomUserID(customUserId);
        if (nUserId == 0L) {
            nUserId = IMUsersMgr.getInstance().getUIDByCustomUserID(customUserId);
        }
        if (nUserId != 0L) {
            nextStep();
            return;
        }
        String usrName = customUserId;
        if (!IMParamJudge.isCustomUserIDLegal(usrName)) {
            failWithIMSDKError();
            return;
        }
        GetUid getIDCmd = new GetUid();
        getIDCmd.addCustomUserId(usrName);
        getIDCmd.commonFailedListener = new Command.OnCommonFailedListener() {
            @Override
            public final void onCommonFailed(Command.FailureType failType, long errCode, JSONObject errJson) {
                onNetworkError(failType);
            }
        };
        getIDCmd.recvEndListener = new Command.OnRecvEndListener() {
            @Override
            public final void onRecvEnd(JSONObject recvJson) {
                if (isOver()) {
                    return;
                }
                nextStep();
            }
        };
        getIDCmd.send();
    }

    /**
     * Sends GetUid for the id without checking either cache first; its reply advances one step.
     */
    private void resolveUsernameInternal(String customUserId) {
        if (!IMParamJudge.isCustomUserIDLegal(customUserId)) {
            failWithIMSDKError();
            return;
        }
        GetUid getIDCmd = new GetUid();
        getIDCmd.addCustomUserId(customUserId);
        getIDCmd.commonFailedListener = new Command.OnCommonFailedListener() {
            @Override
            public final void onCommonFailed(Command.FailureType failType, long errCode, JSONObject errJson) {
                onNetworkError(failType);
            }
        };
        getIDCmd.recvEndListener = new Command.OnRecvEndListener() {
            @Override
            public final void onRecvEnd(JSONObject recvJson) {
                if (isOver()) {
                    return;
                }
                nextStep();
            }
        };
        getIDCmd.send();
    }

    /**
     * Maps a command failure to an error string: RecvError becomes "IMSDK Error", any other
     * failure type "Network Error". Ignored once the action is over.
     */
    protected final void onNetworkError(Command.FailureType failType) {
        if (isOver()) {
            return;
        }
        if (failType == Command.FailureType.RecvError) {
            failWithIMSDKError();
        } else {
            fail("Network Error");
        }
    }

    /**
     * Like onNetworkError() but keeps the server's code. RecvError with code 42 and no JSON fails
     * with "errorCode:42;errorJsonObject:null"; code 0 gives "IMSDK Error".
     */
    protected final void onRecvError(Command.FailureType failType, long errorCode, JSONObject errorJsonObj) {
        if (isOver()) {
            return;
        }
        if (failType == Command.FailureType.RecvError) {
            if (errorCode == 0L) {
                failWithIMSDKError();
            } else {
                fail("errorCode:" + errorCode + ";errorJsonObject:" + (errorJsonObj == null ? "null" : errorJsonObj.toString()));
            }
        } else {
            fail("Network Error");
        }
    }

    /**
     * Runs the step at once rather than posting it. If the logged-in uid differs from the one
     * captured at start, the action is only unregistered: isOver stays false and no listener is
     * told.
     */
    private void advanceIfCurrent(int step) {
        if (this.isOver) {
            Logger.logError("mIsOver is true");
            return;
        }
        if (step > this.stepCount) {
            Logger.logError("step > mStepCount");
            return;
        }
        if (this.uid != IMPrivateMyself.getInstance().getUID()) {
            ActionManager.getInstance().removeAction(this);
            return;
        }
        this.currentStep = step;
        runStep(step);
    }

    /**
     * Requests the baseinfo property for uid and advances one step on reply; failures go through
     * onNetworkError().
     */
    protected final void fetchBaseInfo(long uid) {
        GetUserInfo getUserInfo = new GetUserInfo();
        getUserInfo.addUid(uid);
        getUserInfo.addProperty("baseinfo");
        getUserInfo.commonFailedListener = new Command.OnCommonFailedListener() {
            @Override
            public final void onCommonFailed(Command.FailureType failType, long errorCode, JSONObject errorJsonObj) {
                onNetworkError(failType);
            }
        };
        getUserInfo.recvEndListener = new Command.OnRecvEndListener() {
            @Override
            public final void onRecvEnd(JSONObject recvJson) {
                if (isOver()) {
                    return;
                }
                nextStep();
            }
        };
        getUserInfo.send();
    }

    /**
     * Callback types for the public listener fields. done(), fail() and setProgress() invoke them
     * only on the UI thread.
     */
    public static abstract interface OnActionFailedListener {
        public abstract void onActionFailed(String error);
    }

    public static abstract interface OnProgressListener {
        public abstract void onProgress(double percentage);
    }

    public static abstract interface OnDoneWithErrorListener {
        public abstract void onDoneWithError(String error);
    }

    public static abstract interface OnDoneListener {
        public abstract void onDone();
    }

    public static abstract interface OnActionDoneEndListener {
        public abstract void onActionDoneEnd();
    }
}
