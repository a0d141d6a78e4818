/*
 * Drives a single login attempt as a two-step action held in a replaceable static instance.
 * validateParams checks the type, ID, password and app key, sets the login status and init flags
 * on IMPrivateMyself, and subscribes to socket updates. Step 1 waits for a connected socket. Step
 * 2 sends the command for the type: password login or register, registration, uid login, or setup
 * login. A reply stores cmdResult and calls done(), and onActionDone then binds the uid, saves
 * credentials in IMAppSettings and posts "IMActionLogin_done"; failures go through onFailed, whose
 * effect depends on the type. Each reply listener, failure listener and the socket observer first
 * checks that this object is still the current instance and not over, so replies to a replaced
 * attempt are ignored.
 */
package am.imsdk.action;

import app.net.socket.Command;
import app.net.socket.SocketClient;
import am.imsdk.command.CommandFactory;
import am.imsdk.command.user.GetSetupId;
import am.imsdk.command.user.Login;
import am.imsdk.command.user.PureLogin;
import am.imsdk.command.user.Register;
import am.imsdk.command.user.SetupLoginRequest;
import am.imsdk.facade.IMMyselfApi;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import android.util.SparseArray;

import imsdk.data.IMMyself;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginAction extends BaseAction {
    /**
     * Holds the current attempt, which every listener compares itself against. Setting it to null
     * is how an attempt stops accepting replies, and volatile makes a replacement made on one
     * thread visible to other threads.
     */
    private static volatile LoginAction instance = null;

    private LoginAction() {
        // There are two steps: first wait for a connected socket, then send the login command.
        stepCount = 2;
    }

    /**
     * This may be null after onFailed or onActionDone has cleared it; the shown callers only
     * compare against it.
     */
    public static LoginAction getInstance() {
        return instance;
    }

    /**
     * Unsubscribes the old action's socket observer so it stops reacting, then installs a fresh
     * None-typed action. The new action needs a type before validateParams, which fails on None.
     */
    public static void resetInstance() {
        synchronized (LoginAction.class) {
            if (instance != null && instance.socketObserver != null) {
                EventBus.getInstance().removeObserver(instance.socketObserver);
            }
            instance = new LoginAction();
        }
    }

    /**
     * Values 1 to 3 are logins started by the user and 10 to 11 resume an existing session.
     * validateParams, onActionDone and onFailed all branch on this split.
     */
    public enum LoginType {

        None(0),

        PureLogin(1),
        PureRegister(2),
        OneKeyLogin(3),

        Reconnect(10),
        AutoLogin(11)

        ;

        private final int value;
        /**
         * Maps each numeric value to its constant; it is filled once by the static block from
         * values().
         */
        private static final SparseArray valueMap;

        LoginType(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        static {
            valueMap = new SparseArray();
            for (LoginType type : values()) {
                valueMap.put(type.value, type);
            }
        }

        /**
         * An unknown value such as 5 finds no entry, so it logs and returns null.
         */
        private static LoginType fromValue(int value) {
            LoginType type = (LoginType) valueMap.get(value);
            if (type == null) {
                Logger.logError("type == null");
                return null;
            }
            return type;
        }
    }

    /**
     * Starts as None, which validateParams rejects, so setType must be called first.
     */
    private LoginType type = LoginType.None;

    /**
     * Stops at the first bad parameter, failing through failWithIMSDKError. When every check
     * passes, it updates the shared login state and installs the socket observer, so it must run
     * before runStep.
     */
    @Override
    public final void validateParams() {
        if (type == null) {
            failWithIMSDKError();
            return;
        }
        if (type == LoginType.None) {
            failWithIMSDKError();
            return;
        }
        // one-key login may come without a password: registration then makes a random one
        if (password == null && type == LoginType.OneKeyLogin) {
            password = "";
        }
        if (password == null) {
            failWithIMSDKError();
            return;
        }
        // An empty password is allowed only for one-key login, where requestCustomLogin later
        // generates one.
        if (password.length() == 0 && type != LoginType.OneKeyLogin) {
            failWithIMSDKError();
            return;
        }
        // A non-zero uid here means the ID is known to the customer-service manager, and such IDs
        // are refused. privateMyself is assigned before failing, as it is at the end of a
        // successful validation.
        if (IMCustomerServiceMgr.getInstance().getUIDByCustomUserID(customUserId) != 0) {
            privateMyself = IMPrivateMyself.getInstance();
            fail("Client can't login customer service account");
            return;
        }
        if (type == LoginType.OneKeyLogin) {
            // A null ID fails this instanceof test. An empty ID is still accepted for one-key
            // login: "" passes, while a non-empty illegal ID fails. Every other type needs a legal
            // ID.
            if (!(customUserId instanceof String)) {
                failWithIMSDKError();
                return;
            }
            if (IMParamJudge.isCustomUserIDLegal(customUserId) == false
                    && customUserId != null
                    && customUserId.length() != 0) {
                failWithIMSDKError();
                return;
            }
        }
        else {
            if (IMParamJudge.isCustomUserIDLegal(customUserId) == false) {
                failWithIMSDKError();
                return;
            }
        }
        if (type == LoginType.OneKeyLogin) {
            if (!(password instanceof String)) {
                failWithIMSDKError();
                return;
            }
            // The password follows the same rule: it is non-null by now, and an empty one is
            // allowed for one-key login.
            if (IMParamJudge.isPasswordLegal(password) == false
                    && password != null
                    && password.length() != 0) {
                failWithIMSDKError();
                return;
            }
            // With no ID, any known uid is discarded, so step 2 registers instead of logging in by
            // uid.
            if (customUserId == null
                    || customUserId.length() == 0)
            {
                knownUid = 0;
            }
        }
        else {
            if (IMParamJudge.isPasswordLegal(password) == false) {
                failWithIMSDKError();
                return;
            }
        }
        // token is checked as an app key.
        if (IMParamJudge.isAppKeyLegal(token) == false) {
            failWithIMSDKError();
            return;
        }
        // Logins started by the user set Logining and clear the in-fact init flags. Resumed
        // sessions mark every init flag as done. onActionDone later requires the status set here
        // to still match the type.
        if (type == LoginType.PureLogin
                || type == LoginType.PureRegister
                || type == LoginType.OneKeyLogin)
        {
            IMPrivateMyself.getInstance()
                    .setLoginStatus(IMMyself.LoginStatus.Logining);
            IMPrivateMyself.getInstance().resetCustomUserInfoInitedInFact(false);
            IMPrivateMyself.getInstance().setGroupInfoInitedInFact(false);
            IMPrivateMyself.getInstance().setRelationsInitedInFact(false);
            IMPrivateMyself.getInstance().setAppInfoInitedInFact(false);
            IMPrivateMyself.getInstance().saveFile();
        }
        else if (type == LoginType.Reconnect) {
            IMPrivateMyself.getInstance()
                    .setLoginStatus(IMMyself.LoginStatus.Reconnecting);
            IMPrivateMyself.getInstance().setCustomUserInfoInited(true);
            IMPrivateMyself.getInstance().setGroupInfoInited(true);
            IMPrivateMyself.getInstance().setRelationsInited(true);
            IMPrivateMyself.getInstance().setAppInfoInited(true);
            IMPrivateMyself.getInstance().saveFile();
        }
        else if (type == LoginType.AutoLogin) {
            IMPrivateMyself.getInstance()
                    .setLoginStatus(IMMyself.LoginStatus.AutoLogining);
            IMPrivateMyself.getInstance().setCustomUserInfoInited(true);
            IMPrivateMyself.getInstance().setGroupInfoInited(true);
            IMPrivateMyself.getInstance().setRelationsInited(true);
            IMPrivateMyself.getInstance().setAppInfoInited(true);
            IMPrivateMyself.getInstance().saveFile();
        }
        else {
            Logger.logError("onActionBegan mType error! mType = " + type);
        }
        // An observer left by an earlier validation of this object is removed, so at most one
        // reacts to each update.
        if (socketObserver != null) {
            EventBus.getInstance().removeObserver(socketObserver);
        }
        socketObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // The observer unsubscribes itself once this attempt is over or has been replaced.
                if (isOver()
                        || LoginAction.getInstance() != LoginAction.this) {
                    EventBus.getInstance().removeObserver(this);
                    return;
                }
                if (CommandFactory.getInstance().getStatus() == SocketClient.ConnStatus.Connected) {
                    // A Connected update is only expected while step 1 waits; at any other step it
                    // is treated as a network failure.
                    if (getCurrentStep() != 1) {
                        failWithNetworkError();
                    }
                    else {
                        nextStep();
                    }
                }
                else if (CommandFactory.getInstance().getStatus() == SocketClient.ConnStatus.None) {
                    CommandFactory.getInstance().reconnect();
                }
            }
        };
        EventBus.getInstance().addObserver("SOCKET_UPDATED", socketObserver);
        // Recorded so onActionDone can ignore a reply if the IMPrivateMyself instance has since
        // changed.
        privateMyself = IMPrivateMyself.getInstance();
    }
    @Override
    public final void runStep(int stepNumber) {
        switch (stepNumber) {
            case 1: {
                // If the socket is already connected, the action moves straight to step 2.
                // Otherwise it reconnects and leaves the socket observer to advance when a
                // Connected update arrives.
                if (CommandFactory.getInstance().getStatus() == SocketClient.ConnStatus.Connected) {
                    nextStep();
                }
                else {
                    CommandFactory.getInstance().reconnect();
                }
                return;
            }
            case 2: {
                // The connection is checked again here because it may have dropped between the
                // steps.
                if (CommandFactory.getInstance().getStatus() != SocketClient.ConnStatus.Connected) {
                    failWithNetworkError();
                    return;
                }
                switch (type) {
                    case PureLogin: {
                        requestPasswordLogin(true);
                    } break;
                    case PureRegister: {
                        // A non-zero knownUid is taken to mean the ID already exists, so
                        // registration is refused.
                        if (knownUid != 0) {
                            fail("CustomUserID Already Exist");
                            return;
                        }
                        requestPasswordLogin(false);
                    } break;
                    case OneKeyLogin: {
                        // Without a uid the action registers, with an empty ID or password if none
                        // was given: the server reply supplies "cid" and generatePassword fills
                        // the password. With a uid it logs in by uid.
                        if (knownUid == 0) {
                            if (customUserId == null) {
                                customUserId = "";
                            }
                            if (password == null) {
                                password = "";
                            }
                            requestCustomLogin();
                            return;
                        }
                        requestUidLogin();
                    } break;
                    case Reconnect:
                    case AutoLogin: {
                        // Resumed sessions log in by uid together with the stored setup id, so a
                        // uid is required.
                        if (knownUid == 0) {
                            failWithIMSDKError();
                            return;
                        }
                        requestSetupLogin();
                    } break;
                    default:
                        Logger.logError("mType error! mType=" + type);
                        break;
                }
            } break;
            default:
                Logger.logError("stepNumber error! stepNumber=" + stepNumber);
                break;
        }
    }
    @Override
    public final void onReset() {

    }
    /**
     * Runs after done() and applies the reply only while this attempt is still current for the
     * same user and the same IMPrivateMyself. It clears instance early, so later callbacks from
     * this attempt are ignored, and it reports problems with the reply through failAfterDone.
     */
    @Override
    public final void onActionDone() {
        // A null customUserId passes this check, as in one-key login with no ID, and so does an ID
        // equal to the current user's.
        if (customUserId != null
                && customUserId.equals(IMMyself.getCustomUserID()) == false)
        {
            return ;
        }
        if (instance != this) {
            return ;
        }
        if (privateMyself != IMPrivateMyself.getInstance()) {
            return ;
        }
        instance = null;
        // Logins started by the user drop the stored team IDs; resumed sessions keep them.
        if (type != LoginType.Reconnect
                && type != LoginType.AutoLogin)
        {
            IMPrivateMyself.getInstance().setTeamIDs(
                    new ArrayList<Long>());
            IMPrivateMyself.getInstance().saveFile();
        }
        // The status must still be the one validateParams set for this type. Otherwise the reply
        // is dropped with only a log entry.
        switch (type) {
            case PureLogin:
            case PureRegister:
            case OneKeyLogin: {
                if (IMPrivateMyself.getInstance().getLoginStatus()
                        != IMMyself.LoginStatus.Logining) {
                    Logger.logError("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Logining");
                    return ;
                }
            }
            break;
            case Reconnect: {
                if (IMPrivateMyself.getInstance().getLoginStatus()
                        != IMMyself.LoginStatus.Reconnecting) {
                    Logger.logError("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Reconnecting");
                    return ;
                }
            }
            break;
            case AutoLogin: {
                if (IMPrivateMyself.getInstance().getLoginStatus()
                        != IMMyself.LoginStatus.AutoLogining) {
                    Logger.logError("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.AutoLogining");
                    return ;
                }
            }
            break;
            default: {
                Logger.logError("mType error! mType = "
                        + type);
                return ;
            }
        }
        if (cmdResult == null) {
            failAfterDone("IMSDK Error");
            return;
        }
        boolean gotNewCustomUserId = false;
        long uid = 0;
        long timeoutSeconds = 0;
        try
        {
            // uid and sid are both required. getLong throws JSONException when a key is missing,
            // which is caught below, and a zero value for either is also rejected. sid is stored
            // as the factory's timeout.
            uid = cmdResult.getLong("uid");
            timeoutSeconds = cmdResult.getLong("sid");
            if (uid == 0) {
                failAfterDone("IMSDK Server Error");
                return ;
            }
            if (timeoutSeconds == 0) {
                failAfterDone("IMSDK Server Error");
                return ;
            }
            CommandFactory.getInstance().setUserId(uid);
            CommandFactory.getInstance().setTimeoutSeconds(timeoutSeconds);
            // An empty ID is replaced by the server's "cid", checked for legality and made the
            // current user's ID. gotNewCustomUserId lets the one-key block below remember it.
            if (customUserId == null
                    || customUserId.length() == 0)
            {
                customUserId = cmdResult.getString("cid");
                if (!IMParamJudge.isCustomUserIDLegal(customUserId)) {
                    failAfterDone("IMSDK Error");
                    return;
                }
                IMMyselfApi.privateSetCustomUserID(customUserId);

                gotNewCustomUserId = true;
            }
            IMUsersMgr.getInstance().bindCustomUserID(customUserId, uid);
            IMUsersMgr.getInstance().saveFile();
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
            Logger.logError("mCmdJsonObjectResult.get error! mCmdJsonObjectResult=" + cmdResult);
            Logger.logInfo(ex.toString());

            failAfterDone("IMSDK Server error");
            return ;
        }
        // This fills the profile password only when it is empty; when knownUid is 0 it is
        // overwritten below anyway.
        if (IMPrivateMyself.getInstance().getPassword().length() == 0) {
            IMPrivateMyself.getInstance().setPassword(password);
        }
        // A knownUid of 0 means the account was identified by this reply rather than beforehand,
        // so the binding and the profile are rebuilt for it.
        if (knownUid == 0) {
            if (uid == 0) {
                Logger.logError("uid == 0");
                return ;
            }

            IMUsersMgr.getInstance().bindCustomUserID(customUserId, uid);
            IMUsersMgr.getInstance().saveFile();

            if (type != LoginType.AutoLogin
                    && type != LoginType.Reconnect)
            {
                IMPrivateMyself.getInstance().reinit();
                instance = null; // reinit left a None-typed action; with none, a later drop re-logs in
            }

            IMPrivateMyself.getInstance().setPassword(password);
            IMPrivateMyself.getInstance().saveFile();

            // If the rebuilt profile has no uid, the method returns with only a log entry and the
            // status stays as it was.
            if (IMPrivateMyself.getInstance().getUID()
                    == 0)
            {
                Logger.logError("IMPrivateMyself.getInstance().getUID() == 0");
                return ;
            }
        }
        // Each type then takes a different init path: pure and one-key logins reset the init
        // status, registration marks everything inited, and resumed sessions call completeInit.
        IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.Logined);
        if (type == LoginType.PureLogin
                || type == LoginType.OneKeyLogin)
        {
            IMPrivateMyself.getInstance().resetInitStatus();
        }
        else if (type == LoginType.PureRegister) {
            IMPrivateMyself.getInstance().markAllInited();
        }
        else {
            IMPrivateMyself.getInstance().completeInit();
        }
        // If no setup id is stored, one is requested; otherwise the stored id is sent with a setup
        // login request.
        if (IMAppSettings.getInstance().mSetupID == 0) {
            new GetSetupId().send();
        }
        else {
            SetupLoginRequest setupLoginCmd = new SetupLoginRequest();
            setupLoginCmd.setupId =
                    IMAppSettings.getInstance().mSetupID;
            setupLoginCmd.send();
        }
        // customUserId cannot be null here: it was either given or read from "cid", and getString
        // throws rather than returning null.
        if (customUserId.equals(
                IMPrivateMyself.getInstance().getCustomUserID()) == false
                )
        {
            Logger.logError("!mCustomUserID.equals(IMPrivateMyself.getInstance().getCustomUserID())");
            return;
        }
        IMAppSettings.getInstance().mLastLoginCustomUserID =
                IMPrivateMyself.getInstance().getCustomUserID();

        IMAppSettings.getInstance().mLastLoginPassword =
                IMPrivateMyself.getInstance().getPassword();

        // One-key login stores the ID and password only when the server assigned a new ID and the
        // stored one-key ID is empty or different. If the stored ID matches but its password
        // differs, only a log entry is written.
        if (type == LoginType.OneKeyLogin) {
            if (IMAppSettings.getInstance().mOneKeyLoginCustomUserID == null
                    || IMAppSettings.getInstance().mOneKeyLoginCustomUserID.length() == 0
                    || !IMAppSettings.getInstance().mOneKeyLoginCustomUserID.equals(customUserId))
            {
                if (gotNewCustomUserId) {
                    if (IMAppSettings.getInstance().mOneKeyLoginCustomUserID != null
                            && IMAppSettings.getInstance().mOneKeyLoginCustomUserID.length() > 0)
                    {
                        Logger.logError("IMAppSettings.getInstance().mOneKeyLoginCustomUserID.length() > 0 , mOneKeyLoginCustomUserID= " + IMAppSettings.getInstance().mOneKeyLoginCustomUserID);
                    }
                    IMAppSettings.getInstance().mOneKeyLoginCustomUserID =
                            IMPrivateMyself.getInstance().getCustomUserID();

                    IMAppSettings.getInstance().mOneKeyLoginPassword =
                            IMPrivateMyself.getInstance().getPassword();
                }
            }
            else {
                if (IMAppSettings.getInstance().mOneKeyLoginPassword != null
                        && IMAppSettings.getInstance().mOneKeyLoginPassword.length() != 0
                        && !IMAppSettings.getInstance().mOneKeyLoginPassword.equals(password))
                {
                    Logger.logError("!IMAppSettings.getInstance().mOneKeyLoginPassword.equals(mPassword)");
                }
            }
        }
        IMAppSettings.getInstance().saveFile();
        // Posted before the final check on the last-login ID, so listeners hear of success even
        // when that check logs an error.
        EventBus.getInstance().post("IMActionLogin_done");
        if (IMAppSettings.getInstance().mLastLoginCustomUserID == null
                || IMAppSettings.getInstance().mLastLoginCustomUserID.length() == 0)
        {
            Logger.logError("IMAppSettings.getInstance().mLastLoginCustomUserID.length() == 0 , mLastLoginCustomUserID=" + IMAppSettings.getInstance().mLastLoginCustomUserID);
            return;
        }
    }
    // onActionDone checks the reply after done() has ended the action, where fail() does nothing
    private void failAfterDone(String errorDescription) {
        // onActionDone has already cleared instance, and onFailed acts only for the current
        // instance, so it is restored here and onFailed clears it again.
        instance = this;
        onFailed(errorDescription);
    }
    /**
     * Only the current instance handles a failure, and only once, because it clears instance
     * first.
     */
    @Override
    public final void onFailed(String errorDescription) {
        if (instance != this) {
            return;
        }
        instance = null;
        // Logins started by the user give up completely. The status becomes None, the socket is
        // closed, the last-login ID is cleared and IMActionUserLogin_failed is posted with the
        // message.
        switch (type) {
            case PureLogin:
            case PureRegister:
            case OneKeyLogin: {
                IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
                CommandFactory.getInstance().closeSocket();
                IMAppSettings.getInstance().mLastLoginCustomUserID = "";
                IMAppSettings.getInstance().saveFile();
                EventBus.getInstance().post("IMActionUserLogin_failed", errorDescription);
            }
            break;
            case Reconnect: {
                // Only these exact strings end a resumed session; any other failure just calls
                // reconnect.
                if (errorDescription.equals("Wrong Password")
                        || errorDescription.equals("Login Conflict"))
                {
                    IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
                    CommandFactory.getInstance().closeSocket();
                    IMAppSettings.getInstance().mLastLoginCustomUserID = "";
                    IMAppSettings.getInstance().saveFile();
                    EventBus.getInstance().post("LoginConflict", errorDescription);
                }
                else {
                    CommandFactory.getInstance().reconnect();
                }
            }
            break;
            case AutoLogin: {
                if (errorDescription.equals("Wrong Password")
                        || errorDescription.equals("Login Conflict"))
                {
                    IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
                    CommandFactory.getInstance().closeSocket();
                    IMAppSettings.getInstance().mLastLoginCustomUserID = "";
                    IMAppSettings.getInstance().saveFile();
                    // The posted flag is true only for a login conflict, so "Wrong Password" posts
                    // false.
                    EventBus.getInstance().post("IMActionLogin_failed", errorDescription.equals("Login Conflict"));
                    EventBus.getInstance().post("LoginConflict", errorDescription);
                }
                else {
                    CommandFactory.getInstance().reconnect();
                    EventBus.getInstance().post("IMActionLogin_failed", false);
                }
                // Only AutoLogin installs a fresh None-typed instance after failing; the other
                // types leave instance null.
                resetInstance();
            }
            break;
            default:
                break;
        }
    }
    public final void setType(LoginType loginActionType) {
        type = loginActionType;
    }
    public final LoginType getType() {
        return type;
    }

    /**
     * A null or empty password is ignored with a log entry and the field keeps its old value.
     * One-key login instead gets "" from validateParams when no password was set.
     */
    public final void setPassword(String password) {
        if (password == null
                || password.length() == 0)
        {
            Logger.logError("password is null");
            return ;
        }

        this.password = password;
    }

    private IMPrivateMyself privateMyself;

    /**
     * knownUid, customUserId and token are set by callers before validateParams. A knownUid of 0
     * means the server reply must identify the account.
     */
    public long knownUid;
    public String customUserId;
    private String password;
    public String token;

    /**
     * Each reply listener sets this just before calling done(), and onActionDone reads it.
     */
    JSONObject cmdResult = null;

    private Observer socketObserver;

    /**
     * Sends a registration command and uses PasswordCallback for failures. A successful reply ends
     * the action through done().
     */
    private void requestCustomLogin() {
        Register cmdRegister = new Register();

        if (instance != LoginAction.this
                || isOver())
        {
            return;
        }

        // registration without a password falls back to a randomly generated one
        if (password == null
                || password.length() == 0)
        {
            password = generatePassword();
        }

        cmdRegister.customUserId = customUserId;
        cmdRegister.password = password;
        cmdRegister.appKey = token;
        cmdRegister.commonFailedListener = new PasswordCallback(this);
        cmdRegister.recvEndListener = new Command.OnRecvEndListener() {
            @Override
            public void onRecvEnd(JSONObject receivedJson) {
                if (instance != LoginAction.this
                        || isOver())
                {
                    return;
                }
                cmdResult = receivedJson;

                done();
            }
        };
        cmdRegister.send();
    }

    /**
     * Ten random bytes, each written as two lowercase hex digits, give a 20-character password;
     * for example, byte 0x0a becomes "0a". Masking with 0xff stops negative bytes from
     * sign-extending.
     */
    private static String generatePassword() {
        byte[] bytes = new byte[10];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Logs in with the known uid and password, and CommonCallback maps any failures.
     */
    private void requestUidLogin() {
        Login cmdLogin = new Login();

        if (instance != LoginAction.this
                || isOver())
        {
            return;
        }

        cmdLogin.uid = knownUid;
        cmdLogin.password = password;
        cmdLogin.appKey = token;
        cmdLogin.commonFailedListener = new CommonCallback(this);
        cmdLogin.recvEndListener = new Command.OnRecvEndListener() {
            @Override
            public void onRecvEnd(JSONObject receivedJson) {
                if (instance != LoginAction.this
                        || isOver())
                {
                    return;
                }
                cmdResult = receivedJson;

                done();
            }
        };
        cmdLogin.send();
    }

    /**
     * Setup login for resumed sessions needs a stored setup id. It uses ConflictCallback so that a
     * conflict produces the exact string onFailed treats as final.
     */
    private void requestSetupLogin() {
        if (IMAppSettings.getInstance().mSetupID == 0) {
            failWithIMSDKError();
            return;
        }

        Login cmdLogin = new Login();

        if (instance != LoginAction.this
                || isOver())
        {
            return;
        }

        cmdLogin.uid = knownUid;
        cmdLogin.password = password;
        cmdLogin.appKey = token;
        cmdLogin.autoLogin = true;
        cmdLogin.setupId = IMAppSettings.getInstance().mSetupID;
        cmdLogin.commonFailedListener = new ConflictCallback(this);
        cmdLogin.recvEndListener = new Command.OnRecvEndListener() {
            @Override
            public void onRecvEnd(JSONObject receivedJson) {
                if (instance != LoginAction.this
                        || isOver()) {
                    return;
                }
                cmdResult = receivedJson;

                done();
            }
        };
        cmdLogin.send();
    }
    /**
     * isLogin true logs in an existing ID and false registers it. The inline failure listener maps
     * errors the same way CommonCallback does.
     */
    private void requestPasswordLogin(boolean isLogin) {
        PureLogin cmdPureLogin = new PureLogin();

        if (instance != LoginAction.this
                || isOver())
        {
            return;
        }

        if (IMParamJudge.isCustomUserIDLegal(customUserId) == false) {
            failWithIMSDKError();
        }
        cmdPureLogin.login = isLogin;
        cmdPureLogin.customUserId = customUserId;
        cmdPureLogin.password = password;
        cmdPureLogin.appKey = token;
        cmdPureLogin.commonFailedListener = new Command.OnCommonFailedListener() {
            @Override
            public void onCommonFailed(Command.FailureType failureType, long errorCode, JSONObject errorJson) {
                if (instance != LoginAction.this
                        || isOver())
                {
                    return;
                }
                if (failureType == Command.FailureType.RecvError) {
                    if (100 == errorCode) {
                        fail("Wrong Password");
                        return;
                    }
                    // Unknown error
                    fail(errorJson != null ? errorJson.toString() : "Error code:" + errorCode);
                    return;
                }
                CommandFactory.getInstance().reconnect();
            }
        };
        cmdPureLogin.recvEndListener = new Command.OnRecvEndListener() {
            @Override
            public void onRecvEnd(JSONObject receivedJson) {
                if (instance != LoginAction.this
                        || isOver())
                {
                    return;
                }
                cmdResult = receivedJson;

                done();
            }
        };
        cmdPureLogin.send();
    }
}
