/*
 * Static facade over a user's main photo, covering the full image and sized thumbnails. The
 * synchronous getters all follow one chain. They validate the custom user ID, map it to a uid
 * through IMUsersMgr, read the user's main-photo file ID, and load a photo or thumbnail from
 * IMImagesMgr. They return a Bitmap, raw bytes or a file Uri, or null with lastError set. The two
 * request methods start a PhotoLoadTask or ThumbnailLoadTask and, on completion, post
 * "MainPhotoUpdated" with the user's ID. The static observer receives that event and calls every
 * registered listener for that user that is still reachable through its weak reference in
 * listenersByUser.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.task.photo.PhotoLoadTask;
import am.imsdk.task.photo.ThumbnailLoadTask;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImageThumbnail;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMSDK;
import imsdk.data.mainphoto.IMSDKMainPhoto;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 头像的外观类
 *
 */
public final class MainPhotoApi {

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
        // 主图有更新时，通知监听该用户的listener
        EventBus.getInstance().addObserver("MainPhotoUpdated", new Observer() {
            // The payload must be a legal custom user ID string; anything else is logged and
            // ignored.
            @Override
            public void update(Observable observable, Object data) {
                if (!(data instanceof String)) {
                    Logger.logError("!(data instanceof String)");
                    return;
                }
                String customUserID = (String) data;
                if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
                    Logger.logError("!IMParamJudge.isCustomUserIDLegal(customUserID)");
                    return;
                }

                // A missing list and an empty list both mean nobody is listening for this user,
                // and the event ends here.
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
                    // References whose listener has been garbage-collected stay in the list and
                    // are skipped; nothing here prunes them.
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
     * 添加某用户主图数据发生变化的listener
     * @param customUserID 需要监听的客户端自定义ID
     * @param listener
     */
    public static void addDataChangedListener(String customUserID, IMSDK.OnDataChangedListener listener) {
        // An invalid ID registers nothing, and the only trace is lastError.
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            lastError = IMParamJudge.getLastError();
            return;
        }

        // Lists are created lazily per user and stay in the map even after all their listeners are
        // removed.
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
            // The check compares by identity, so the same listener object is stored once per user
            // and is called once per update event. Registering it under another user ID adds a
            // separate entry there.
            if (weakRef.get() == listener) {
                return;
            }
        }

        // Only a weak reference is kept, so the caller must hold its own strong reference.
        // Otherwise the listener can be collected and silently stop receiving updates.
        list.add(new WeakReference<IMSDK.OnDataChangedListener>(listener));
    }

