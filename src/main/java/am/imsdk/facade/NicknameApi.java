/*
 * Static facade for nicknames. The static initializer relays the "NicknameModuleInitialized" event
 * to a single listener, but only while the user is logged in. getNickname reads a cached nickname
 * through IMUsersMgr by mapping the custom user ID to a uid. setNickname starts a PhotoLoadTask
 * for the user, then on completion reports that user's nickname from the users manager and posts
 * "MainPhotoUpdated". syncNickname starts a NicknameTask that carries the given nickname and
 * reports only success or failure.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.task.nickname.NicknameTask;
import am.imsdk.task.photo.PhotoLoadTask;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

/**
 * 昵称的外观类
 * @ClassName: NicknameApi
 */
public final class NicknameApi {

//    ============================================================================================================
//    ===================================================== 静态属性 ===============================================
//    ============================================================================================================
    private static IMMyself.OnInitializedListener initializedListener;

    /**
     * 调试用代码: 无论什么时候调用了获取接口如果返回值有错误, 将错误保存在lastError字符串中
     */
    private static String lastError = "";

//    ============================================================================================================
//    ==================================================== 静态块==================================================
//    ============================================================================================================

    static {
        EventBus.getInstance().addObserver("NicknameModuleInitialized",
                new Observer() {

                    // When the user is not logged in, the event is dropped rather than queued, so
                    // a listener set afterwards does not see it.
                    @Override
                    public final void update(Observable observable, Object data) {
                        // 未登录时不通知
                        if (!IMPrivateMyself.getInstance().isLogined()) {
                            return;
                        }

                        if (initializedListener != null) {
                            initializedListener.onInitialized();
                        }
                    }
                });
    }

//    ============================================================================================================
//    ==================================================== 公有方法===============================================
//    ============================================================================================================

    /**
     * 昵称是否已加载完毕
     */
    public static boolean isInitialized() {
        // Readiness is the custom-user-info state of IMPrivateMyself, not whether the event above
        // has fired.
        return IMPrivateMyself.getInstance().isCustomUserInfoInitedInFact();
    }
    /**
     * 设置监听昵称模块加载完毕的监听事件
     *
     * @param listener
     */
    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener) {
        // Replaces any earlier listener; null turns the callback off.
        initializedListener = listener;
    }

    /**
     * 获得一个用户的昵称
     * @param customUserID 用户的客户端自定义ID
     *
     * @return 一个用户的昵称
     */
    public static String getNickname(String customUserID) {
        // 参数检查
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            lastError = IMParamJudge.getLastError();
            return null;
        }

        // A uid of 0 means an unknown user; the error is both logged and kept in lastError.
        long uid = IMUsersMgr.getInstance().getUIDByCustomUserID(customUserID);
        if (uid == 0L) {
            lastError = "uid is 0";
            Logger.logError(lastError);
            return null;
        }

        IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
        // An empty nickname is treated like a missing one and returns null, so callers never
        // receive an empty string.
        if (userInfo.getNickname().length() == 0) {
            lastError = "userInfo.mNickname is null";
            Logger.logError(lastError);
            return null;
        }

        return userInfo.getNickname();
    }

    /**
     * 请求用户信息并回调该用户的昵称
     * @param timeoutSeconds 请求的超时时长
     *
     * @param listener
     */
    public static void setNickname(final String customUserID,
            long timeoutSeconds, final IMMyself.OnActionResultListener listener) {

        // 参数检查
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            // Invalid IDs fail synchronously through the listener, and lastError is not touched.
            if (listener != null) {
                listener.onFailure(IMParamJudge.getLastError());
            }
            return;
        }

        // start task
        final PhotoLoadTask task = new PhotoLoadTask();
        // The task is configured through public fields before start().
        task.customUserId = customUserID;
        task.failedListener = new BaseAction.OnActionFailedListener() {
            @Override
            public void onActionFailed(final String failReason) {
                if (listener != null) {
                    listener.onFailure(failReason);
                }
            }
        };
        // The task's progress is ignored, so the caller hears only the final success or failure.
        task.progressListener = new BaseAction.OnProgressListener() {
            @Override
            public void onProgress(final double progress) {
            }
        };
        task.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    // The nickname is read from the users manager after the task ends, not from
                    // the task itself.
                    IMPrivateUserInfo info = IMUsersMgr.getInstance().getUserInfoByCustomUserID(customUserID);
                    listener.onSuccess(info.getNickname());
                }
                // Posting this event makes MainPhotoApi's observer notify the data-changed
                // listeners registered for this user.
                EventBus.getInstance().post("MainPhotoUpdated", customUserID);
            }
        };
        task.timeoutSeconds = timeoutSeconds;
        task.start();
    }

    /**
     * Sends the given nickname through a NicknameTask. Unlike setNickname, it takes no user ID and
     * runs no parameter check before starting.
     */
    public static void syncNickname(final String nickname, long timeoutSeconds,
            final IMMyself.OnActionListener listener) {
        NicknameTask task = new NicknameTask();
        task.nickname = nickname;
        task.timeoutSeconds = timeoutSeconds;
        task.failedListener = new BaseAction.OnActionFailedListener() {
            @Override
            public void onActionFailed(final String failReason) {
                if (listener != null) {
                    listener.onFailure(failReason);
                }
            }
        };
        // Success carries no value; the listener learns only that the task ended without failure.
        task.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        task.start();
    }

    /**
     * 调试用代码: 获得最后一次记录的错误信息
     *
     * @return 最后一次记录的错误信息
     */
    public static String getLastError() {
        // Holds the last getNickname error; the asynchronous methods report failures only through
        // their listeners.
        return lastError;
    }
}
