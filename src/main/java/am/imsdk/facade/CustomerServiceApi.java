/*
 * Static entry point for the customer-service module. Two EventBus observers are registered in the
 * static initializer. They relay the "CustomerServiceInited" and "CustomerServiceListUpdated"
 * events to at most one listener each, held in static fields, and drop both events while
 * isInitialized() is false. Read methods delegate to the IMCustomerServiceMgr singleton, which
 * maps a custom user ID to a numeric uid and then to cached info. refreshCustomerService checks
 * the login state and the account ID, then starts a CustomerServiceInfoAction whose completion
 * callback reads the refreshed info back through getCustomerServiceInfo. The observers are added
 * when the class is first used, so events posted before that never reach these listeners.
 */
package am.imsdk.facade;

import am.base.lib.app.env.AppEnv;
import am.imsdk.action.BaseAction;
import am.imsdk.action.CustomerServiceInfoAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.kefu.IMPrivateCSInfo;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.customerservice.IMSDKCustomerService;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 客服的外观类
 * @ClassName: CustomerServiceApi
 */
public final class CustomerServiceApi {
    /**
     * Single slot: each setOnInitializedListener call replaces the previous listener, and null
     * turns the callback off.
     */
    private static IMMyself.OnInitializedListener initializedListener;
    /**
     * Assigned only through the private setOnDataChangedListener; the list-updated observer calls
     * it only when it is non-null.
     */
    private static IMSDK.OnDataChangedListener dataChangedListener;
    /**
     * record last error for debug
     */
    private static String lastError = "";

//    ============================================================================================================
//    ==================================================== 静态块==================================================
//    ============================================================================================================

    static {
        // customer service module initialized
        EventBus.getInstance().addObserver("CustomerServiceInited",
                new Observer() {

                    @Override
                    public final void update(Observable observable, Object data) {
                        // Events that arrive before app info is initialized and the user is logged
                        // in are logged and swallowed, so the listener fires only when
                        // isInitialized() returns true.
                        if (!isInitialized()) {
                            Logger.logError("!IMSDKCustomerService2.isInitialized()");
                            return;
                        }
                        if (initializedListener != null) {
                            initializedListener.onInitialized();
                        }
                    }
                });
        // customer service list updated
        EventBus.getInstance().addObserver("CustomerServiceListUpdated", new Observer() {
            @Override
            public final void update(Observable observable, Object data) {
                // The same readiness gate applies to list updates, so a refresh that completes
                // after logout produces no data-changed callback.
                if (!isInitialized()) {
                    Logger.logError("!IMSDKCustomerService2.isInitialized()");
                    return;
                }
                if (dataChangedListener != null) {
                    dataChangedListener.onDataChanged();
                }
            }
        });
    }

//    ============================================================================================================
//    ==================================================== 属性访问器===============================================
//    ============================================================================================================

    /**
     * 客服模块是否已初始化
     */
    public static boolean isInitialized() {
        // Readiness here is the login-and-app-info state of IMPrivateMyself, which
        // refreshCustomerService also checks. It is not a flag kept by this class.
        return IMPrivateMyself.getInstance().isAppInfoInitedInFactAndLogined();
    }

//    ============================================================================================================
//    ================================================ 公有方法==================================================
//    ============================================================================================================

    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener) {
        CustomerServiceApi.initializedListener = listener;
    }

    /**
     * 获取成功获取到的客服列表
     */
    public static ArrayList getCustomerServiceList() {
        // Returns the manager's list of custom user IDs as a raw ArrayList, so callers get
        // whatever IDs the manager currently holds.
        return IMCustomerServiceMgr.getInstance().getCustomUserIDs();
    }

    /**
     * Two-step lookup: the custom user ID maps to a uid, and the uid maps to an IMPrivateCSInfo. A
     * uid of 0 means the ID is unknown and yields null, and so does a missing info entry. Both
     * cases log an error instead of throwing.
     */
    public static IMSDKCustomerService.IMCustomerServiceInfo getCustomerServiceInfo(String customUserID) {
        long uid = IMCustomerServiceMgr.getInstance().getUIDByCustomUserID(customUserID);
        IMPrivateCSInfo csInfo = IMCustomerServiceMgr.getInstance().getCSInfo(uid);
        if (uid == 0L) {
            Logger.logError("uid == 0");
            return null;
        }
        if (csInfo == null) {
            Logger.logError("info == null");
            return null;
        }
        return csInfo.getCustomerServiceInfo();
    }

    private static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener) {
        CustomerServiceApi.dataChangedListener = listener;
    }

    public static long refreshCustomerService(String csAccount, final IMMyself.OnActionResultListener listener) {
        // Whole seconds since the epoch: 1700000000999 ms becomes 1700000000. The value is
        // returned on every path, including the early failures.
        long eventTime = System.currentTimeMillis() / 1000;
        // 客服模块尚未初始化
        if (!IMPrivateMyself.getInstance().isAppInfoInitedInFactAndLogined()) {
            lastError = "Customer Service Module Not Initialized Yet";
            if (listener != null) {
                // The failure is handed to AppEnv.postDelayed with zero delay instead of being
                // called directly, and lastError is recorded before posting.
                AppEnv.postDelayed(0, new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure("Customer Service Module Not Initialized Yet");
                    }
                });
            }
            return eventTime;
        }
        // 参数检查
        if (!IMParamJudge.isCustomerServiceIDLegal(csAccount)) {
            // The message is copied into a final local because the Runnable needs an effectively
            // final value. This also means a later change to lastError cannot alter what this
            // listener receives.
            final String error = lastError = IMParamJudge.getLastError();
            if (listener != null) {
                AppEnv.postDelayed(0, new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
            return eventTime;
        }

        final CustomerServiceInfoAction action = new CustomerServiceInfoAction();
        // The action is configured entirely through public fields before start(). csNickname is
        // given the app key.
        action.csNickname = IMMyself.getAppKey();
        action.csAccount = csAccount;
        action.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {
            @Override
            public void onActionDoneEnd() {
            }
        };
        // Action errors reach the caller's listener directly and do not update lastError.
        action.doneWithErrorListener = new BaseAction.OnDoneWithErrorListener() {
            @Override
            public void onDoneWithError(final String reason) {
                if (listener != null) {
                    listener.onFailure(reason);
                }
            }
        };
        // Only this second assignment is in effect when start() runs.
        action.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    // Success carries the info read back from the manager cache. That value is
                    // null if no entry for csAccount exists when the action ends.
                    IMSDKCustomerService.IMCustomerServiceInfo csInfo = getCustomerServiceInfo(csAccount);
                    listener.onSuccess(csInfo);
                }
            }
        };
        action.start();
        // The method returns right after starting the action; results arrive only through the
        // listener.
        return eventTime;
    }
}
