/*
 * Facade over users' custom info. It reads the cached value through IMUsersMgr, starts a
 * FetchExInfoAction to request it, and passes "CustomUserInfoUpdated" events from EventBus to
 * listeners registered per custom user ID. Listeners are held by WeakReference in the static
 * listenersByUser map, so registering one does not keep it alive. The observer is added by the
 * static block, so events are relayed only after this class has first been used. Parameter
 * failures are recorded in lastError instead of being thrown.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.action.FetchExInfoAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 用户自定义信息的外观类
 *
 */
public final class CustomUserInfoApi {

//    ============================================================================================================
//    ==================================================== 静态属性 ===============================================
//    ============================================================================================================

    /**
     * key是UserID, value是该用户所有OnDataChangedListener的弱引用
     */
    private static HashMap listenersByUser = new HashMap<String, ArrayList<WeakReference<IMSDK.OnDataChangedListener>>>();

    /**
     * 调试用代码: 无论什么时候调用了获取接口如果返回值有错误, 将错误保存在lastError字符串中
     */
    private static String lastError = "";

//    ============================================================================================================
//    ==================================================== 静态块==================================================
//    ============================================================================================================

    static {
        // 自定义信息有更新时，通知监听该用户的listener
        EventBus.getInstance().addObserver("CustomUserInfoUpdated", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // The payload is the custom user ID string posted by GetUserInfo.
                if (!(data instanceof String)) {
                    Logger.logError("!(data instanceof String)");
                    return;
                }
                String customUserID = (String) data;
                // An ID posted that fails the legality check is logged and dropped, and lastError
                // is left as it was.
                if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
                    Logger.logError("!IMParamJudge.isCustomUserIDLegal(customUserID)");
                    return;
                }

                // A missing list means no listener was ever registered for this user.
                ArrayList list = (ArrayList) listenersByUser.get(customUserID);
                if (list == null) {
                    return;
                }
                if (list.size() == 0) {
                    return;
                }

                Iterator it = list.iterator();
                while (it.hasNext()) {
                    WeakReference<IMSDK.OnDataChangedListener> weakRef = (WeakReference<IMSDK.OnDataChangedListener>) it.next();
                    // Entries whose listener has been collected are skipped but remain in the
                    // list.
                    if (weakRef.get() != null) {
                        weakRef.get().onDataChanged();
                    }
                }
            }
        });
    }

//    ============================================================================================================
//    ================================================= 静态公有方法===============================================
//    ============================================================================================================

    /**
     * 添加某用户自定义信息发生变化的listener
     * @param customUserID 需要监听的客户端自定义ID
     * @param listener
     */
    public static void addOnDataChangedListener(String customUserID, IMSDK.OnDataChangedListener listener) {
        // An illegal ID records its reason in lastError and registers nothing.
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            lastError = IMParamJudge.getLastError();
            return;
        }

        // A user's list is created on first registration and is not removed by this class.
        ArrayList list = (ArrayList) listenersByUser.get(customUserID);
        if (list == null) {
            list = new ArrayList();
            listenersByUser.put(customUserID, list);
        }

        // 避免多次添加这个listener到集合中重复被调用
        Iterator it = list.iterator();
        WeakReference<IMSDK.OnDataChangedListener> weakRef;
        while (it.hasNext()) {
            weakRef = (WeakReference<IMSDK.OnDataChangedListener>) it.next();
            // The check is by identity, so one listener object is stored at most once per user.
            // The same listener registered under several users gets one entry in each list.
            if (weakRef.get() == listener) {
                return;
            }
        }

        list.add(new WeakReference<IMSDK.OnDataChangedListener>(listener));
    }

    /**
     * 从所有用户中移除一个自定义信息发生变化的listener的注册
     *
     * @param listener 需要移除注册的listener
     */
    public static void removeOnDataChangedListener(IMSDK.OnDataChangedListener listener) {
        // Every user's list is scanned, because the map is keyed by user and one listener may be
        // registered under several.
        Iterator it = listenersByUser.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            ArrayList list = (ArrayList) entry.getValue();
            Iterator it2 = list.iterator();
            WeakReference<IMSDK.OnDataChangedListener> weakRef;
            while (it2.hasNext()) {
                weakRef = (WeakReference<IMSDK.OnDataChangedListener>) it2.next();
                if (weakRef.get() == listener) {
                    // The entry is removed through the list, not the iterator, and break follows
                    // at once, so the iterator is not used after the change. At most one entry per
                    // user is removed, which is all that add allows.
                    list.remove(weakRef);
                    break;
                }
            }
        }
    }

    /**
     * 获得一个用户的自定义信息
     * @param customUserID 用户的客户端自定义ID
     *
     * @return 用户的自定义信息
     */
    public static String getCustomUserInfo(String customUserID) {
        // 参数检查
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            lastError = IMParamJudge.getLastError();
            return null;
        }

        // A null return covers both an illegal ID and a zero uid, and getLastError tells them
        // apart.
        long uid = IMUsersMgr.getInstance().getUIDByCustomUserID(customUserID);
        if (uid == 0L) {
            lastError = "uid is 0";
            return null;
        }

        return IMUsersMgr.getInstance().getUserInfo(uid).getExInfo();
    }

    /**
     * 请求用户的自定义信息
     * @param customUserID 用户的客户端自定义ID
     * @param listener 请求结果的回调
     * @return 本次事件的时间戳
     */
    public static long requestCustomUserInfo(final String customUserID, final IMMyself.OnActionListener listener) {
        // Seconds since the epoch, taken before the check so that even an immediate failure
        // returns a timestamp. For example, 5999 ms becomes 5.
        final long eventTime = System.currentTimeMillis() / 1000;

        // 参数检查
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            lastError = IMParamJudge.getLastError();
            if (listener != null) {
                // An illegal ID is reported to the listener inside this call, before it returns.
                listener.onFailure(lastError);
            }
            return eventTime;
        }

        // Each call builds its own action, so repeated requests for one user each start a separate
        // fetch.
        final FetchExInfoAction action = new FetchExInfoAction();
        action.userName = customUserID;
        action.failedListener = new BaseAction.OnActionFailedListener() {

            @Override
            public void onActionFailed(final String failReason) {
                if (listener != null) {
                    listener.onFailure(failReason);
                }
            }
        };
        // onSuccess carries no data, so callers read the value afterwards with getCustomUserInfo.
        action.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {

            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        action.start();

        return eventTime;
    }

    /**
     * 调试用代码: 获得最后一次记录的错误信息
     *
     * @return 最后一次记录的错误信息
     */
    public static String getLastError() {
        // Holds the reason from the most recent parameter failure or zero uid in this class. It is
        // not cleared when a later call succeeds.
        return lastError;
    }
}
