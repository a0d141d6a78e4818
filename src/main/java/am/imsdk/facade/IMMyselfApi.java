/*
 * Acts as the static entry point for the signed-in user. It validates input, keeps the current
 * custom user id and the app-wide listeners in static fields, and turns public calls into
 * LoginAction, SendUserMsgTask and audio-sender work. The static initializer subscribes to
 * EventBus keys once per class load. Those observers filter incoming messages and status changes
 * and pass each one to both a specific listener and the general sListener. Login-type calls first
 * remove every observer of the login outcome keys and register their own, then reset and configure
 * the LoginAction singleton and start it, so only the latest attempt reports its outcome. init
 * must run first, because setCustomUserID and the login calls depend on the app key it stores.
 */
package am.imsdk.facade;

import am.base.lib.app.env.AppEnv;
import am.base.lib.config.AppConfig;
import app.net.socket.SocketClient;
import am.imsdk.action.BaseAction;
import am.imsdk.action.ChangePasswordAction;
import am.imsdk.action.LoginAction;
import am.imsdk.filetext.SendUserMsgTask;
import am.imsdk.command.CommandFactory;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMAudioSender;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.serverfile.ServerFileTask;
import am.imsdk.service.login.LoginStartup;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;
import imsdk.emoticon.GifEmotionUtils;

import android.content.Context;
import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.IMSystemMessage;

