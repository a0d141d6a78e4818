/*
 * Handles the server's push of a one-to-one user message. Each push is parsed by a
 * UserMsgLoadTask, checked against the logged-in user and routed by message type. Text, custom,
 * friendship and group messages are stored locally, acknowledged with a receipt command and
 * announced on the EventBus. Audio and photo messages may first download their file, and the
 * download callbacks finish the work through the static sendReceipt and storeUnreadMessage
 * helpers. File-text messages are downloaded, rewritten to their plain type and dispatched a
 * second time.
 */
package am.imsdk.c.b;

import app.net.socket.CommandPush;
import am.imsdk.action.BaseAction;
import am.imsdk.filetext.UserMsgLoadTask;
import am.imsdk.serverfile.FileDownloader;
import am.imsdk.command.CommandType;
import am.imsdk.command.team.SetUserRelationCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserCustomMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import imsdk.data.IMMyself;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class UserMsgReceiver extends CommandPush
{
    /**
     * Static, so it counts pushes across all instances, including pushes that arrive while logged
     * out.
     */
    private static int heartbeatCount = 0;

    public UserMsgReceiver()
    {
        // Sets the push command type this handler answers.
        this.commandType = CommandType.IM_PUSH_CMD_IM_USER_MSG.getValue();
    }

    @Override
    public final void onRecvSuccess(JSONObject json)
    {
        // 每收到5次推送发送一次心跳事件
        if (++heartbeatCount % 5 == 0)
        {
            EventBus.getInstance().post("heartbeat");
        }

        // The heartbeat count runs before this check, so only the message is discarded when the
        // user is not logged in.
        if (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined)
        {
            return;
        }

        // A new task for each push; the anonymous listeners capture it to read the parsed userMsg
        // once loading ends.
        final UserMsgLoadTask loadTask = new UserMsgLoadTask();

        // Load failures are ignored: nothing is logged and no receipt is sent.
        loadTask.failedListener = new BaseAction.OnActionFailedListener()
        {
            @Override
            public void onActionFailed(String error)
            {
            }
        };

        loadTask.actionDoneEndListener = new BaseAction.OnActionDoneEndListener()
        {
            @Override
            public void onActionDoneEnd()
            {
                // Checks run in order: no parse result, Unit type, illegal sender or recipient
                // custom ID, a recipient other than the current user, zero message ID, zero server
                // time. Each failure drops the message without a receipt, and every failure except
                // the first is logged.
                if (loadTask.userMsg == null)
                {
                    return;
                }

                if (loadTask.userMsg.mUserMsgType == IMUserMsg.UserMsgType.Unit)
                {
                    Logger.logError("userMsg.mUserMsgType == UserMsgType.Unit");
                    return;
                }

                if (!IMParamJudge.isCustomUserIDLegal(loadTask.userMsg.mFromCustomUserID))
                {
                    Logger.logError("!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID),userMsg.mFromCustomUserID=" + loadTask.userMsg.mFromCustomUserID);
                    return;
                }

                if (!IMParamJudge.isCustomUserIDLegal(loadTask.userMsg.mToCustomUserID))
                {
                    Logger.logError("!IMParamJudge.isCustomUserIDLegal(userMsg.mToCustomUserID),userMsg.mToCustomUserID=" + loadTask.userMsg.mToCustomUserID);
                    return;
                }

                if (loadTask.userMsg.getToUid() != IMPrivateMyself.getInstance().getUID())
                {
                    Logger.logError("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID()");
                    return;
                }

                if (loadTask.userMsg.mMsgID == 0)
                {
                    Logger.logError("userMsg.mMsgID == 0");
                    return;
                }

                if (loadTask.userMsg.mServerSendTime == 0)
                {
                    Logger.logError("userMsg.mServerSendTime == 0");
                    return;
                }

                dispatchMessage(loadTask.userMsg);
            }

        };

        // The JSON is set after both listeners and just before start, so the task has all its
        // inputs when it runs.
        loadTask.json = json;

        loadTask.start();
    }

    /**
     * Acknowledges a message to the server with its message ID and sender UID. A null message,
     * zero ID or zero sender UID is logged and skipped. Content longer than 400 characters is
     * skipped silently, so a 401-character message gets no receipt while a 400-character one does.
     */
    static void sendReceipt(final IMUserMsg userMsg)
    {
        if (userMsg == null)
        {
            Logger.logError("userMsg == null");
            return;
        }

        if (userMsg.mMsgID == 0)
        {
            Logger.logError("userMsg.mMsgID == 0");
            return;
        }

        if (userMsg.getFromUid() == 0)
        {
            Logger.logError("userMsg.getFromUID() == 0");
            return;
        }

        if (userMsg.mContent.length() > 400)
        {
            return;
        }

        // No listeners are attached, so the result of this send is not observed here.
        final UserMsgReceivedCmd userMsgReceivedCmd = new UserMsgReceivedCmd();
        userMsgReceivedCmd.mMsgID = userMsg.mMsgID;
        userMsgReceivedCmd.mFromUID = userMsg.getFromUid();

        userMsgReceivedCmd.send();
    }

    /**
     * Records a received message as unread in the sender's chat history and moves the sender to
     * the front of recent contacts. The key is inserted at index 0, so the newest message comes
     * first; message 42 becomes "R_42". The sender ID must be legal, mIsRecv must be set and the
     * ID must be non-zero, or nothing changes. Calling it twice adds the key twice and counts the
     * message twice, so callers test isLocalFileExist first.
     */
    static void storeUnreadMessage(final IMUserMsg userMsg)
    {
        if (!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID))
        {
            Logger.logError("!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID),userMsg.mFromCustomUserID=" + userMsg.mFromCustomUserID);
            return;
        }

        if (!userMsg.mIsRecv)
        {
            Logger.logError("!userMsg.mIsRecv");
            return;
        }

        if (userMsg.mMsgID == 0)
        {
            Logger.logError("userMsg.mMsgID == 0");
            return;
        }

        final IMUserChatMsgHistory chatMsgHistory = IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory(userMsg.mFromCustomUserID);

        chatMsgHistory.mAryUserMsgKeys.add(0, "R_" + userMsg.mMsgID);

        ++chatMsgHistory.mUnreadMessageCount;

        // Each store is saved before its change event is posted: first the history, then the
        // recent contacts.
        chatMsgHistory.saveFile();

        EventBus.getInstance().post(chatMsgHistory.getNewMsgNotificationKey());

        IMPrivateRecentContacts.getInstance().addUserToFront(userMsg.mFromCustomUserID);

        IMPrivateRecentContacts.getInstance().saveFile();

        EventBus.getInstance().post(IMPrivateRecentContacts.getRecentContactsChangedAction());
    }

    /**
     * Routes a validated message by its type. Every branch tests isLocalFileExist() before saving:
     * a message already stored is only acknowledged again, so a repeated push raises no second
     * event or unread count.
     */
    private void dispatchMessage(final IMUserMsg userMsg)
    {
        switch (userMsg.mUserMsgType)
        {
        case Normal:
            if (userMsg.isLocalFileExist())
            {
                sendReceipt(userMsg);
                return;
            }

            // Receipt, save, unread record and then "IMReceiveText", so the message is already
            // stored when the event fires.
            sendReceipt(userMsg);
            userMsg.saveFile();

            storeUnreadMessage(userMsg);

            EventBus.getInstance().post("IMReceiveText", userMsg);

            break;
        case Audio:
            // An illegal file ID still gets a receipt, and the message ends here with nothing
            // downloaded.
            if (!IMParamJudge.isFileIDLegal(userMsg.getFileID()))
            {
                Logger.logError("!IMParamJudge.isFileIDLegal(userMsg.getFileID()),userMsg.getFileID()=" + userMsg.getFileID());
                sendReceipt(userMsg);
                return;
            }

            if (userMsg.isLocalFileExist())
            {
                sendReceipt(userMsg);
                return;
            }

            // If the audio file is already on disk, the message is completed at once; otherwise
            // AudioDownloadCallback finishes it after the download.
            final IMAudio audio = IMAudiosMgr.getInstance().getAudio(userMsg.getFileID());

            if (audio.isLocalFileExist())
            {
                sendReceipt(userMsg);
                userMsg.saveFile();

                storeUnreadMessage(userMsg);
                EventBus.getInstance().post("IMReceiveAudio", userMsg);
            }
            else
            {

                final FileDownloader downloader = new FileDownloader();
                downloader.failedListener = new DownloadFailedCallback(UserMsgReceiver.this);

                // The callback is handed the downloader itself so it can read fileId and buffer
                // once the download ends.
                downloader.actionDoneEndListener = new AudioDownloadCallback(this, userMsg, audio, downloader);

                downloader.fileId = userMsg.getFileID();
                downloader.start();
            }

            break;
        case Photo:

            // Empty content ends the branch before the duplicate check, with no receipt.
            if (userMsg.mContent.length() == 0)
            {
                Logger.logError("userMsg.mContent.length() == 0");
                return;
            }

            if (userMsg.isLocalFileExist())
            {
                sendReceipt(userMsg);
                return;
            }

            if (!IMParamJudge.isFileIDLegal(userMsg.getFileID()))
            {
                Logger.logError("!IMParamJudge.isFileIDLegal(userMsg.getFileID()),userMsg.getFileID()=" + userMsg.getFileID());
                return;
            }

            final IMImagePhoto photo = IMImagesMgr.getInstance().loadPhoto(userMsg.getFileID());

            if (photo.isLocalFileExist())
            {
                sendReceipt(userMsg);
                userMsg.saveFile();

                storeUnreadMessage(userMsg);
                EventBus.getInstance().post("IMReceiveBitmapMessage", userMsg);
            }
            else
            {
                // With no local photo, the message is acknowledged, stored, marked unread and
                // announced before the download starts. Progress and the finished image then
                // arrive as separate "IMReceiveBitmapProgress" and "IMReceiveBitmap" events.
                sendReceipt(userMsg);
                userMsg.saveFile();
                storeUnreadMessage(userMsg);

                final FileDownloader downloader = new FileDownloader();

                downloader.fileId = userMsg.getFileID();

                EventBus.getInstance().post("IMReceiveBitmapMessage", userMsg);

                downloader.progressListener = new BitmapProgressCallback(this, userMsg);

                downloader.actionDoneEndListener = new PhotoDownloadCallback(this, photo, userMsg, downloader);

                downloader.start();
            }

            break;
        // In the friend-request branches, a failed save is still acknowledged but posts no event.
        case IMSDKFriendRequest:
            if (userMsg.isLocalFileExist())
            {
                sendReceipt(userMsg);
                return;
            }

            if (!userMsg.saveFile())
            {
                sendReceipt(userMsg);
                Logger.logError("!userMsg.saveFile()");
                return;
            }

            sendReceipt(userMsg);
            EventBus.getInstance().post("ReceiveFriendRequest", userMsg);
            break;
        case IMSDKAgreeToFriendRequest:
            if (userMsg.isLocalFileExist())
            {
                sendReceipt(userMsg);
                return;
            }

            if (!userMsg.saveFile())
            {
                sendReceipt(userMsg);
                Logger.logError("!userMsg.saveFile()");
                return;
            }

            sendReceipt(userMsg);
            EventBus.getInstance().post("ReceiveAgreeToFriendRequest", userMsg);

            // After agreement is announced, the sender is set as a friend on the server;
            // FriendshipCallback posts the follow-up event when the reply arrives.
            SetUserRelationCmd setUserRelationCmd = new SetUserRelationCmd();

            setUserRelationCmd.commonFailedListener = new RelationFailedCallback(this);

            setUserRelationCmd.recvEndListener = new FriendshipCallback(this, userMsg);

            setUserRelationCmd.mType = SetUserRelationCmd.RelationType.Friends;
            // The relation targets the sender's UID, not their custom ID.
            setUserRelationCmd.mUID = userMsg.getFromUid();
            setUserRelationCmd.send();

            break;
        case IMSDKRejectToFriendRequest:
            if (userMsg.isLocalFileExist())
            {
                sendReceipt(userMsg);
                return;
            }

            if (!userMsg.saveFile())
            {
                sendReceipt(userMsg);
                Logger.logError("!userMsg.saveFile()");
                return;
            }

            sendReceipt(userMsg);
            EventBus.getInstance().post("ReceiveRejectToFriendRequest", userMsg);
            break;
        case IMSDKBlacklist:
            if (userMsg.isLocalFileExist())
            {
                sendReceipt(userMsg);
                return;
            }

            if (!userMsg.saveFile())
            {
                sendReceipt(userMsg);
                Logger.logError("!userMsg.saveFile()");
                return;
            }

            sendReceipt(userMsg);

            // The sender leaves recent contacts and friends; each list is saved and announced only
            // when the sender appears in it.
            if (IMPrivateRecentContacts.getInstance().containsCustomUserID(userMsg.mFromCustomUserID))
            {
                IMPrivateRecentContacts.getInstance().removeUserByCustomID(userMsg.mFromCustomUserID);
                IMPrivateRecentContacts.getInstance().saveFile();

                EventBus.getInstance().post(IMPrivateRecentContacts.getRecentContactsChangedAction());
            }

            if (IMPrivateFriendsMgr.getInstance().containsCustomUserID(userMsg.mFromCustomUserID))
            {
                IMPrivateFriendsMgr.getInstance().removeUserByCustomID(userMsg.mFromCustomUserID);
                IMPrivateFriendsMgr.getInstance().saveFile();
                EventBus.getInstance().post("FriendsListUpdated");
            }

            break;
        // Stored and acknowledged, then posted as "AddedToGroup" with the message.
        case IMSDKGroupNoticeBeAdded:

            if (userMsg.isLocalFileExist())
            {
                sendReceipt(userMsg);
                return;
            }

            // Unlike the friend branches, the receipt goes out before saving; a failed save ends
            // the branch without an event.
            sendReceipt(userMsg);
            if (!userMsg.saveFile())
            {
                Logger.logError("!userMsg.saveFile()");
                return;
            }

            EventBus.getInstance().post("AddedToGroup", userMsg);
            break;
        // 收到自已被移除群组的消息
        case IMSDKGroupNoticeBeRemoved:
            if (userMsg.isLocalFileExist())
            {
                sendReceipt(userMsg);
                return;
            }

            sendReceipt(userMsg);
            if (!userMsg.saveFile())
            {
                Logger.logError("!userMsg.saveFile()");
                return;
            }

            // The group ID is read as hex into the numeric team ID used by the team manager and
            // the user's own team list.
            long teamId = Codec.hexToLong(userMsg.getGroupID());

            IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamId);
            // A team unknown locally ends the branch after the message is saved, leaving the
            // user's team list unchanged and posting no "RemovedFromGroup".
            if (teamInfo == null)
            {
                Logger.logError("teamInfo == null");
                return;
            }

            teamInfo.removeUser(IMPrivateMyself.getInstance().getUID());

            teamInfo.saveFile();

            // Only Group-type teams post "TeamUpdated:" plus the team ID, carrying the current
            // user's custom ID.
            if (teamInfo.mTeamType == IMPrivateTeamInfo.TeamType.Group)
            {
                EventBus.getInstance().post("TeamUpdated:" + teamInfo.mTeamID, IMPrivateMyself.getInstance().getCustomUserID());
            }

            // The team ID leaves the user's own record, which is saved before the final event.
            IMPrivateMyself.getInstance().removeTeamID(teamId);
            IMPrivateMyself.getInstance().saveFile();

            EventBus.getInstance().post("RemovedFromGroup", userMsg);

            break;

        case Custom:
            if (userMsg.isLocalFileExist())
            {
                sendReceipt(userMsg);
                return;
            }

            if (!userMsg.saveFile())
            {
                sendReceipt(userMsg);
                Logger.logError("!userMsg.saveFile()");
                return;
            }

            sendReceipt(userMsg);

            // History is kept per sender; unlike storeUnreadMessage, this path leaves recent
            // contacts untouched.
            final IMUserCustomMsgHistory customMsgHistory = IMUserMsgHistoriesMgr.getInstance().getCustomMsgHistory(userMsg.mFromCustomUserID);

            // Custom history is keyed by the message ID, as chat history is.
            customMsgHistory.addRecvMsgKey(userMsg.mMsgID);

            ++customMsgHistory.mUnreadMessageCount;

            customMsgHistory.saveFile();

            EventBus.getInstance().post(customMsgHistory.getNewMsgNotificationKey());

            EventBus.getInstance().post("IMReceiveCustomMessage", userMsg);

            break;
        // Long text arrives as a file; once downloaded it is acknowledged (while its content is still
        // short) and handled as the Normal or Custom message it stands for, as TeamTextCallback does.
        case NormalFileText:
        case CustomFileText:
            if (userMsg.isLocalFileExist())
            {
                sendReceipt(userMsg);
                return;
            }

            final FileDownloader textDownloader = new FileDownloader();
            textDownloader.fileId = userMsg.getFileID();
            textDownloader.actionDoneEndListener = new BaseAction.OnActionDoneEndListener()
            {
                @Override
                public void onActionDoneEnd()
                {
                    sendReceipt(userMsg);
                    // The downloaded bytes are read as UTF-8 and passed through Codec.decode to
                    // become the message content.
                    userMsg.mContent = Codec.decode(new String(textDownloader.buffer, StandardCharsets.UTF_8));
                    userMsg.mUserMsgType = userMsg.mUserMsgType == IMUserMsg.UserMsgType.NormalFileText
                            ? IMUserMsg.UserMsgType.Normal : IMUserMsg.UserMsgType.Custom;
                    // The second pass takes the Normal or Custom branch, which saves, records and
                    // announces the message and sends its receipt again.
                    dispatchMessage(userMsg);
                }
            };
            textDownloader.start();
            break;
        // Unknown types are logged, then stored and acknowledged like the friend branches, but no
        // event is posted.
        default:
            Logger.logError("userMsg.mUserMsgType=" + userMsg.mUserMsgType);

            if (userMsg.isLocalFileExist())
            {
                sendReceipt(userMsg);
                return;
            }

            if (!userMsg.saveFile())
            {
                sendReceipt(userMsg);
                Logger.logError("!userMsg.saveFile()");
                return;
            }

            sendReceipt(userMsg);
            break;
        }
    }
}
