/*
 * Static entry point for the current user's account, log-in and messaging. Each method passes its
 * arguments straight to IMMyselfApi and returns whatever that returns, so IMMyself keeps no state
 * of its own. The nested interfaces are the callback shapes these calls and the receivers take.
 * Some report the outcome of one action (OnActionListener, OnActionProgressListener,
 * OnActionResultListener), others report events as they happen (log-in, connection, received text
 * and bitmaps). IMMyselfListener folds action results, connection changes and received messages
 * into one interface.
 */
package imsdk.data;

import am.imsdk.facade.IMMyselfApi;

import android.graphics.Bitmap;

/**
 * 当前用户 (the current user): account, log-in status and messaging. Every method forwards to
 * IMMyselfApi, which also holds init, register and login.
 */
public final class IMMyself
{
    /**
     * The states that getLoginStatus returns, and that OnLoginStatusChangedListener receives as
     * its old and new values.
     */
    public static enum LoginStatus
    {
        None, Logining, Logined, AutoLogining, Reconnecting
    }

    /**
     * Callback for a one-off action such as sendText; on failure, error carries the reason as
     * text.
     */
    public static interface OnActionListener
    {
        public void onSuccess();

        public void onFailure(String error);
    }

    /**
     * The callback that sendBitmap takes; it adds progress reports to the success and failure of
     * OnActionListener.
     */
    public static interface OnActionProgressListener
    {
        public void onSuccess();

        public void onFailure(String error);

        /**
         * @param progress 0 to 1
         */
        public void onProgress(double progress);
    }

    /**
     * For actions that yield a value; in the group tests, createGroup passes the new group ID here
     * as a String.
     */
    public static interface OnActionResultListener
    {
        public void onSuccess(Object result);

        public void onFailure(String error);
    }

    public static interface OnInitializedListener
    {
        public void onInitialized();
    }

    public static interface OnAutoLoginListener
    {
        public void onAutoLoginBegan();

        public void onAutoLoginSuccess();

        public void onAutoLoginFailure(boolean loginConflict);
    }

    public static interface OnConnectionChangedListener
    {
        public void onDisconnected(boolean loginConflict);

        public void onReconnected();
    }

    /**
     * Gets the status before and after each change, so a listener can react to a given transition
     * without storing the previous status itself.
     */
    public static interface OnLoginStatusChangedListener
    {
        public void onLoginStatusChanged(LoginStatus oldStatus, LoginStatus newStatus);
    }

    public static interface OnReceiveTextListener
    {
        /**
         * fromCustomUserID is the sender's custom user ID.
         */
        public void onReceiveText(String text, String fromCustomUserID, long serverSendTime);

        /**
         * A system text has no sender, which is why it has its own method without
         * fromCustomUserID.
         */
        public void onReceiveSystemText(String text, long serverSendTime);
    }

    /**
     * msgID is the message ID in lowercase hex; the same value is passed to all three methods.
     */
    public static interface OnReceiveBitmapListener
    {
        public void onReceiveBitmapMessage(String msgID, String fromCustomUserID, long serverSendTime);

        public void onReceiveBitmapProgress(double progress, String msgID, String fromCustomUserID, long serverSendTime);

        public void onReceiveBitmap(Bitmap bitmap, String msgID, String fromCustomUserID, long serverSendTime);
    }

    /**
     * One listener for all of the current user's events. clientActionTime is the value returned
     * by the call that started the action.
     */
    public static interface IMMyselfListener
    {
        public void onActionSuccess(String actionType, long clientActionTime);

        public void onActionFailure(String actionType, String error, long clientActionTime);

        public void onDisconnected(boolean loginConflict);

        public void onReconnected();

        public void onReceiveText(String text, String fromCustomUserID, long serverSendTime);

        public void onReceiveSystemText(String text, long serverSendTime);

        public void onReceiveBitmapMessage(String msgID, String fromCustomUserID, long serverSendTime);

        public void onReceiveBitmapProgress(double progress, String msgID, String fromCustomUserID, long serverSendTime);

        public void onReceiveBitmap(Bitmap bitmap, String msgID, String fromCustomUserID, long serverSendTime);
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private IMMyself()
    {
    }

    public static String getAppKey()
    {
        return IMMyselfApi.getAppKey();
    }

    public static boolean setCustomUserID(String customUserID)
    {
        // The boolean comes back unchanged from IMMyselfApi.setCustomUserID.
        return IMMyselfApi.setCustomUserID(customUserID);
    }

    /**
     * Never returns null.
     */
    public static String getCustomUserID()
    {
        return IMMyselfApi.getCustomUserID();
    }

    public static boolean setPassword(String password)
    {
        return IMMyselfApi.setPassword(password);
    }

    public static String getPassword()
    {
        return IMMyselfApi.getPassword();
    }

    public static void logout()
    {
        // In the group tests, IMMyselfGroup.isInitialized is false right after this returns, and
        // the next log-in syncs the group list again.
        IMMyselfApi.logout();
    }

    public static LoginStatus getLoginStatus()
    {
        return IMMyselfApi.getLoginStatus();
    }

    public static long sendText(String text, String toCustomUserID, long timeoutSeconds, OnActionListener listener)
    {
        // The returned long identifies this send; match it against the clientActionTime that
        // IMMyselfListener callbacks carry.
        return IMMyselfApi.sendText(text, toCustomUserID, timeoutSeconds, listener);
    }

    public static long sendBitmap(Bitmap bitmap, String toCustomUserID, long timeoutSeconds, OnActionProgressListener listener)
    {
        // Returns the same kind of action identifier as sendText.
        return IMMyselfApi.sendBitmap(bitmap, toCustomUserID, timeoutSeconds, listener);
    }

    public static void setOnReceiveBitmapListener(OnReceiveBitmapListener listener)
    {
        // Only the registration with IMMyselfApi happens here; IMMyself keeps no copy of the
        // listener.
        IMMyselfApi.setOnReceiveBitmapListener(listener);
    }
}