    /**
     * 从所有用户中移除一个主图数据发生变化的listener的注册
     *
     * @param listener 需要移除注册的listener
     */
    public static void removeDataChangedListener(IMSDK.OnDataChangedListener listener) {
        // Every user's list is scanned because listeners are not indexed by object; the cost grows
        // with the total number of registrations.
        Iterator it = listenersByUser.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            ArrayList list = (ArrayList) entry.getValue();
            Iterator it2 = list.iterator();
            WeakReference<IMSDK.OnDataChangedListener> weakRef;
            while (it2.hasNext()) {
                weakRef = (WeakReference<IMSDK.OnDataChangedListener>) it2.next();
                // The entry is removed through the list and the loop breaks at once, so the inner
                // iterator never advances over the modified list, which would throw
                // ConcurrentModificationException. At most one entry per user is removed, and that
                // is enough because addDataChangedListener never stores the same listener twice
                // for one user.
                if (weakRef.get() == listener) {
                    list.remove(weakRef);
                    break;
                }
            }
        }
    }

    /**
     * 请求用户主图
     * @param customUserID 用户的客户端自定义ID
     * @param timeoutSeconds 超时时长
     * @param listener 请求结果的回调
     * @return 本次事件的时间戳
     */
    public static long uploadMainPhoto(final String customUserID,
            final long timeoutSeconds, final IMSDKMainPhoto.OnBitmapRequestProgressListener listener) {
        // Timestamp in whole seconds, returned on every path, including the early failure below.
        final long eventTime = System.currentTimeMillis() / 1000;

        // 参数检查
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            // Failure for an invalid ID is reported synchronously, before the method returns, and
            // lastError is left unchanged.
            if (listener != null) {
                listener.onFailure(IMParamJudge.getLastError());
            }
            return eventTime;
        }

        // download
        final PhotoLoadTask task = new PhotoLoadTask();
        // The task is configured through public fields and callbacks before start(). The callbacks
        // capture the final parameters and the task itself.
        task.customUserId = customUserID;
        task.failedListener = new BaseAction.OnActionFailedListener() {

            @Override
            public void onActionFailed(final String failReason) {
                if (listener != null) {
                    listener.onFailure(failReason);
                }
            }
        };
        task.progressListener = new BaseAction.OnProgressListener() {

            @Override
            public void onProgress(final double progress) {
                if (listener != null) {
                    // The task's progress is divided by 100 before it reaches the listener, so a
                    // reported 50 arrives as 0.5.
                    listener.onProgress(progress / 100.0);
                }
            }
        };
        task.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {

            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    // Success delivers the bitmap and bytes left on the task.
                    listener.onSuccess(task.photoBitmap, task.photoBytes);
                }
                // The update is then broadcast, so data-changed listeners registered for this user
                // are told as well, even when listener is null.
                EventBus.getInstance().post("MainPhotoUpdated", customUserID);
            }
        };
        // The timeout is passed through unchanged, in seconds.
        task.timeoutSeconds = timeoutSeconds;
        task.start();

        // The method returns as soon as the task is started; results come only through the
        // callbacks.
        return eventTime;
    }

    /**
     * 请求指定大小的用户主图缩略图
     * @param customUserID 用户的客户端自定义ID
     * @param thumbWidth 缩略图的期望宽度
     * @param thumbHeight 缩略图的期望高度
     * @param listener 请求结果的回调
     * @return 本次事件的时间戳
     */
    public static long uploadMainPhotoThumbnail(final String customUserID,
            final int thumbWidth, final int thumbHeight,
            final IMSDKMainPhoto.OnBitmapRequestProgressListener listener) {
        final long eventTime = System.currentTimeMillis() / 1000;

        // 参数检查
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            if (listener != null) {
                listener.onFailure(IMParamJudge.getLastError());
            }
            return eventTime;
        }

        // download
        final ThumbnailLoadTask task = new ThumbnailLoadTask();
        // Width and height are given to the task as they are; this method does no range check on
        // them.
        task.customUserId = customUserID;
        task.thumbWidth = thumbWidth;
        task.thumbHeight = thumbHeight;
        task.failedListener = new BaseAction.OnActionFailedListener() {

            @Override
            public void onActionFailed(final String failReason) {
                if (listener != null) {
                    listener.onFailure(failReason);
                }
            }
        };
        task.progressListener = new BaseAction.OnProgressListener() {

            @Override
            public void onProgress(final double progress) {
                if (listener != null) {
                    listener.onProgress(progress / 100.0);
                }
            }
        };
        task.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {

            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    // Same completion path as uploadMainPhoto, but with the thumbnail bitmap and
                    // bytes. The shared "MainPhotoUpdated" event does not say which size changed.
                    listener.onSuccess(task.thumbnailBitmap, task.thumbnailBytes);
                }
                EventBus.getInstance().post("MainPhotoUpdated", customUserID);
            }
        };
        task.start();

        return eventTime;
    }

    /**
     * 获得一个用户的主图
     * @param customUserID 用户的客户端自定义ID
     *
     * @return 用户的主图
     */
    public static Bitmap getMainPhoto(String customUserID) {
        // 参数检查
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            // Each getter reports failure as null with lastError giving the reason. lastError is
            // never reset on success, so it can describe an earlier call.
            lastError = IMParamJudge.getLastError();
            return null;
        }

        // A uid of 0 means the custom user ID is not known to the users manager.
        long uid = IMUsersMgr.getInstance().getUIDByCustomUserID(customUserID);
        if (uid == 0L) {
            lastError = "uid is 0";
            return null;
        }
        IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
        // An empty file ID means the user has no main photo recorded, so there is nothing to load.
        if (userInfo.getMainPhotoFileID().length() == 0) {
            lastError = "userInfo.mMainPhotoFileID is null";
            return null;
        }
        // Loading goes through the images manager by file ID. A null result is logged but does not
        // update lastError.
        IMImagePhoto photo = IMImagesMgr.getInstance().loadPhoto(userInfo.getMainPhotoFileID());

        if (photo == null) {
            Logger.logError("photo == null");
            return null;
        }
        return photo.getBitmap();
    }

    /**
     * 获得一个指定大小的用户头像缩略图
     * @param customUserID 用户的客户端自定义ID
     * @param thumbWidth 头像缩略图的期望宽度
     * @param thumbHeight 头像缩略图的期望高度
     *
     * @return 一个指定大小的用户的头像缩略图
     */
    public static Bitmap getMainPhotoThumbnail(String customUserID, int thumbWidth, int thumbHeight) {

        // 参数检查
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            lastError = IMParamJudge.getLastError();
            return null;
        }

        // The thumbnail getters repeat the same chain, passing the requested size to
        // loadThumbnail.
        long uid = IMUsersMgr.getInstance().getUIDByCustomUserID(customUserID);
        if (uid == 0L) {
            lastError = "uid is 0";
            return null;
        }
        IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
        if (userInfo.getMainPhotoFileID().length() == 0) {
            lastError = "userInfo.mMainPhotoFileID is null";
            return null;
        }
        IMImageThumbnail thumbnail = IMImagesMgr.getInstance().loadThumbnail(
                userInfo.getMainPhotoFileID(), thumbWidth, thumbHeight);

        if (thumbnail == null) {
            Logger.logError("thumbnail == null");
            return null;
        }
        return thumbnail.getBitmap();
    }

    /**
     * 获得一个用户主图的本地文件Uri
     * @param customUserID 用户的客户端自定义ID
     *
     * @return 用户主图的本地文件Uri
     */
    public static Uri getMainPhotoUri(String customUserID) {
        // 参数检查
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            lastError = IMParamJudge.getLastError();
            return null;
        }

        long uid = IMUsersMgr.getInstance().getUIDByCustomUserID(customUserID);
        if (uid == 0L) {
            // This getter records a different message for the unknown-uid case than the other
            // getters do.
            lastError = "IMSDK Error";
            return null;
        }
        IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
        // Here an empty file ID returns null without setting lastError.
        if (userInfo.getMainPhotoFileID().length() == 0) {
            return null;
        }
        IMImagePhoto photo = IMImagesMgr.getInstance().loadPhoto(userInfo.getMainPhotoFileID());

        if (photo == null) {
            Logger.logError("photo == null");
            return null;
        }
        // The Uri points at the loaded photo's local full path, built with Uri.fromFile, so it is
        // a file: Uri.
        return Uri.fromFile(new File(photo.getLocalFullPath()));
    }

    /**
     * 获得一个用户的主图
     * @param customUserID 用户的客户端自定义ID
     *
     * @return 用户的主图原始二进制数据, 无压缩
     */
    public static byte[] getMainPhotoBytes(String customUserID) {
        // 参数检查
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            lastError = IMParamJudge.getLastError();
            return null;
        }

        long uid = IMUsersMgr.getInstance().getUIDByCustomUserID(customUserID);
        if (uid == 0L) {
            lastError = "uid is 0";
            return null;
        }
        IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
        if (userInfo.getMainPhotoFileID().length() == 0) {
            lastError = "userInfo.mMainPhotoFileID is null";
            return null;
        }
        IMImagePhoto photo = IMImagesMgr.getInstance().loadPhoto(userInfo.getMainPhotoFileID());

        if (photo == null) {
            Logger.logError("photo == null");
            return null;
        }
        // Returns the photo's buffer rather than a decoded Bitmap.
        return photo.getBuffer();
    }

    /**
     * 获得一个指定大小的用户主图缩略图的本地文件Uri
     * @param customUserID 用户的客户端自定义ID
     *
     * @return 缩略图的本地文件Uri
     */
    public static Uri getMainPhotoThumbnailUri(String customUserID, int thumbWidth, int thumbHeight) {
        // 参数检查
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            lastError = IMParamJudge.getLastError();
            return null;
        }

        long uid = IMUsersMgr.getInstance().getUIDByCustomUserID(customUserID);
        if (uid == 0L) {
            lastError = "uid is 0";
            return null;
        }
        IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
        if (userInfo.getMainPhotoFileID().length() == 0) {
            lastError = "userInfo.mMainPhotoFileID is null";
            return null;
        }
        IMImageThumbnail thumbnail = IMImagesMgr.getInstance().loadThumbnail(
                userInfo.getMainPhotoFileID(), thumbWidth, thumbHeight);

        if (thumbnail == null) {
            Logger.logError("thumbnail == null");
            return null;
        }
        // File Uri of the locally stored thumbnail for the requested size.
        return Uri.fromFile(new File(thumbnail.getLocalFullPath()));
    }

    /**
     * 获得一个指定大小的用户主图缩略图
     * @param customUserID 用户的客户端自定义ID
     *
     * @return 缩略图的原始二进制数据, 无压缩
     */
    public static byte[] getMainPhotoThumbnailBytes(String customUserID, int thumbWidth, int thumbHeight) {
        // 参数检查
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            lastError = IMParamJudge.getLastError();
            return null;
        }

        long uid = IMUsersMgr.getInstance().getUIDByCustomUserID(customUserID);
        if (uid == 0L) {
            lastError = "uid is 0";
            return null;
        }
        IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
        if (userInfo.getMainPhotoFileID().length() == 0) {
            lastError = "userInfo.mMainPhotoFileID is null";
            return null;
        }
        IMImageThumbnail thumbnail = IMImagesMgr.getInstance().loadThumbnail(
                userInfo.getMainPhotoFileID(), thumbWidth, thumbHeight);

        if (thumbnail == null) {
            Logger.logError("thumbnail == null");
            return null;
        }
        // Raw thumbnail buffer for the requested size, taken from the same loadThumbnail result as
        // the Bitmap and Uri getters.
        return thumbnail.getBuffer();
    }

    /**
     * 调试用代码: 获得最后一次记录的错误信息
     *
     * @return 最后一次记录的错误信息
     */
    public static String getLastError() {
        // Shared by all the getters and addDataChangedListener. The two request methods report
        // errors through their listeners instead.
        return lastError;
    }
}
