/*
 * Handles pushed team-message commands: each push is parsed by a TeamMsgLoadTask, checked, and
 * then dispatched by message type. Most branches acknowledge the message to the server through
 * sendReceipt, store it with saveFile, update the team's message history, recent groups or member
 * list, and post EventBus events. File-backed types (audio, photo, file text) start a
 * FileDownloader and leave the rest to callback classes in this package. Those callbacks call back
 * into the static receiveMessage, receiveCustomMessage and sendReceipt. A message already stored
 * locally is treated as seen and is only acknowledged again.
 */
package am.imsdk.c.b;

import app.net.socket.CommandPush;

import am.imsdk.action.BaseAction;
import am.imsdk.filetext.TeamMsgLoadTask;
import am.imsdk.action.team.TeamInfoSync;
import am.imsdk.serverfile.FileDownloader;
import am.imsdk.command.CommandType;
import am.imsdk.command.team.GetTeamInfoCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.imgroup.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamCustomMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import imsdk.data.IMMyself;

import org.json.JSONObject;

public final class TeamMsgReceiver extends CommandPush {

    public TeamMsgReceiver() {
        commandType = CommandType.IM_PUSH_CMD_IM_TEAM_MSG.getValue();
    }

    /** 记录收到的消息,并发送消息到来的通知 */
    static void receiveMessage(final IMTeamMsg msg) {
        // Called by the audio and photo paths and by TeamTextCallback after the message is stored.
        // Unlike the Normal case in dispatchTeamMsg, it checks the sender ID, the direction and
        // the message ID, and any failed check drops the message with only a log line.
        if (!IMParamJudge.isCustomUserIDLegal(msg.mFromCustomUserID)) {
            Logger.logError("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)," +
                    "teamMsg.mFromCustomUserID=" + msg.mFromCustomUserID);
            return;
        }
        //是接收的消息吗?
        if (!msg.mIsRecv) {
            Logger.logError("!teamMsg.mIsRecv");
            return;
        }
        if (msg.mMsgID == 0) {
            Logger.logError("teamMsg.mMsgID == 0");
            return;
        }
        //获取消息记录对象并保存
        IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance().getChatMsgHistory(msg.mTeamID);
        //加入收到的消息记录
        history.addReceivedMsgKey(msg.mMsgID);
        // Each received message raises the unread count by one before the history is saved.
        history.mUnreadMessageCount++;
        history.saveFile();
        //发送消息到来的通知
        EventBus.getInstance().post(history.getNotificationKey(), msg);
        //IMPrivateRecentGroups增加recent人
        IMPrivateRecentGroups.getInstance().addGroupIDFirst(Long.toHexString(msg.mTeamID));
        // The group key above is the team ID in lowercase hex with no prefix, so team 255 becomes
        // "ff". Saving right after the move stores the new order.
        IMPrivateRecentGroups.getInstance().saveFile();
        //发送最近群组变化的通知
        EventBus.getInstance().post("IMMyRecentGroupsDataChanged");
    }

    /** Custom messages are kept in the team's custom history, apart from its chat history. */
    static void receiveCustomMessage(final IMTeamMsg msg) {
        // Unlike receiveMessage, no sender, direction or ID check is made and the recent-groups
        // list is left unchanged. The event carries the message itself.
        IMTeamCustomMsgHistory history = IMTeamMsgHistoriesMgr.getInstance().getCustomMsgHistory(msg.mTeamID);
        history.addReceivedMsgKey(msg.mMsgID);
        history.mUnreadMessageCount++;
        history.saveFile();
        EventBus.getInstance().post("IMReceiveCustomMessageFromGroup", msg);
    }

    /** 向server发送消息接收确认 */
    static void sendReceipt(IMTeamMsg teamMsg) {
        // A receipt needs a message ID and a sender UID. A null message, or a zero in either
        // field, is logged and nothing is sent.
        if (teamMsg == null) {
            Logger.logError("teamMsg == null");
            return;
        }
        if (teamMsg.mMsgID == 0) {
            Logger.logError("teamMsg.mMsgID == 0");
            return;
        }
        if (teamMsg.getFromUid() == 0) {
            Logger.logError("teamMsg.getFromUID() == 0");
            return;
        }
        //向server发送消息到来的确认
        TeamMsgReceivedCmd teamMsgReceivedCommand = new TeamMsgReceivedCmd();
        // The receipt carries only the message ID and the team ID.
        teamMsgReceivedCommand.mMsgID = teamMsg.mMsgID;
        teamMsgReceivedCommand.mTeamID = teamMsg.mTeamID;
        teamMsgReceivedCommand.send();
    }