import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class IMMyselfApi {
    /**
     * Holds the current custom user id and starts as "". init sets it from the last login, the two
     * setters change it, and getCustomUserID reads it back with null mapped to "".
     */
    private static String sCustomUserID;
    /**
     * The general listener is told about every action result and incoming event, alongside the
     * specific listeners below. When it is null, nobody is notified.
     */
    private static IMMyself.IMMyselfListener sListener;
    private static IMMyself.OnReceiveTextListener sOnReceiveTextListener;
    private static IMMyself.OnReceiveBitmapListener sOnReceiveBitmapListener;
    private static IMMyself.OnConnectionChangedListener sOnConnectionChangedListener;
    /**
     * Receives the status posted with each "IMLoginStatusUpdated" event together with the current
     * status.
     */
    private static IMMyself.OnLoginStatusChangedListener sLoginStatusChangedListener;
    /**
     * Wall-clock milliseconds of the last accepted sendText or sendBitmap. The value 0 means none
     * yet, which turns off the one-second gate.
     */
    private static long sLastSendTextTimeMillis;
    /**
     * Handles each socket update according to the current login status. It may start an auto-login
     * or a reconnect; otherwise it only logs states it treats as unexpected. For None it does
     * nothing.
     */
    private static Observer sSocketUpdatedObserver = new Observer() {
        public final void update(final Observable observable, final Object data) {
            switch (IMPrivateMyself.getInstance().getLoginStatus()) {
                case None: {
                    break;
                }
                case AutoLogining: {
                    // With no login action, or one of type None, auto-login is attempted. When the
                    // socket is not connected, the handler stops right after the attempt. When it
                    // is connected, it goes on to check the action it may just have started.
                    if (LoginAction.getInstance() == null || LoginAction.getInstance().getType() == LoginAction.LoginType.None) {
                        if (CommandFactory.getInstance().getStatus() != SocketClient.ConnStatus.Connected) {
                            IMMyselfApi.tryAutoLogin();
                            break;
                        }
                        IMMyselfApi.tryAutoLogin();
                    }
                    // The remaining checks only log. A running, unfinished AutoLogin action is the
                    // expected case and ends in a plain break.
                    if (LoginAction.getInstance() == null) {
                        Logger.logError("IMActionLogin.getInstance() == null");
                        break;
                    }
                    if (LoginAction.getInstance().getType() != LoginAction.LoginType.AutoLogin) {
                        Logger.logError("IMActionLogin.getInstance().getType() != IMActionLoginType.AutoLogin");
                        Logger.logInfo(LoginAction.getInstance().getType().toString());
                        break;
                    }
                    if (LoginAction.getInstance().isOver()) {
                        Logger.logError("IMActionLogin.getInstance().isOver()");
                        break;
                    }
                    break;
                }
                case Reconnecting: {
                    // In Reconnecting with no action, a reconnect is started. tryReconnect refuses
                    // when the UID is unknown or the status does not fit, so the next null check
                    // can still log.
                    if (LoginAction.getInstance() == null) {
                        IMMyselfApi.tryReconnect();
                    }
                    if (LoginAction.getInstance() == null) {
                        Logger.logError("IMActionLogin.getInstance() == null");
                        break;
                    }
                    if (LoginAction.getInstance().getType() != LoginAction.LoginType.Reconnect) {
                        Logger.logError("IMActionLogin.getInstance().getType() != IMActionLoginType.Reconnect");
                        break;
                    }
                    if (LoginAction.getInstance().isOver()) {
                        Logger.logError("IMActionLogin.getInstance().isOver()");
                        break;
                    }
                    break;
                }
                case Logining: {
                    // Logining only checks that the running action is OneKeyLogin, PureLogin or
                    // PureRegister; it never starts one.
                    if (LoginAction.getInstance() == null) {
                        Logger.logError("IMActionLogin.getInstance() == null");
                        break;
                    }
                    if (LoginAction.getInstance().getType() != LoginAction.LoginType.OneKeyLogin && LoginAction.getInstance().getType() != LoginAction.LoginType.PureLogin && LoginAction.getInstance().getType() != LoginAction.LoginType.PureRegister) {
                        Logger.logError("IMActionLogin.getInstance().getType() != IMActionLoginType.OneKeyLogin && IMActionLogin.getInstance().getType() != IMActionLoginType.PureLogin && IMActionLogin.getInstance().getType() != IMActionLoginType.PureRegister");
                        break;
                    }
                    if (LoginAction.getInstance().isOver()) {
                        Logger.logError("IMActionLogin.getInstance().isOver()");
                        break;
                    }
                    break;
                }
                case Logined: {
                    // While logged in, a socket in Connecting or None with no login action in
                    // flight triggers tryReconnect. A Connected socket is only logged, and any
                    // other socket status is ignored.
                    switch (CommandFactory.getInstance().getStatus()) {
                        case Connecting:
                        case None: {
                            if (LoginAction.getInstance() != null) {
                                Logger.logError("IMActionLogin.getInstance() != null");
                                break;
                            }
                            IMMyselfApi.tryReconnect();
                            break;
                        }
                        case Connected: {
                            Logger.logError("IMSocket.getInstance().getStatus()=Connected");
                            break;
                        }
                    }
                    break;
                }
            }
        }
    };
    
    static {
        // A static block runs once per class load, so the observers added here are registered only
        // once, however often init is called.
        IMMyselfApi.sCustomUserID = "";
        IMMyselfApi.sLastSendTextTimeMillis = 0L;
        EventBus.getInstance().addObserver("SOCKET_UPDATED", IMMyselfApi.sSocketUpdatedObserver);
        EventBus.getInstance().addObserver("IMLoginStatusUpdated", new Observer() {
            public final void update(final Observable observable, final Object data) {
                // Entering Reconnecting is reported to both connection listeners as a non-conflict
                // disconnect (false). This happens before, and whether or not, a status-change
                // listener is set.
                if (IMPrivateMyself.getInstance().getLoginStatus() == IMMyself.LoginStatus.Reconnecting) {
                    if (IMMyselfApi.sOnConnectionChangedListener != null) {
                        IMMyselfApi.sOnConnectionChangedListener.onDisconnected(false);
                    }
                    if (IMMyselfApi.sListener != null) {
                        IMMyselfApi.sListener.onDisconnected(false);
                    }
                }
                if (IMMyselfApi.sLoginStatusChangedListener == null) {
                    return;
                }
                // The posted data must be a LoginStatus. It is passed as the first argument, with
                // the status read now as the second.
                if (!(data instanceof IMMyself.LoginStatus)) {
                    Logger.logError("!(data instanceof LoginStatus)");
                    return;
                }
                IMMyselfApi.sLoginStatusChangedListener.onLoginStatusChanged((IMMyself.LoginStatus)data, getLoginStatus());
            }
        });
        EventBus.getInstance().addObserver("IMReceiveText", new Observer() {
            public final void update(final Observable observable, final Object data) {
                // A text is delivered only when it is a received Normal message, the user is
                // Logined, and the message is addressed to this user's nonzero UID. Anything else
                // is dropped, and a log is written unless the user is simply not logged in.
                if (!(data instanceof IMUserMsg)) {
                    Logger.logError("!(data instanceof IMUserMsg)");
                    return;
                }
                final IMUserMsg imUserMsg = (IMUserMsg)data;
                if (!imUserMsg.mIsRecv) {
                    Logger.logError("!userMsg.mIsRecv");
                    return;
                }
                if (imUserMsg.mUserMsgType != IMUserMsg.UserMsgType.Normal) {
                    Logger.logError("userMsg.mUserMsgType != UserMsgType.Normal");
                    return;
                }
                if (getLoginStatus() != IMMyself.LoginStatus.Logined) {
                    return;
                }
                if (IMPrivateMyself.getInstance().getUID() == 0L) {
                    Logger.logError("IMPrivateMyself.getInstance().getUID() == 0");
                    return;
                }
                if (imUserMsg.getToUid() == 0L) {
                    Logger.logError("userMsg.getToUID() == 0");
                    return;
                }
                if (imUserMsg.getToUid() != IMPrivateMyself.getInstance().getUID()) {
                    Logger.logError("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID() , userMsg.getToUID()=" + imUserMsg.getToUid() + "IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());
                    return;
                }
                if (IMMyselfApi.sOnReceiveTextListener != null) {
                    // Both the text listener and sListener get the same content, sender id and
                    // server send time, in that order.
                    IMMyselfApi.sOnReceiveTextListener.onReceiveText(imUserMsg.mContent, imUserMsg.mFromCustomUserID, imUserMsg.mServerSendTime);
                }
                if (IMMyselfApi.sListener != null) {
                    IMMyselfApi.sListener.onReceiveText(imUserMsg.mContent, imUserMsg.mFromCustomUserID, imUserMsg.mServerSendTime);
                }
            }
        });
        EventBus.getInstance().addObserver("IMReceiveSystemText", new Observer() {
            public final void update(final Observable observable, final Object data) {
                // System texts skip the addressee checks; being logged in with a known UID is
                // enough.
                if (!(data instanceof IMSystemMessage)) {
                    Logger.logError("!(data instanceof IMSystemMessage)");
                    return;
                }
                final IMSystemMessage imSystemMessage = (IMSystemMessage)data;
                if (getLoginStatus() != IMMyself.LoginStatus.Logined) {
                    return;
                }
                if (IMPrivateMyself.getInstance().getUID() == 0L) {
                    Logger.logError("IMPrivateMyself.getInstance().getUID() == 0");
                    return;
                }
                if (IMMyselfApi.sOnReceiveTextListener != null) {
                    IMMyselfApi.sOnReceiveTextListener.onReceiveSystemText(imSystemMessage.mContent, imSystemMessage.mServerSendTime);
                }
                if (IMMyselfApi.sListener != null) {
                    IMMyselfApi.sListener.onReceiveSystemText(imSystemMessage.mContent, imSystemMessage.mServerSendTime);
                }
            }
        });
        EventBus.getInstance().addObserver("LoginConflict", new Observer() {
            public final void update(final Observable observable, final Object data) {
                // A conflict is handled only while logged in or auto-logining.
                if (!IMPrivateMyself.getInstance().isLogined() && IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.AutoLogining) {
                    return;
                }
                // Clearing the last login id makes the next init skip auto-login, because init
                // needs a non-empty id. The saved last password is left in place.
                IMAppSettings.getInstance().mLastLoginCustomUserID = "";
                IMAppSettings.getInstance().saveFile();
                // The status is set to None before the socket reconnects, so the socket observer's
                // None case ignores the resulting updates and no auto-login or reconnect is
                // started.
                IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
                CommandFactory.getInstance().reconnect();
                if (IMMyselfApi.sOnConnectionChangedListener != null) {
                    // Listeners hear true here, which sets a conflict apart from the false sent on
                    // entering Reconnecting.
                    IMMyselfApi.sOnConnectionChangedListener.onDisconnected(true);
                }
                if (IMMyselfApi.sListener != null) {
                    IMMyselfApi.sListener.onDisconnected(true);
                }
            }
        });
        EventBus.getInstance().addObserver("StopRecordingThenSendAudio", new Observer() {
            public final void update(final Observable observable, final Object data) {
                if (!(data instanceof IMUserMsg)) {
                    Logger.logError("!(data instanceof IMUserMsg)");
                    return;
                }
                final IMUserMsg imUserMsg = (IMUserMsg)data;
                // Audio send results go only to sListener, keyed "StopRecordingThenSendAudio" with
                // the message's client send time, and they are dropped when not on the UI thread.
                if (imUserMsg.mUserMsgType != IMUserMsg.UserMsgType.Audio) {
                    Logger.logError("userMsg.mUserMsgType != UserMsgType.Audio");
                    return;
                }
                if (!AppEnv.isUIThread()) {
                    Logger.logError("!DTAppEnv.isUIThread()");
                    return;
                }
                if (IMMyselfApi.sListener != null) {
                    IMMyselfApi.sListener.onActionSuccess("StopRecordingThenSendAudio", imUserMsg.mClientSendTime);
                }
            }
        });
        EventBus.getInstance().addObserver("StopRecordingThenSendAudioFailed", new Observer() {
            public final void update(final Observable observable, final Object data) {
                if (!(data instanceof IMUserMsg)) {
                    Logger.logError("!(data instanceof IMUserMsg)");
                    return;
                }
                final IMUserMsg imUserMsg = (IMUserMsg)data;
                if (imUserMsg.mUserMsgType != IMUserMsg.UserMsgType.Audio) {
                    Logger.logError("userMsg.mUserMsgType != UserMsgType.Audio");
                    return;
                }
                if (!AppEnv.isUIThread()) {
                    Logger.logError("!DTAppEnv.isUIThread()");
                    return;
                }
                if (IMMyselfApi.sListener != null) {
                    // A failure is reported with an empty error text.
                    IMMyselfApi.sListener.onActionFailure("StopRecordingThenSendAudio", "", imUserMsg.mClientSendTime);
                }
            }
        });
        EventBus.getInstance().addObserver("IMReceiveBitmapMessage", new Observer() {
            public final void update(final Observable observable, final Object data) {
                // The same filters as for text apply, except that the message must be of type
                // Photo.
                if (!(data instanceof IMUserMsg)) {
                    Logger.logError("!(data instanceof IMUserMsg)");
                    return;
                }
                final IMUserMsg imUserMsg = (IMUserMsg)data;
                if (!imUserMsg.mIsRecv) {
                    Logger.logError("!userMsg.mIsRecv");
                    return;
                }
                if (imUserMsg.mUserMsgType != IMUserMsg.UserMsgType.Photo) {
                    Logger.logError("userMsg.mUserMsgType != UserMsgType.Photo");
                    return;
                }
                if (getLoginStatus() != IMMyself.LoginStatus.Logined) {
                    return;
                }
                if (IMPrivateMyself.getInstance().getUID() == 0L) {
                    Logger.logError("IMPrivateMyself.getInstance().getUID() == 0");
                    return;
                }
                if (imUserMsg.getToUid() == 0L) {
                    Logger.logError("userMsg.getToUID() == 0");
                    return;
                }
                if (imUserMsg.getToUid() != IMPrivateMyself.getInstance().getUID()) {
                    Logger.logError("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID() ,userMsg.getToUID()=" + imUserMsg.getToUid());
                    return;
                }
                if (IMMyselfApi.sOnReceiveBitmapListener != null) {
                    // The message id is sent as lowercase hex; for example, mMsgID 255 becomes
                    // "ff".
                    IMMyselfApi.sOnReceiveBitmapListener.onReceiveBitmapMessage(Long.toHexString(imUserMsg.mMsgID), imUserMsg.mFromCustomUserID, imUserMsg.mServerSendTime);
                }
                if (IMMyselfApi.sListener != null) {
                    IMMyselfApi.sListener.onReceiveBitmapMessage(Long.toHexString(imUserMsg.mMsgID), imUserMsg.mFromCustomUserID, imUserMsg.mServerSendTime);
                }
            }
        });
        EventBus.getInstance().addObserver("IMReceiveBitmapProgress", new Observer() {
            public final void update(final Observable observable, final Object data) {
                if (!(data instanceof IMUserMsg)) {
                    Logger.logError("!(data instanceof IMUserMsg)");
                    return;
                }
                final IMUserMsg imUserMsg = (IMUserMsg)data;
                if (!imUserMsg.mIsRecv) {
                    Logger.logError("!userMsg.mIsRecv");
                    return;
                }
                if (imUserMsg.mUserMsgType != IMUserMsg.UserMsgType.Photo) {
                    Logger.logError("userMsg.mUserMsgType != UserMsgType.Photo");
                    return;
                }
                if (getLoginStatus() != IMMyself.LoginStatus.Logined) {
                    return;
                }
                if (IMPrivateMyself.getInstance().getUID() == 0L) {
                    Logger.logError("IMPrivateMyself.getInstance().getUID() == 0");
                    return;
                }
                if (imUserMsg.getToUid() == 0L) {
                    Logger.logError("userMsg.getToUID() == 0");
                    return;
                }
                if (imUserMsg.getToUid() != IMPrivateMyself.getInstance().getUID()) {
                    Logger.logError("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID() , userMsg.getToUID()=" + imUserMsg.getToUid());
                    return;
                }
                // Progress is read from the "progress" value in mExtraData. If that value is
                // missing or not numeric, the exception is printed and 0.0 is still reported.
                if (imUserMsg.mExtraData == null) {
                    Logger.logError("userMsg.mExtraData == null");
                    return;
                }
                double progress = 0.0;
                try {
                    progress = imUserMsg.mExtraData.getDouble("progress");
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
                if (IMMyselfApi.sOnReceiveBitmapListener != null) {
                    IMMyselfApi.sOnReceiveBitmapListener.onReceiveBitmapProgress(progress, Long.toHexString(imUserMsg.mMsgID), imUserMsg.mFromCustomUserID, imUserMsg.mServerSendTime);
                }
                if (IMMyselfApi.sListener != null) {
                    IMMyselfApi.sListener.onReceiveBitmapProgress(progress, Long.toHexString(imUserMsg.mMsgID), imUserMsg.mFromCustomUserID, imUserMsg.mServerSendTime);
                }
            }
        });
        EventBus.getInstance().addObserver("IMReceiveBitmap", new Observer() {
            public final void update(final Observable observable, final Object data) {
                if (!(data instanceof IMUserMsg)) {
                    Logger.logError("!(data instanceof IMUserMsg)");
                    return;
                }
                final IMUserMsg imUserMsg = (IMUserMsg)data;
                if (!imUserMsg.mIsRecv) {
                    Logger.logError("!userMsg.mIsRecv");
                    return;
                }
                if (imUserMsg.mUserMsgType != IMUserMsg.UserMsgType.Photo) {
                    Logger.logError("userMsg.mUserMsgType != UserMsgType.Photo");
                    return;
                }
                if (getLoginStatus() != IMMyself.LoginStatus.Logined) {
                    return;
                }
                if (IMPrivateMyself.getInstance().getUID() == 0L) {
                    Logger.logError("IMPrivateMyself.getInstance().getUID() == 0");
                    return;
                }
                if (imUserMsg.getToUid() == 0L) {
                    Logger.logError("userMsg.getToUID() == 0");
                    return;
                }
                if (imUserMsg.getToUid() != IMPrivateMyself.getInstance().getUID()) {
                    Logger.logError("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID() , userMsg.getToUID()=" + imUserMsg.getToUid());
                    return;
                }
                // The image is loaded through IMImagesMgr by the message's file id. An illegal id,
                // or a photo with no bitmap, ends delivery with only a log.
                final String fileID = imUserMsg.getFileID();
                if (!IMParamJudge.isFileIDLegal(fileID)) {
                    Logger.logError("!IMParamJudge.isFileIDLegal(fileID)");
                    return;
                }
                final IMImagePhoto photo = IMImagesMgr.getInstance().loadPhoto(fileID);
                if (photo.getBitmap() == null) {
                    Logger.logError("photo.getBitmap() == null");
                    return;
                }
                if (IMMyselfApi.sOnReceiveBitmapListener != null) {
                    IMMyselfApi.sOnReceiveBitmapListener.onReceiveBitmap(photo.getBitmap(), Long.toHexString(imUserMsg.mMsgID), imUserMsg.mFromCustomUserID, imUserMsg.mServerSendTime);
                }
                if (IMMyselfApi.sListener != null) {
                    IMMyselfApi.sListener.onReceiveBitmap(photo.getBitmap(), Long.toHexString(imUserMsg.mMsgID), imUserMsg.mFromCustomUserID, imUserMsg.mServerSendTime);
                }
            }
        });
    }
    
    public static boolean init(final Context context, final String appKey, final IMMyself.OnAutoLoginListener onAutoLoginListener) {
        // A null context stores an error that IMParamJudge.getLastError returns, then fails. An
        // illegal app key also returns false.
        if (context == null) {
            IMParamJudge.setLastError("context couldn't be null");
            return false;
        }
        if (!IMParamJudge.isAppKeyLegal(appKey)) {
            return false;
        }
        // Environment, config and server addresses are set up only when this context differs from
        // the one already held. A second init with the same context goes straight to the settings.
        if (AppEnv.getContext() != context) {
            AppEnv.setContext(context);
            AppEnv.setAppDirName("messaging.example");
            Logger.createDir(AppEnv.getAppDir());
            AppConfig.init();
            final Properties properties = AppEnv.getProperties();
            final String domain = (String)properties.get("sv_domain");
            final String host = (String)properties.get("sv_host");
            final String port = (String)properties.get("sv_port");
            // When all three sv_ properties exist, only the IM domain and address come from them:
            // no session key is set and no SIS connection is started. Otherwise built-in endpoints
            // are used, the app key becomes the session key, and the SIS connection starts.
            if (domain != null && host != null && port != null) {
                CommandFactory.getInstance().setImDomain(domain);
                CommandFactory.getInstance().setDefaultIMAddress(host + ":" + port);
            }
            else {
                CommandFactory.getInstance().setSisDomain("sis.messaging.example");
                CommandFactory.getInstance().setDefaultSisAddress("203.0.113.10:18000");
                CommandFactory.getInstance().setImDomain("gate.messaging.example");
                CommandFactory.getInstance().setDefaultIMAddress("203.0.113.20:443");
                CommandFactory.getInstance().setSessionKey(appKey);
                CommandFactory.getInstance().connectSis();
            }
            // The file server moves only when both fs_ keys are present.
            final String fileServerHost = (String)properties.get("fs_host");
            final String fileServerPort = (String)properties.get("fs_port");
            if (fileServerHost != null && fileServerPort != null) {
                ServerFileTask.sServerAddress = fileServerHost + ":" + fileServerPort;
            }
        }
        IMAppSettings.getInstance().readFromFile();
        // If the stored app key differs, cached emoticons and settings are discarded, and the
        // settings are saved again with the new key.
        if (!IMAppSettings.getInstance().mAppKey.equals(appKey)) {
            GifEmotionUtils.clearCache(AppEnv.getAppDir());
            IMAppSettings.resetInstance();
            IMAppSettings.getInstance().readFromFile();
            IMAppSettings.getInstance().mAppKey = appKey;
            IMAppSettings.getInstance().saveFile();
        }
        // A client data version of 0 or less clears the emoticon and user caches, then records
        // version 1 so later inits skip this step.
        if (IMAppSettings.getInstance().mClientDataVersion <= 0) {
            GifEmotionUtils.clearCache(AppEnv.getAppDir());
            IMUsersMgr.resetInstance();
            IMAppSettings.getInstance().mClientDataVersion = 1;
            IMAppSettings.getInstance().saveFile();
        }
        // The last login id becomes the current user before IMPrivateMyself is reinitialised and
        // read from file.
        IMMyselfApi.sCustomUserID = IMAppSettings.getInstance().mLastLoginCustomUserID;
        IMPrivateMyself.getInstance().reinit();
        IMPrivateMyself.getInstance().readFromFile();
        // Auto-login needs the auto-login flag, a non-empty last login id and a nonzero setup id.
        // Without them, init returns true and nothing more happens.
        if (IMAppSettings.getInstance().mAutoLogin && IMMyselfApi.sCustomUserID != null && IMMyselfApi.sCustomUserID.length() != 0 && IMAppSettings.getInstance().mSetupID != 0L) {
            // A stored login with no UID is wiped. Settings are reset except for the app key, the
            // user id is cleared, and init still returns true without logging in.
            if (IMPrivateMyself.getInstance().getUID() == 0L) {
                Logger.logError("IMPrivateMyself.getInstance().getUID() == 0");
                GifEmotionUtils.clearCache(AppEnv.getAppDir());
                IMAppSettings.resetInstance();
                IMAppSettings.getInstance().mAppKey = appKey;
                IMAppSettings.getInstance().saveFile();
                IMMyselfApi.sCustomUserID = "";
                IMPrivateMyself.getInstance().reinit();
                IMPrivateMyself.getInstance().readFromFile();
                return true;
            }
            // Earlier login observers are removed so these two are the only handlers. This flow
            // listens on "IMActionLogin_failed", whose data must be a Boolean that is passed on to
            // onAutoLoginFailure.
            removeLoginObservers();
            final long startTime = System.currentTimeMillis() / 1000L;
            EventBus.getInstance().addObserver("IMActionLogin_done", new Observer() {
                public final void update(final Observable observable, final Object data) {
                    if (onAutoLoginListener != null) {
                        onAutoLoginListener.onAutoLoginSuccess();
                    }
                    // The action name "autologin" goes to sListener, with no per-call listener.
                    IMMyselfApi.commonActionSuccess(null, "autologin", startTime);
                }
            });
            EventBus.getInstance().addObserver("IMActionLogin_failed", new Observer() {
                public final void update(final Observable observable, final Object data) {
                    if (!(data instanceof Boolean)) {
                        Logger.logError("!(data instanceof Boolean)");
                        return;
                    }
                    if (onAutoLoginListener != null) {
                        onAutoLoginListener.onAutoLoginFailure((boolean)data);
                    }
                    IMMyselfApi.commonActionFailure(null, "autologin", startTime);
                }
            });
            if (onAutoLoginListener != null) {
                // onAutoLoginBegan is handed to AppEnv.postDelayed rather than called here. It
                // fires only if the current id and password pass validation when the runnable
                // runs.
                AppEnv.postDelayed(0L, new Runnable() {
                    @Override
                    public final void run() {
                        if (!IMParamJudge.isCustomUserIDLegal(IMMyself.getCustomUserID())) {
                            Logger.logError("!IMParamJudge.isCustomUserIDLegal(IMMyself.getCustomUserID()), IMMyself.getCustomUserID()=" + IMMyself.getCustomUserID());
                            return;
                        }
                        if (!IMParamJudge.isPasswordLegal(IMMyself.getPassword())) {
                            Logger.logError("!IMParamJudge.isPasswordLegal(IMMyself.getPassword())");
                            return;
                        }
                        onAutoLoginListener.onAutoLoginBegan();
                    }
                });
            }
            // The status is set first so that tryAutoLogin and the socket observer see AutoLogining.
            // The login action opens the connection itself, so its Connected event arrives at step 1.
            IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.AutoLogining);
            IMMyselfApi.tryAutoLogin();
        }
        return true;
    }
    
    public static boolean setCustomUserID(final String customUserID) {
        // A legal app key is taken as proof that init has run.
        if (!IMParamJudge.isAppKeyLegal(IMMyself.getAppKey())) {
            IMParamJudge.setLastError("You should init first!");
            return false;
        }
        // instanceof is false for null, so null is rejected here. The next check then lets the
        // empty string through even though it is not a legal id, which clears the user.
        if (!(customUserID instanceof String)) {
            return false;
        }
        if (!IMParamJudge.isCustomUserIDLegal(customUserID) && customUserID != null && customUserID.length() != 0) {
            return false;
        }
        // Passing the String object already held returns true without a logout or reload.
        if (IMMyselfApi.sCustomUserID == customUserID) {
            return true;
        }
        // A change in any status other than None logs out first. The private user state is then
        // reloaded for the new id.
        if (IMMyself.getLoginStatus() != IMMyself.LoginStatus.None) {
            IMMyself.logout();
        }
        IMMyselfApi.sCustomUserID = customUserID;
        IMPrivateMyself.getInstance().reinit();
        IMPrivateMyself.getInstance().readFromFile();
        return true;
    }
    
    /**
     * Runs the same checks and reload as setCustomUserID but never logs out, so the login status
     * and socket stay as they are.
     */
    public static boolean privateSetCustomUserID(final String customUserID) {
        if (!IMParamJudge.isAppKeyLegal(IMMyself.getAppKey())) {
            IMParamJudge.setLastError("You should init first!");
            return false;
        }
        if (!(customUserID instanceof String)) {
            return false;
        }
        if (!IMParamJudge.isCustomUserIDLegal(customUserID) && customUserID != null && customUserID.length() != 0) {
            return false;
        }
        if (IMMyselfApi.sCustomUserID == customUserID) {
            return true;
        }
        IMMyselfApi.sCustomUserID = customUserID;
        IMPrivateMyself.getInstance().reinit();
        IMPrivateMyself.getInstance().readFromFile();
        return true;
    }
    
    public static boolean setPassword(final String password) {
        // Follows the same rule as setCustomUserID: null is rejected, the empty string is
        // accepted, and anything else must be legal. Unlike that method, it needs no prior init.
        if (!(password instanceof String)) {
            return false;
        }
        if (!IMParamJudge.isPasswordLegal(password) && password != null && password.length() != 0) {
            return false;
        }
        if (IMPrivateMyself.getInstance().getPassword() == password) {
            return true;
        }
        // A change made while in any status other than None logs out before the password is
        // replaced.
        if (IMMyself.getLoginStatus() != IMMyself.LoginStatus.None) {
            IMMyself.logout();
        }
        IMPrivateMyself.getInstance().setPassword(password);
        return true;
    }
    
    public static void modifyPassword(final String oldPassword, final String newPassword, final IMMyself.OnActionListener onActionListener) {
        // Uses a default timeout of 15 seconds.
        modifyPassword(oldPassword, newPassword, 15L, onActionListener);
    }
    
    public static void modifyPassword(final String oldPassword, final String newPassword, final long timeoutSeconds, final IMMyself.OnActionListener onActionListener) {
        final ChangePasswordAction changePasswordAction = new ChangePasswordAction();
        changePasswordAction.newPassword = newPassword;
        changePasswordAction.oldPassword = oldPassword;
        // Failure goes through AroundUsersHelper, which only forwards the message. Success goes
        // through ChatHistoryHelper, which reports success and then stores and saves newPassword.
        // The private password is therefore updated only on the done-end callback.
        changePasswordAction.failedListener = new AroundUsersHelper(onActionListener);
        changePasswordAction.actionDoneEndListener = new ChatHistoryHelper(onActionListener, newPassword);
        changePasswordAction.timeoutSeconds = timeoutSeconds;
        changePasswordAction.start();
    }
    
    public static String getPassword() {
        return IMPrivateMyself.getInstance().getPassword();
    }
    
    public static boolean isLogined() {
        return IMPrivateMyself.getInstance().getLoginStatus().equals(IMMyself.LoginStatus.Logined);
    }
    
    public static long register(final long timeoutSeconds, final IMMyself.OnActionListener onActionListener) {
        // startTime is whole seconds (5,999 ms gives 5). It is returned on every path so the
        // caller can match it to the startTime in sListener callbacks.
        final long startTime = System.currentTimeMillis() / 1000L;
        // The id and password must be legal and the app key non-empty. Each failure goes through
        // commonActionFailure, and the start time is still returned.
        if (!IMParamJudge.isCustomUserIDLegal(getCustomUserID())) {
            commonActionFailure(onActionListener, "register", startTime);
            return startTime;
        }
        if (!IMParamJudge.isPasswordLegal(getPassword())) {
            commonActionFailure(onActionListener, "register", startTime);
            return startTime;
        }
        if (getAppKey().length() == 0) {
            commonActionFailure(onActionListener, "register", startTime, "appKey不能为空");
            return startTime;
        }
        removeLoginObservers();
        // The success observer reports "register" and does nothing else; the login flow below also
        // calls LoginStartup.
        EventBus.getInstance().addObserver("IMActionLogin_done", new Observer() {
            public final void update(final Observable observable, final Object data) {
                commonActionSuccess(onActionListener, "register", startTime);
            }
        });
        // Login flows listen for failure on "IMActionUserLogin_failed", while init uses
        // "IMActionLogin_failed"; removeLoginObservers removes all three keys.
        EventBus.getInstance().addObserver("IMActionUserLogin_failed", new Observer() {
            public final void update(final Observable observable, final Object data) {
                // A null failure payload is reported as an empty error string. A payload that is
                // not a String is logged, and nothing is reported.
                Object message = data;
                if (data == null) {
                    message = "";
                }
                if (!(message instanceof String)) {
                    Logger.logError("!(data instanceof String)");
                    return;
                }
                final String error = (String)message;
                commonActionFailure(onActionListener, "register", startTime, error);
            }
        });
        // The LoginAction singleton is reset, then filled from current state: known UID, custom
        // id, the app key as token, and the private password.
        LoginAction.resetInstance();
        LoginAction.getInstance().setType(LoginAction.LoginType.PureRegister);
        LoginAction.getInstance().timeoutSeconds = timeoutSeconds;
        LoginAction.getInstance().knownUid = IMPrivateMyself.getInstance().getUID();
        LoginAction.getInstance().customUserId = IMMyself.getCustomUserID();
        LoginAction.getInstance().token = IMAppSettings.getInstance().mAppKey;
        LoginAction.getInstance().setPassword(IMPrivateMyself.getInstance().getPassword());
        LoginAction.getInstance().start();
        return startTime;
    }
    
    public static long login() {
        // Defaults are normal login, timeout 0 and no listener, so results reach only sListener.
        return login(false, 0L, null);
    }
    
    public static long login(final boolean oneKeyLogin, final long timeoutSeconds, final IMMyself.OnActionListener onActionListener) {
        final long startTime = System.currentTimeMillis() / 1000L;
        String actionName;
        // The action name used in callbacks is "login" for one-key login and
        // "loginWithAutoRegister" otherwise.
        if (oneKeyLogin) {
            actionName = "login";
        }
        else {
            actionName = "loginWithAutoRegister";
        }
        final String action = actionName;
        // One-key login accepts a null or empty id and password, and rejects only non-empty
        // illegal ones. A normal login needs both to be legal.
        if (oneKeyLogin) {
            if (!IMParamJudge.isCustomUserIDLegal(getCustomUserID()) && getCustomUserID() != null && getCustomUserID().length() != 0) {
                commonActionFailure(onActionListener, action, startTime);
                return startTime;
            }
        }
        else if (!IMParamJudge.isCustomUserIDLegal(getCustomUserID())) {
            commonActionFailure(onActionListener, action, startTime);
            return startTime;
        }
        if (oneKeyLogin) {
            if (!IMParamJudge.isPasswordLegal(getPassword()) && getPassword() != null && getPassword().length() != 0) {
                commonActionFailure(onActionListener, action, startTime);
                return startTime;
            }
        }
        else if (!IMParamJudge.isPasswordLegal(getPassword())) {
            commonActionFailure(onActionListener, action, startTime);
            return startTime;
        }
        if (getAppKey().length() == 0) {
            commonActionFailure(onActionListener, action, startTime, "appKey不能为空");
            return startTime;
        }
        removeLoginObservers();
        EventBus.getInstance().addObserver("IMActionLogin_done", new Observer() {
            public final void update(final Observable observable, final Object data) {
                // The login startup work runs before success is reported.
                LoginStartup.onLoginDone(AppEnv.getContext());
                commonActionSuccess(onActionListener, action, startTime);
            }
        });
        EventBus.getInstance().addObserver("IMActionUserLogin_failed", new Observer() {
            public final void update(final Observable observable, final Object data) {
                Object message = data;
                if (data == null) {
                    message = "";
                }
                if (!(message instanceof String)) {
                    Logger.logError("!(data instanceof String)");
                    return;
                }
                final String error = (String)message;
                commonActionFailure(onActionListener, action, startTime, error);
            }
        });
        // One-key login with no id set reuses the stored one-key credentials, but only when both
        // the id and the password are stored. A stored id without a password is logged and not
        // applied.
        if (oneKeyLogin && IMMyself.getCustomUserID().length() == 0 && IMAppSettings.getInstance().mOneKeyLoginCustomUserID != null && IMAppSettings.getInstance().mOneKeyLoginCustomUserID.length() != 0) {
            if (IMAppSettings.getInstance().mOneKeyLoginPassword != null && IMAppSettings.getInstance().mOneKeyLoginPassword.length() != 0) {
                // These calls go through IMMyself, so any logout or reload that IMMyself's setters
                // perform happens before the action is configured.
                IMMyself.setCustomUserID(IMAppSettings.getInstance().mOneKeyLoginCustomUserID);
                IMMyself.setPassword(IMAppSettings.getInstance().mOneKeyLoginPassword);
            }
            else {
                Logger.logError("IMAppSettings.getInstance().mOneKeyLoginPassword == null || IMAppSettings.getInstance().mOneKeyLoginPassword.length() == 0");
            }
        }
        // An empty password is replaced by a fixed default string, so the action below never
        // receives an empty password.
        if (IMPrivateMyself.getInstance().getPassword().length() == 0) {
            IMPrivateMyself.getInstance().setPassword("www.messaging.example");
        }
        LoginAction.resetInstance();
        // The type comes from the flag alone: OneKeyLogin or PureLogin.
        LoginAction.getInstance().setType(oneKeyLogin ? LoginAction.LoginType.OneKeyLogin : LoginAction.LoginType.PureLogin);
        LoginAction.getInstance().timeoutSeconds = timeoutSeconds;
        LoginAction.getInstance().knownUid = IMPrivateMyself.getInstance().getUID();
        LoginAction.getInstance().customUserId = IMMyself.getCustomUserID();
        LoginAction.getInstance().token = IMAppSettings.getInstance().mAppKey;
        LoginAction.getInstance().setPassword(IMPrivateMyself.getInstance().getPassword());
        LoginAction.getInstance().start();
        return startTime;
    }
    
    public static void logout() {
        // Only the saved last login id and password are cleared. sCustomUserID, the private
        // password and the registered observers stay, so a later login can reuse them.
        IMAppSettings.getInstance().mLastLoginCustomUserID = "";
        IMAppSettings.getInstance().mLastLoginPassword = "";
        IMAppSettings.getInstance().saveFile();
        IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
        // The status is set to None before the socket closes, so the socket observer's None case
        // takes no action on the resulting update.
        CommandFactory.getInstance().closeSocket();
    }
    
    public static long sendText(final String content, final String toCustomUserID) {
        // Uses a default timeout of 10 seconds and no listener.
        return sendText(content, toCustomUserID, 10L, null);
    }
    
    public static long sendText(final String content, final String toCustomUserID, final long timeoutSeconds, final IMMyself.OnActionListener onActionListener) {
        final long startTime = System.currentTimeMillis() / 1000L;
        if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
            commonActionFailure(onActionListener, "sendText", startTime);
            return startTime;
        }
        if (!IMParamJudge.isTextLegal(content)) {
            commonActionFailure(onActionListener, "sendText", startTime);
            return startTime;
        }
        // at most one message per second
        if (IMMyselfApi.sLastSendTextTimeMillis != 0L && System.currentTimeMillis() - IMMyselfApi.sLastSendTextTimeMillis < 1000L) {
            // Example: a send at 10,000 ms followed by one at 10,600 ms fails (600 < 1000), while
            // one at 11,000 ms passes. sendBitmap shares this timestamp.
            commonActionFailure(onActionListener, "sendText", startTime, "发送频率太快");
            return startTime;
        }
        // The time is recorded before the message is built, so a send that fails after this point
        // still blocks the next one for a second.
        IMMyselfApi.sLastSendTextTimeMillis = System.currentTimeMillis();
        final IMUserMsg unsentMsg;
        // The unsent message is keyed by recipient and startTime in seconds. A null result ends
        // the call with only a log.
        if ((unsentMsg = IMUserMsgsMgr.getInstance().getUnsentMsg(toCustomUserID, startTime)) == null) {
            Logger.logError("userMsg == null");
            return startTime;
        }
        unsentMsg.mToCustomUserID = toCustomUserID;
        unsentMsg.mContent = content;
        unsentMsg.mUserMsgType = IMUserMsg.UserMsgType.Normal;
        // The message, its history key and recent contacts are saved and their events posted
        // before sending. The message therefore stays in the local history and at the front of
        // recent contacts even when the send later fails.
        unsentMsg.saveFile();
        final IMUserChatMsgHistory chatMsgHistory;
        if ((chatMsgHistory = IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory(toCustomUserID)) == null) {
            Logger.logError("history == null");
            return startTime;
        }
        chatMsgHistory.addSendMsgKey(unsentMsg.mClientSendTime);
        chatMsgHistory.saveFile();
        EventBus.getInstance().post(chatMsgHistory.getNewMsgNotificationKey());
        IMPrivateRecentContacts.getInstance().addUserToFront(toCustomUserID);
        IMPrivateRecentContacts.getInstance().saveFile();
        EventBus.getInstance().post(IMPrivateRecentContacts.getRecentContactsChangedAction());
        final SendUserMsgTask sendUserMsgTask = new SendUserMsgTask();
        sendUserMsgTask.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {
            @Override
            public final void onActionDoneEnd() {
                // On success the history key is updated from the sent message and saved again. On
                // error only the listeners are told, and the history keeps the entry added above.
                chatMsgHistory.updateMsgKey(unsentMsg);
                chatMsgHistory.saveFile();
                commonActionSuccess(onActionListener, "sendText", startTime);
            }
        };
        sendUserMsgTask.doneWithErrorListener = new BaseAction.OnDoneWithErrorListener() {
            @Override
            public final void onDoneWithError(final String error) {
                commonActionFailure(onActionListener, "sendText", startTime, error);
            }
        };
        // The task also gets startTime, the same seconds value the message was created under.
        sendUserMsgTask.msg = unsentMsg;
        sendUserMsgTask.timeoutSeconds = timeoutSeconds;
        sendUserMsgTask.startTimeSeconds = startTime;
        sendUserMsgTask.start();
        return startTime;
    }
    
    public static boolean startRecording(final String toCustomUserID) {
        // An illegal id returns false without touching the recorder.
        if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
            return false;
        }
        return IMAudioSender.getInstance().startRecordingToUser(toCustomUserID);
    }
    
    public static long stopRecording(final boolean needSend, final long timeoutSeconds, final IMMyself.OnActionListener onActionListener) {
        final long startTime = System.currentTimeMillis() / 1000L;
        // A false return from stopRecording is reported as "IMSDK Error" to onActionListener only,
        // synchronously, and sListener hears nothing. Later results use the callbacks below under
        // "SendAudio"; onRecordingFinished does nothing.
        if (!IMAudioSender.getInstance().stopRecording(needSend, timeoutSeconds, new IMAudioSender.OnAudioSenderListener() {
            @Override
            public final void onRecordingFinished() {
            }
            
            @Override
            public final void onReadTimeout() {
                commonActionFailure(onActionListener, "SendAudio", startTime);
            }
            
            @Override
            public final void onSendFailed() {
                commonActionFailure(onActionListener, "SendAudio", startTime);
            }
            
            @Override
            public final void onSendSucceeded() {
                commonActionSuccess(onActionListener, "SendAudio", startTime);
            }
        }, startTime) && onActionListener != null) {
            onActionListener.onFailure("IMSDK Error");
        }
        return startTime;
    }
    
    public static long sendBitmap(final Bitmap bitmap, final String toCustomUserID, final long timeoutSeconds, final IMMyself.OnActionProgressListener onActionProgressListener) {
        final long startTime = System.currentTimeMillis() / 1000L;
        // sendBitmap calls listeners directly instead of using commonActionFailure, so these
        // failures skip the UI-thread check and are delivered synchronously.
        if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
            if (onActionProgressListener != null) {
                onActionProgressListener.onFailure(IMParamJudge.getLastError());
            }
            if (IMMyselfApi.sListener != null) {
                IMMyselfApi.sListener.onActionFailure("sendBitmap", IMParamJudge.getLastError(), startTime);
            }
            return startTime;
        }
        // This uses the same one-second gate and shared timestamp as sendText.
        if (IMMyselfApi.sLastSendTextTimeMillis != 0L && System.currentTimeMillis() - IMMyselfApi.sLastSendTextTimeMillis < 1000L) {
            if (onActionProgressListener != null) {
                onActionProgressListener.onFailure("发送频率太快");
            }
            if (IMMyselfApi.sListener != null) {
                IMMyselfApi.sListener.onActionFailure("sendBitmap", "发送频率太快", startTime);
            }
            return startTime;
        }
        IMMyselfApi.sLastSendTextTimeMillis = System.currentTimeMillis();
        final IMImagePhoto photo;
        (photo = IMImagesMgr.getInstance().addPhoto(bitmap)).saveFile();
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fileID", photo.mFileID);
            jsonObject.put("width", photo.getBitmap().getWidth());
            jsonObject.put("height", photo.getBitmap().getHeight());
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            Logger.logError("jsonObject.put error! jsonObject=" + jsonObject + " fileID=" + photo.mFileID + " width=" + photo.getBitmap().getWidth() + " height=" + photo.getBitmap().getHeight());
            if (onActionProgressListener != null) {
                onActionProgressListener.onFailure("IMSDK Error");
            }
            if (IMMyselfApi.sListener != null) {
                IMMyselfApi.sListener.onActionFailure("sendBitmap", "IMSDK Error", startTime);
            }
            return startTime;
        }
        // Unlike sendText, the results of getUnsentMsg and getChatMsgHistory are used without a
        // null check.
        final IMUserMsg unsentMsg = IMUserMsgsMgr.getInstance().getUnsentMsg(toCustomUserID, startTime);
        unsentMsg.mToCustomUserID = toCustomUserID;
        unsentMsg.mContent = jsonObject.toString();
        unsentMsg.mUserMsgType = IMUserMsg.UserMsgType.Photo;
        unsentMsg.saveFile();
        final IMUserChatMsgHistory chatMsgHistory;
        (chatMsgHistory = IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory(toCustomUserID)).addSendMsgKey(unsentMsg.mClientSendTime);
        chatMsgHistory.saveFile();
        EventBus.getInstance().post(chatMsgHistory.getNewMsgNotificationKey());
        IMPrivateRecentContacts.getInstance().addUserToFront(toCustomUserID);
        IMPrivateRecentContacts.getInstance().saveFile();
        EventBus.getInstance().post(IMPrivateRecentContacts.getRecentContactsChangedAction());
        final SendUserMsgTask sendUserMsgTask = new SendUserMsgTask();
        sendUserMsgTask.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {
            @Override
            public final void onActionDoneEnd() {
                chatMsgHistory.updateMsgKey(unsentMsg);
                chatMsgHistory.saveFile();
                if (onActionProgressListener != null) {
                    onActionProgressListener.onSuccess();
                }
                if (IMMyselfApi.sListener != null) {
                    // Success is reported as "SendBitmap", while the checks above report failure
                    // as "sendBitmap".
                    IMMyselfApi.sListener.onActionSuccess("SendBitmap", startTime);
                }
            }
        };
        // Task progress is divided by 100 before it is passed on; for example, 45 becomes 0.45.
        sendUserMsgTask.progressListener = new BaseAction.OnProgressListener() {
            @Override
            public final void onProgress(final double progress) {
                if (onActionProgressListener != null) {
                    onActionProgressListener.onProgress(progress / 100.0);
                }
            }
        };
        sendUserMsgTask.doneWithErrorListener = new BaseAction.OnDoneWithErrorListener() {
            @Override
            public final void onDoneWithError(final String error) {
                if (onActionProgressListener != null) {
                    onActionProgressListener.onFailure(error);
                }
                if (IMMyselfApi.sListener != null) {
                    IMMyselfApi.sListener.onActionFailure("SendBitmap", error, startTime);
                }
            }
        };
        sendUserMsgTask.msg = unsentMsg;
        // A timeout of 0 or less leaves the task's default timeout in place.
        if (timeoutSeconds > 0L) {
            sendUserMsgTask.timeoutSeconds = timeoutSeconds;
        }
        sendUserMsgTask.startTimeSeconds = startTime;
        sendUserMsgTask.start();
        return startTime;
    }
    
    public static void setListener(final IMMyself.IMMyselfListener sListener) {
        IMMyselfApi.sListener = sListener;
    }
    
    public static String getCustomUserID() {
        if (IMMyselfApi.sCustomUserID != null) {
            return IMMyselfApi.sCustomUserID;
        }
        return "";
    }
    
    public static String getAppKey() {
        // A null app key is normalised to "" and stored, so callers such as register and login can
        // call length() on the result.
        if (IMAppSettings.getInstance().mAppKey == null) {
            IMAppSettings.getInstance().mAppKey = "";
        }
        return IMAppSettings.getInstance().mAppKey;
    }
    
    public static IMMyself.LoginStatus getLoginStatus() {
        return IMPrivateMyself.getInstance().getLoginStatus();
    }
    
    protected static void commonActionSuccess(final IMMyself.OnActionListener onActionListener, final String actionName, final long startTime) {
        // Off the UI thread nothing is delivered; the call is only logged. On it, each set
        // listener is handed to AppEnv.postDelayed with zero delay instead of being called here.
        if (!AppEnv.isUIThread()) {
            Logger.logError("!DTAppEnv.isUIThread()");
            return;
        }
        if (onActionListener != null) {
            AppEnv.postDelayed(0L, new Runnable() {
                @Override
                public final void run() {
                    onActionListener.onSuccess();
                }
            });
        }
        if (IMMyselfApi.sListener != null) {
            AppEnv.postDelayed(0L, new Runnable() {
                @Override
                public final void run() {
                    IMMyselfApi.sListener.onActionSuccess(actionName, startTime);
                }
            });
        }
    }
    
    protected static void commonActionFailure(final IMMyself.OnActionListener onActionListener, final String actionName, final long startTime) {
        // The error text is whatever IMParamJudge last recorded, which is the validation failure
        // that led here.
        commonActionFailure(onActionListener, actionName, startTime, IMParamJudge.getLastError());
    }
    
    protected static void commonActionFailure(final IMMyself.OnActionListener onActionListener, final String actionName, final long startTime, final String error) {
        if (!AppEnv.isUIThread()) {
            Logger.logError("!DTAppEnv.isUIThread()");
            return;
        }
        if (onActionListener != null) {
            AppEnv.postDelayed(0L, new Runnable() {
                @Override
                public final void run() {
                    onActionListener.onFailure(error);
                }
            });
        }
        if (IMMyselfApi.sListener != null) {
            AppEnv.postDelayed(0L, new Runnable() {
                @Override
                public final void run() {
                    IMMyselfApi.sListener.onActionFailure(actionName, error, startTime);
                }
            });
        }
    }
    
    public static void setOnReceiveTextListener(final IMMyself.OnReceiveTextListener sOnReceiveTextListener) {
        IMMyselfApi.sOnReceiveTextListener = sOnReceiveTextListener;
    }
    
    public static void setOnReceiveBitmapListener(final IMMyself.OnReceiveBitmapListener sOnReceiveBitmapListener) {
        IMMyselfApi.sOnReceiveBitmapListener = sOnReceiveBitmapListener;
    }
    
    public static void setOnConnectionChangedListener(final IMMyself.OnConnectionChangedListener sOnConnectionChangedListener) {
        IMMyselfApi.sOnConnectionChangedListener = sOnConnectionChangedListener;
    }
    
    /**
     * Removes every observer of all three login outcome keys, including those from init's
     * auto-login or an earlier login, so only the next registration hears the outcome.
     */
    private static void removeLoginObservers() {
        EventBus.getInstance().removeObservers("IMActionLogin_done");
        EventBus.getInstance().removeObservers("IMActionUserLogin_failed");
        EventBus.getInstance().removeObservers("IMActionLogin_failed");
    }
    
    public static long getLastSendTextTimeMillis() {
        return IMMyselfApi.sLastSendTextTimeMillis;
    }
    
    /**
     * Requires the auto-login flag, a known UID, a status of None or AutoLogining, and a non-empty
     * password. It registers no observers, so whatever is on the login keys, such as init's pair,
     * receives the outcome.
     */
    private static void tryAutoLogin() {
        if (!IMAppSettings.getInstance().mAutoLogin) {
            return;
        }
        if (IMPrivateMyself.getInstance().getUID() == 0L) {
            Logger.logError("IMPrivateMyself.getInstance().getUID() == 0");
            return;
        }
        if (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.None && IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.AutoLogining) {
            Logger.logError("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.None && IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.AutoLogining");
            return;
        }
        if (IMPrivateMyself.getInstance().getPassword() == null || IMPrivateMyself.getInstance().getPassword().length() == 0) {
            Logger.logError("IMPrivateMyself.getInstance().getPassword() == null || IMPrivateMyself.getInstance().getPassword().length() == 0");
            return;
        }
        LoginAction.resetInstance();
        LoginAction.getInstance().setType(LoginAction.LoginType.AutoLogin);
        LoginAction.getInstance().knownUid = IMPrivateMyself.getInstance().getUID();
        LoginAction.getInstance().customUserId = IMPrivateMyself.getInstance().getCustomUserID();
        LoginAction.getInstance().token = IMAppSettings.getInstance().mAppKey;
        LoginAction.getInstance().setPassword(IMPrivateMyself.getInstance().getPassword());
        LoginAction.getInstance().start();
    }
    
    private static void tryReconnect() {
        if (IMPrivateMyself.getInstance().getUID() == 0L) {
            Logger.logError("IMPrivateMyself.getInstance().getUID() == 0");
            return;
        }
        // If logged in with the socket Connected, nothing happens. If logged in without a
        // connection, the status switches to Reconnecting. Any other status must already be
        // Reconnecting to go on.
        if (IMPrivateMyself.getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined) {
            if (CommandFactory.getInstance().getStatus() == SocketClient.ConnStatus.Connected) {
                Logger.logError("IMSocket.getInstance().getStatus() == DTSocketStatus.Connected");
                return;
            }
            IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.Reconnecting);
        }
        if (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Reconnecting) {
            Logger.logError("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Reconnecting");
            return;
        }
        // Only the done key gets a handler. On success, both reconnect listeners are told and
        // "reconnect" is reported through commonActionSuccess.
        removeLoginObservers();
        final long startTime = System.currentTimeMillis() / 1000L;
        EventBus.getInstance().addObserver("IMActionLogin_done", new Observer() {
            public final void update(final Observable observable, final Object data) {
                if (IMMyselfApi.sListener != null) {
                    IMMyselfApi.sListener.onReconnected();
                }
                if (IMMyselfApi.sOnConnectionChangedListener != null) {
                    IMMyselfApi.sOnConnectionChangedListener.onReconnected();
                }
                IMMyselfApi.commonActionSuccess(null, "reconnect", startTime);
            }
        });
        LoginAction.resetInstance();
        // Unlike register and login, no timeout is set on this action.
        LoginAction.getInstance().setType(LoginAction.LoginType.Reconnect);
        LoginAction.getInstance().knownUid = IMPrivateMyself.getInstance().getUID();
        LoginAction.getInstance().customUserId = IMPrivateMyself.getInstance().getCustomUserID();
        LoginAction.getInstance().token = IMAppSettings.getInstance().mAppKey;
        LoginAction.getInstance().setPassword(IMPrivateMyself.getInstance().getPassword());
        LoginAction.getInstance().start();
    }
    
    public static void setOnLoginStatusChangedListener(final IMMyself.OnLoginStatusChangedListener sLoginStatusChangedListener) {
        IMMyselfApi.sLoginStatusChangedListener = sLoginStatusChangedListener;
    }
}