    /**
     * Counts every push received, whether or not the user is logged in. Because it is static, all
     * instances share it.
     */
    private static int heartbeatCount = 0;

    @Override
    public void onRecvSuccess(JSONObject json) {
        heartbeatCount++;
        // Every fifth push posts "heartbeat": the 5th, the 10th, the 15th and so on.
        if (heartbeatCount % 5 == 0) {
            EventBus.getInstance().post("heartbeat");
        }
        // Pushes that arrive while the user is not logged in are counted but are neither parsed
        // nor acknowledged.
        if (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined) {
            return;
        }

        // The listeners and json are set before start, so the task has them when it runs.
        final TeamMsgLoadTask task = new TeamMsgLoadTask();
        // A failed load is dropped with no log line and no receipt.
        task.failedListener = new BaseAction.OnActionFailedListener() {

            @Override
            public void onActionFailed(String reason) {

            }
        };
        task.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {

            @Override
            public void onActionDoneEnd() {
                final IMTeamMsg teamMsg = task.teamMsg;
                // A null teamMsg means the task produced no message, and it is dropped without a
                // log line. The checks below log each rejection.
                if (teamMsg == null) {
                    return;
                }
                // Before dispatch, a message must have a team ID, a legal sender custom ID, a
                // message ID and a server send time. A message that fails any check gets no
                // receipt.
                if (teamMsg.mTeamID == 0) {
                    Logger.logError("teamMsg.mTeamID == 0");
                    return;
                }
                if (!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)) {
                    Logger.logError("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID) , " +
                            "teamMsg.mFromCustomUserID=" + teamMsg.mFromCustomUserID);
                    return;
                }
                if (teamMsg.mMsgID == 0) {
                    Logger.logError("teamMsg.mMsgID == 0");
                    return;
                }
                if (teamMsg.mServerSendTime == 0) {
                    Logger.logError("teamMsg.mServerSendTime == 0");
                    return;
                }
                dispatchTeamMsg(teamMsg);
            }
        };
        task.json = json;
        task.start();
    }

    /** 处理消息的具体内容,将消息保存到本地并处理 */
    private void dispatchTeamMsg(final IMTeamMsg teamMsg) {
        //自己发的消息
        if (IMPrivateMyself.getInstance().getUID() == teamMsg.getFromUid()) {
            // A message whose sender is this user is only acknowledged, never stored or announced,
            // whatever its type.
            Logger.logError("IMPrivateMyself.getInstance().getUID() == teamMsg.getFromUID()," +
                    "IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());
            sendReceipt(teamMsg);
            return;
        }
        // Most cases first check isLocalFileExist. A message that is already stored is only
        // acknowledged, so it is never recorded twice.
        switch (teamMsg.mTeamMsgType) {
            case Normal: {
                if (teamMsg.isLocalFileExist()) {
                    sendReceipt(teamMsg);
                    return;
                } else {
                    //网络消息先进本地数据库
                    if (!teamMsg.saveFile()) {
                        // If saving fails, the Normal message gets no receipt and nothing is
                        // recorded.
                        Logger.logError("!teamMsg.saveFile()");
                        return;
                    }
                }
                // For Normal, the receipt follows a successful save. Most other cases send the
                // receipt before saving.
                sendReceipt(teamMsg);
                // 存放消息id
                IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance().getChatMsgHistory(teamMsg.mTeamID);
                history.addReceivedMsgKey(teamMsg.mMsgID);
                // These lines repeat receiveMessage's steps inline, but they skip its sender and
                // direction checks and key recent groups by getGroupID. The case then also posts
                // IMReceiveTextFromGroup.
                history.mUnreadMessageCount++;
                history.saveFile();
                //发布、接收到消息
                EventBus.getInstance().post(history.getNotificationKey(), teamMsg);
                //IMPrivateRecentGroups增加recent人
                IMPrivateRecentGroups.getInstance().addGroupIDFirst(teamMsg.getGroupID());
                IMPrivateRecentGroups.getInstance().saveFile();

                EventBus.getInstance().post("IMMyRecentGroupsDataChanged");
                EventBus.getInstance().post("IMReceiveTextFromGroup", teamMsg);
            }
            break;
            // Unit, Video and System messages end here: no receipt is sent and nothing is stored.
            case Unit:
                break;
            case Audio:
                // Audio and photo messages need non-empty content; otherwise they are dropped
                // without a receipt.
                if (teamMsg.mContent == null || teamMsg.mContent.length() == 0) {
                    Logger.logError("teamMsg.mContent == null || teamMsg.mContent.length() == 0");
                    return;
                }
                if (teamMsg.isLocalFileExist()) {
                    sendReceipt(teamMsg);
                    return;
                }

                final IMAudio audio = IMAudiosMgr.getInstance().getAudio(teamMsg.getFileID());
                // If the audio is already on disk, the message is finished at once. Otherwise
                // TeamAudioCallback sends the receipt, saves the message and records it after the
                // bytes arrive.
                if (audio.isLocalFileExist()) {
                    sendReceipt(teamMsg);
                    teamMsg.saveFile();
                    receiveMessage(teamMsg);
                    EventBus.getInstance().post("IMReceiveTeamAudio", teamMsg);
                    return;
                }
                // Only a done listener is set, so this branch sends no receipt of its own while
                // the download runs.
                final FileDownloader downloader = new FileDownloader();
                downloader.fileId = teamMsg.getFileID();
                downloader.doneListener = new TeamAudioCallback(this, teamMsg, audio, downloader);
                downloader.start();
                break;
            case Photo:
                if (teamMsg.mContent == null || teamMsg.mContent.length() == 0) {
                    Logger.logError("teamMsg.mContent == null || teamMsg.mContent.length() == 0");
                    return;
                }
                if (teamMsg.isLocalFileExist()) {
                    sendReceipt(teamMsg);
                    return;
                }

                final IMImagePhoto photo = IMImagesMgr.getInstance().loadPhoto(teamMsg.getFileID());

                // A photo that is already on disk finishes the message at once, with no download.
                if (photo.isLocalFileExist()) {
                    sendReceipt(teamMsg);
                    teamMsg.saveFile();
                    receiveMessage(teamMsg);
                    EventBus.getInstance().post("IMReceiveBitmapMessageFromGroup", teamMsg);
                    return;
                }
                sendReceipt(teamMsg);
                teamMsg.saveFile();
                receiveMessage(teamMsg);
                // A photo that is not yet on disk is recorded before its download, and mStatus 1
                // is posted under the message key. TeamPhotoCallback sets the status to 0 on
                // success, and TeamPhotoFailCallback sets it to -1 on error.
                teamMsg.mStatus = 1;
                EventBus.getInstance().post(teamMsg.getMsgKey());

                FileDownloader fileDownloader = new FileDownloader();
                fileDownloader.fileId = teamMsg.getFileID();
                // The bitmap-message event is posted before the download starts, so listeners get
                // the message while the image is still loading.
                EventBus.getInstance().post("IMReceiveBitmapMessageFromGroup", teamMsg);
                // Progress, success and error callbacks all hold the same teamMsg object. Progress
                // updates its extra data, and success or error changes its status.
                fileDownloader.progressListener = new TeamPhotoProgressCallback(this, teamMsg);
                fileDownloader.actionDoneEndListener = new TeamPhotoCallback(this, photo, teamMsg, fileDownloader);
                fileDownloader.doneWithErrorListener = new TeamPhotoFailCallback(this, teamMsg);
                fileDownloader.start();
                break;
            case NormalFileText:
            case CustomFileText:
                // File-text messages carry their text in a server file. An illegal file ID drops
                // the message with no receipt.
                if (!IMParamJudge.isFileIDLegal(teamMsg.getFileID())) {
                    Logger.logError("!IMParamJudge.isFileIDLegal(teamMsg.getFileID())" +
                            ",teamMsg.getFileID()=" + teamMsg.getFileID());
                    return;
                }
                if (teamMsg.isLocalFileExist()) {
                    sendReceipt(teamMsg);
                    return;
                }

                final FileDownloader normalFileTextDownloader = new FileDownloader();
                normalFileTextDownloader.fileId = teamMsg.getFileID();
                // TeamTextCallback decodes the file into the content and changes the type to
                // Normal or Custom. On a download error, TeamFileFailCallback only acknowledges
                // the message.
                normalFileTextDownloader.actionDoneEndListener = new TeamTextCallback(this, teamMsg, normalFileTextDownloader);
                normalFileTextDownloader.doneWithErrorListener = new TeamFileFailCallback(this, teamMsg);
                normalFileTextDownloader.start();
                break;
            case Video:
                break;
            case System:
                break;
            case IMSDKGroupInfoUpdate: {
                if (teamMsg.isLocalFileExist()) {
                    sendReceipt(teamMsg);
                    return;
                } else {
                    sendReceipt(teamMsg);
                    teamMsg.saveFile();
                }
                // After the notice is stored, the team's info is fetched again for this one team
                // ID, and TeamInfoUpdateCallback handles the reply.
                GetTeamInfoCmd getGroupInfoCommand = new GetTeamInfoCmd();
                getGroupInfoCommand.recvEndListener = new TeamInfoUpdateCallback(this, teamMsg);
                getGroupInfoCommand.addTeamId(teamMsg.mTeamID);
                getGroupInfoCommand.send();
                break;
            }
            case IMSDKGroupNewUser: {
                if (teamMsg.isLocalFileExist()) {
                    sendReceipt(teamMsg);
                    return;
                }
                // When the new member is this user, the message is acknowledged and stored only
                // after TeamInfoSync has stored the team's info and members, in TeamJoinCallback.
                if (teamMsg.getOperationUid() == IMPrivateMyself.getInstance().getUID()) {
                    TeamInfoSync teamInfoSync = new TeamInfoSync();

                    teamInfoSync.actionDoneEndListener = new TeamJoinCallback(this, teamMsg);
                    teamInfoSync.teamId = teamMsg.mTeamID;
                    teamInfoSync.start();
                    return;
                } else {
                    sendReceipt(teamMsg);
                    teamMsg.saveFile();
                    IMPrivateTeamInfo privateTeamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamMsg.mTeamID);
                    // Otherwise the operation UID is added to the cached member list, and the list
                    // is saved before the event. The notice names the new member by uid and custom
                    // user ID, so the member is known even if never met (addUser needs that).
                    IMUsersMgr.getInstance().bindCustomUserID(teamMsg.getOperationCustomUserID(), teamMsg.getOperationUid());
                    privateTeamInfo.addUser(teamMsg.getOperationUid());
                    privateTeamInfo.saveFile();
                    EventBus.getInstance().post("GroupMemberUpdated", teamMsg);
                }
                break;
            }
            case IMSDKGroupUserRemoved: {
                if (teamMsg.isLocalFileExist()) {
                    sendReceipt(teamMsg);
                    return;
                }
                sendReceipt(teamMsg);
                teamMsg.saveFile();
                IMPrivateTeamInfo privateTeamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamMsg.mTeamID);
                // For a removal, the member taken out is the operation UID, the same field that
                // names the added member in IMSDKGroupNewUser.
                privateTeamInfo.removeUser(teamMsg.getOperationUid());
                privateTeamInfo.saveFile();
                EventBus.getInstance().post("GroupMemberUpdated", teamMsg);
                break;
            }
            case IMSDKGroupDeleted: {
                if (teamMsg.isLocalFileExist()) {
                    sendReceipt(teamMsg);
                    return;
                }
                sendReceipt(teamMsg);
                teamMsg.saveFile();
                // A deleted group drops the team ID from this user's list, then the message is
                // posted as the event.
                IMPrivateMyself.getInstance().removeTeamID(teamMsg.mTeamID);
                IMPrivateMyself.getInstance().saveFile();
                EventBus.getInstance().post("GroupDeletedByUser", teamMsg);
                break;
            }
            case IMSDKGroupQuit: {
                if (teamMsg.isLocalFileExist()) {
                    sendReceipt(teamMsg);
                    return;
                }
                sendReceipt(teamMsg);
                teamMsg.saveFile();
                IMPrivateTeamInfo privateTeamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamMsg.mTeamID);
                // For a quit, the member removed is the sender, not the operation UID.
                privateTeamInfo.removeUser(teamMsg.getFromUid());
                privateTeamInfo.saveFile();
                EventBus.getInstance().post("GroupMemberUpdated", teamMsg);
                break;
            }
            case Custom: {
                if (teamMsg.isLocalFileExist()) {
                    sendReceipt(teamMsg);
                    return;
                }
                // Custom messages are saved before the receipt is sent. A failed save skips both
                // the receipt and the recording.
                if (!teamMsg.saveFile()) {
                    Logger.logError("!teamMsg.saveFile()");
                    return;
                }
                sendReceipt(teamMsg);
                // The Custom path records only into the custom history through
                // receiveCustomMessage, so chat history and recent groups are left unchanged.
                receiveCustomMessage(teamMsg);
            }
            break;
        }
    }
}
