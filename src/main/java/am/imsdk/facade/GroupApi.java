/*
 * Connects the SDK's internal group machinery to the app. Static methods check each request, start
 * a group action or message send, and report the result. Observers, registered on EventBus when
 * the class is initialized, turn incoming team and user messages into calls on the app's group
 * listeners. All state is static and shared: one slot per listener kind, the last error text, and
 * the time of the last text or bitmap send, which both send paths read for a one-second rate
 * limit. Every request method returns the current time in seconds, taken at the start of the call,
 * and reports the outcome later through the listener it was given. Group IDs cross this boundary
 * as hexadecimal strings of the internal long team IDs.
 */
package am.imsdk.facade;

import am.base.lib.app.env.AppEnv;
import am.imsdk.action.BaseAction;
import am.imsdk.filetext.TeamMsgFileSendTask;
import am.imsdk.group.task.GroupDisband;
import am.imsdk.group.task.GroupMemberChange;
import am.imsdk.group.task.TeamInfoSync;
import am.imsdk.model.IMAudioSender;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.imgroup.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is final, and every member is static. The listeners, the error text and the send time
 * below are therefore shared by all callers in the process.
 */
public final class GroupApi {
    /**
     * Each listener kind has one slot. A setter replaces the previous listener, and null turns
     * those callbacks off. The observers read these fields each time an event arrives, so a
     * listener set after the class is loaded still receives later events.
     */
    private static IMMyselfGroup.OnGroupEventsListener eventsListener = null;
    /**
     * Text, custom and photo messages from groups are gated on this listener. Membership and info
     * events go to eventsListener instead.
     */
    private static IMMyselfGroup.OnGroupMessageListener messageListener = null;
    /**
     * Receives action-level success and failure reports, each with an action name and a start time
     * in seconds. These come from the send paths and the notify helpers. It is optional, and every
     * use checks it for null.
     */
    private static IMMyselfGroup.OnGroupActionsListener actionsListener = null;
    /**
     * Told about initialization together with eventsListener, but only by the "GroupInitialized"
     * observer.
     */
    private static IMMyself.OnInitializedListener initializedListener = null;
    /**
     * Holds epoch milliseconds. sendTextToGroup and sendBitmapToGroup update it. 0 means nothing has
     * been sent since the class was loaded.
     */
    private static long lastSendTime;
    /**
     * Text of the most recent failure, read through getLastError. Failure paths overwrite it, and
     * nothing clears it on success, so it can describe an older call. The rate-limit rejections,
     * sendBitmapToGroup's failures and the logged-only branches leave it unchanged.
     */
    private static String lastError = "";

    static {
        // Puts the rate limit in its no-send state. Both send methods skip the interval test while
        // this is 0.
        GroupApi.lastSendTime = 0L;
        // The static block runs once, on first initialization of the class, so none of these
        // observers exist until some GroupApi member is first used. This observer reads no payload
        // and tells both listeners, eventsListener first.
        EventBus.getInstance().addObserver("GroupInitialized", new Observer() {
            @Override
            public final void update(final Observable observable, final Object data) {
                if (GroupApi.eventsListener != null) {
                    GroupApi.eventsListener.onInitialized();
                }
                if (GroupApi.initializedListener != null) {
                    GroupApi.initializedListener.onInitialized();
                }
            }
        });
        // Every group-event observer below uses the same gate. A payload of the wrong class is
        // logged even when no listener is set. With a listener present, each failing field check
        // logs and drops the event with no callback.
        EventBus.getInstance().addObserver("GroupDeletedByUser", new Observer() {
            @Override
            public final void update(final Observable observable, final Object data) {
                if (!(data instanceof IMTeamMsg)) {
                    Logger.logError("!(data instanceof IMTeamMsg)");
                    return;
                }
                if (GroupApi.eventsListener != null) {
                    final IMTeamMsg imTeamMsg = (IMTeamMsg) data;
                    // Only a deletion-type team message is accepted on this topic. Any other type
                    // is logged and ignored.
                    if (imTeamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupDeleted) {
                        Logger.logError("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupDeleted");
                        return;
                    }
                    // The sender must have a legal custom user ID, because it is passed to the
                    // listener as the user behind the deletion.
                    if (!IMParamJudge.isCustomUserIDLegal(imTeamMsg.mFromCustomUserID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID=").append(imTeamMsg.mFromCustomUserID).toString());
                        return;
                    }
                    // A zero team ID is refused before conversion, because its hex form would be
                    // "0".
                    if (imTeamMsg.mTeamID == 0L) {
                        Logger.logError("teamMsg.mTeamID == 0");
                        return;
                    }
                    // The public group ID is the hexadecimal text of the team ID. For example,
                    // team ID 4660 becomes "1234" and 255 becomes "ff". The result is checked with
                    // the same rule that is applied to caller-supplied IDs.
                    final String groupID = Long.toHexString(imTeamMsg.mTeamID);
                    if (!IMParamJudge.isGroupIDLegal(groupID)) {
                        Logger.logError("!IMParamJudge.isGroupIDLegal(groupID)");
                        return;
                    }
                    // A message without a server time is dropped, because the listener always
                    // receives that time.
                    if (imTeamMsg.mServerSendTime == 0L) {
                        Logger.logError("teamMsg.mServerSendTime == 0");
                        return;
                    }
                    // Passes the group, the sender's custom user ID and the server time of the
                    // message.
                    GroupApi.eventsListener.onGroupDeletedByUser(groupID, imTeamMsg.mFromCustomUserID, imTeamMsg.mServerSendTime);
                }
            }
        });
        // Accepts the same message type as the CustomGroupInfoUpdated observer. The topic, not the
        // message type, decides which listener method runs.
        EventBus.getInstance().addObserver("GroupNameUpdated", new Observer() {
            @Override
            public final void update(final Observable observable, final Object data) {
                if (!(data instanceof IMTeamMsg)) {
                    Logger.logError("!(data instanceof IMTeamMsg)");
                    return;
                }
                if (GroupApi.eventsListener != null) {
                    final IMTeamMsg imTeamMsg = (IMTeamMsg) data;
                    if (imTeamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupInfoUpdate) {
                        Logger.logError(new StringBuilder("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupInfoUpdate,teamMsg.mTeamMsgType=").append(imTeamMsg.mTeamMsgType).toString());
                        return;
                    }
                    if (!IMParamJudge.isCustomUserIDLegal(imTeamMsg.mFromCustomUserID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID=").append(imTeamMsg.mFromCustomUserID).toString());
                        return;
                    }
                    if (imTeamMsg.mTeamID == 0L) {
                        Logger.logError("teamMsg.mTeamID == 0");
                        return;
                    }
                    // Same hex conversion as the other team-message observers. Here the group ID
                    // is also used to look up the cached group info below.
                    final String groupID = Long.toHexString(imTeamMsg.mTeamID);
                    if (!IMParamJudge.isGroupIDLegal(groupID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isGroupIDLegal(groupID),groupID=").append(groupID).toString());
                        return;
                    }
                    if (imTeamMsg.mServerSendTime == 0L) {
                        Logger.logError("teamMsg.mServerSendTime == 0");
                        return;
                    }
                    // The name is read from the local IMSDKGroup cache at delivery time, not from
                    // the message.
                    GroupApi.eventsListener.onGroupNameUpdated(IMSDKGroup.getGroupInfo(groupID).getGroupName(), groupID, imTeamMsg.mServerSendTime);
                }
            }
        });
        // The checks are identical to the name-update observer. Only the value read from the cache
        // differs.
        EventBus.getInstance().addObserver("CustomGroupInfoUpdated", new Observer() {
            @Override
            public final void update(final Observable observable, final Object data) {
                if (!(data instanceof IMTeamMsg)) {
                    Logger.logError("!(data instanceof IMTeamMsg)");
                    return;
                }
                if (GroupApi.eventsListener != null) {
                    final IMTeamMsg imTeamMsg = (IMTeamMsg) data;
                    if (imTeamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupInfoUpdate) {
                        Logger.logError(new StringBuilder("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupInfoUpdate ,teamMsg.mTeamMsgType=").append(imTeamMsg.mTeamMsgType).toString());
                        return;
                    }
                    if (!IMParamJudge.isCustomUserIDLegal(imTeamMsg.mFromCustomUserID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID=").append(imTeamMsg.mFromCustomUserID).toString());
                        return;
                    }
                    if (imTeamMsg.mTeamID == 0L) {
                        Logger.logError("teamMsg.mTeamID == 0");
                        return;
                    }
                    final String groupID = Long.toHexString(imTeamMsg.mTeamID);
                    if (!IMParamJudge.isGroupIDLegal(groupID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isGroupIDLegal(groupID),groupID=").append(groupID).toString());
                        return;
                    }
                    if (imTeamMsg.mServerSendTime == 0L) {
                        Logger.logError("teamMsg.mServerSendTime == 0");
                        return;
                    }
                    // As with the name update, the custom info comes from the local group cache,
                    // so it reflects whatever the cache holds when the event is delivered.
                    GroupApi.eventsListener.onCustomGroupInfoUpdated(IMSDKGroup.getGroupInfo(groupID).getCustomGroupInfo(), groupID, imTeamMsg.mServerSendTime);
                }
            }
        });
        EventBus.getInstance().addObserver("GroupMemberUpdated", new Observer() {
            @Override
            public final void update(final Observable observable, final Object data) {
                if (!(data instanceof IMTeamMsg)) {
                    Logger.logError("!(data instanceof IMTeamMsg)");
                    return;
                }
                if (GroupApi.eventsListener != null) {
                    final IMTeamMsg imTeamMsg = (IMTeamMsg) data;
                    // Three membership message types share this topic: a new user, a removed user
                    // and a user who quit. All three are reported the same way.
                    if (imTeamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupNewUser && imTeamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupUserRemoved && imTeamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupQuit) {
                        Logger.logError("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupNewUser && teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupUserRemoved && teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupQuit");
                        return;
                    }
                    if (!IMParamJudge.isCustomUserIDLegal(imTeamMsg.mFromCustomUserID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID=").append(imTeamMsg.mFromCustomUserID).toString());
                        return;
                    }
                    if (imTeamMsg.mTeamID == 0L) {
                        Logger.logError("teamMsg.mTeamID == 0");
                        return;
                    }
                    final String groupID = Long.toHexString(imTeamMsg.mTeamID);
                    if (!IMParamJudge.isGroupIDLegal(groupID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isGroupIDLegal(groupID),groupID=").append(groupID).toString());
                        return;
                    }
                    if (imTeamMsg.mServerSendTime == 0L) {
                        Logger.logError("teamMsg.mServerSendTime == 0");
                        return;
                    }
                    // The listener gets the whole cached member list rather than the user who
                    // changed, so it cannot tell from this call which of the three types occurred.
                    GroupApi.eventsListener.onGroupMemberUpdated(IMSDKGroup.getGroupInfo(groupID).getMemberList(), groupID, imTeamMsg.mServerSendTime);
                }
            }
        });
        // User-level notices differ from the team messages above. The payload is an IMUserMsg, and
        // the group ID travels as text in its content rather than as a numeric team ID.
        EventBus.getInstance().addObserver("AddedToGroup", new Observer() {
            @Override
            public final void update(final Observable observable, final Object data) {
                if (!(data instanceof IMUserMsg)) {
                    Logger.logError("!(data instanceof IMUserMsg)");
                    return;
                }
                if (GroupApi.eventsListener != null) {
                    final IMUserMsg imUserMsg = (IMUserMsg) data;
                    if (imUserMsg.mUserMsgType != IMUserMsg.UserMsgType.IMSDKGroupNoticeBeAdded) {
                        Logger.logError(new StringBuilder("userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeAdded,userMsg.mUserMsgType=").append(imUserMsg.mUserMsgType).toString());
                        return;
                    }
                    if (!IMParamJudge.isCustomUserIDLegal(imUserMsg.mFromCustomUserID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID),userMsg.mFromCustomUserID=").append(imUserMsg.mFromCustomUserID).toString());
                        return;
                    }
                    // Empty content gets its own log entry before the general group ID check.
                    if (imUserMsg.mContent.length() == 0) {
                        Logger.logError("userMsg.mContent.length() == 0");
                        return;
                    }
                    // The content is used as the group ID exactly as received, with no hex
                    // conversion, so it must already be in the public form.
                    final String groupID = imUserMsg.mContent;
                    if (!IMParamJudge.isGroupIDLegal(groupID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isGroupIDLegal(groupID),groupID=").append(groupID).toString());
                        return;
                    }
                    if (imUserMsg.mServerSendTime == 0L) {
                        Logger.logError("userMsg.mServerSendTime == 0");
                        return;
                    }
                    // Only the group and the server time are passed on for an add notice. The
                    // sender's ID is checked but not forwarded.
                    GroupApi.eventsListener.onAddedToGroup(groupID, imUserMsg.mServerSendTime);
                }
            }
        });
        // Mirrors the add-notice observer but requires the removal notice type.
        EventBus.getInstance().addObserver("RemovedFromGroup", new Observer() {
            @Override
            public final void update(final Observable observable, final Object data) {
                if (!(data instanceof IMUserMsg)) {
                    Logger.logError("!(data instanceof IMUserMsg)");
                    return;
                }
                if (GroupApi.eventsListener != null) {
                    final IMUserMsg imUserMsg = (IMUserMsg) data;
                    if (imUserMsg.mUserMsgType != IMUserMsg.UserMsgType.IMSDKGroupNoticeBeRemoved) {
                        Logger.logError(new StringBuilder("userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeRemoved,userMsg.mUserMsgType=").append(imUserMsg.mUserMsgType).toString());
                        return;
                    }
                    if (!IMParamJudge.isCustomUserIDLegal(imUserMsg.mFromCustomUserID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID),userMsg.mFromCustomUserID=").append(imUserMsg.mFromCustomUserID).toString());
                        return;
                    }
                    if (imUserMsg.mContent.length() == 0) {
                        Logger.logError("userMsg.mContent.length() == 0");
                        return;
                    }
                    final String groupID = imUserMsg.mContent;
                    if (!IMParamJudge.isGroupIDLegal(groupID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isGroupIDLegal(groupID),groupID=").append(groupID).toString());
                        return;
                    }
                    if (imUserMsg.mServerSendTime == 0L) {
                        Logger.logError("userMsg.mServerSendTime == 0");
                        return;
                    }
                    // Unlike the add notice, the removal passes the sender's custom user ID along
                    // with the group and the time.
                    GroupApi.eventsListener.onRemovedFromGroup(groupID, imUserMsg.mFromCustomUserID, imUserMsg.mServerSendTime);
                }
            }
        });
        // Message observers gate on messageListener instead of eventsListener. Text needs the
        // Normal message type, and its content is passed unchanged.
        EventBus.getInstance().addObserver("IMReceiveTextFromGroup", new Observer() {
            @Override
            public final void update(final Observable observable, final Object data) {
                if (!(data instanceof IMTeamMsg)) {
                    Logger.logError("!(data instanceof IMTeamMsg)");
                    return;
                }
                if (GroupApi.messageListener != null) {
                    final IMTeamMsg imTeamMsg = (IMTeamMsg) data;
                    if (imTeamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Normal) {
                        Logger.logError(new StringBuilder("teamMsg.mTeamMsgType != TeamMsgType.Normal,teamMsg.mTeamMsgType=").append(imTeamMsg.mTeamMsgType).toString());
                        return;
                    }
                    if (!IMParamJudge.isCustomUserIDLegal(imTeamMsg.mFromCustomUserID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID=").append(imTeamMsg.mFromCustomUserID).toString());
                        return;
                    }
                    // The team ID and group ID checks are the same as in the event observers, so a
                    // message reaches the app only with a usable hex group ID.
                    if (imTeamMsg.mTeamID == 0L) {
                        Logger.logError("teamMsg.mTeamID == 0");
                        return;
                    }
                    final String groupID = Long.toHexString(imTeamMsg.mTeamID);
                    if (!IMParamJudge.isGroupIDLegal(groupID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isGroupIDLegal(groupID),groupID=").append(groupID).toString());
                        return;
                    }
                    // A zero server time is logged and the message dropped. The outcome matches
                    // the early returns above, although it is written as if/else.
                    if (imTeamMsg.mServerSendTime == 0L) {
                        Logger.logError("teamMsg.mServerSendTime == 0");
                    }
                    else {
                        GroupApi.messageListener.onReceiveText(imTeamMsg.mContent, groupID, imTeamMsg.mFromCustomUserID, imTeamMsg.mServerSendTime);
                    }
                }
            }
        });
        // Custom messages follow the text path exactly, except that they require the Custom type.
        // The content string is passed through for the app to interpret.
        EventBus.getInstance().addObserver("IMReceiveCustomMessageFromGroup", new Observer() {
            @Override
            public final void update(final Observable observable, final Object data) {
                if (!(data instanceof IMTeamMsg)) {
                    Logger.logError("!(data instanceof IMTeamMsg)");
                    return;
                }
                if (GroupApi.messageListener != null) {
                    final IMTeamMsg imTeamMsg = (IMTeamMsg) data;
                    if (imTeamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Custom) {
                        Logger.logError(new StringBuilder("teamMsg.mTeamMsgType != TeamMsgType.Custom,teamMsg.mTeamMsgType=").append(imTeamMsg.mTeamMsgType).toString());
                        return;
                    }
                    if (!IMParamJudge.isCustomUserIDLegal(imTeamMsg.mFromCustomUserID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID=").append(imTeamMsg.mFromCustomUserID).toString());
                        return;
                    }
                    if (imTeamMsg.mTeamID == 0L) {
                        Logger.logError("teamMsg.mTeamID == 0");
                        return;
                    }
                    final String groupID = Long.toHexString(imTeamMsg.mTeamID);
                    if (!IMParamJudge.isGroupIDLegal(groupID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isGroupIDLegal(groupID),groupID=").append(groupID).toString());
                        return;
                    }
                    if (imTeamMsg.mServerSendTime == 0L) {
                        Logger.logError("teamMsg.mServerSendTime == 0");
                    }
                    else {
                        GroupApi.messageListener.onReceiveCustomMessage(imTeamMsg.mContent, groupID, imTeamMsg.mFromCustomUserID, imTeamMsg.mServerSendTime);
                    }
                }
            }
        });
        // Delivers a photo as a ready bitmap, unlike the two photo observers after it, which pass
        // the file ID or a progress value.
        EventBus.getInstance().addObserver("IMReceiveBitmapFromGroup", new Observer() {
            @Override
            public final void update(final Observable observable, final Object data) {
                if (!(data instanceof IMTeamMsg)) {
                    Logger.logError("!(data instanceof IMTeamMsg)");
                    return;
                }
                if (GroupApi.messageListener != null) {
                    final IMTeamMsg imTeamMsg = (IMTeamMsg) data;
                    if (imTeamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Photo) {
                        Logger.logError(new StringBuilder("teamMsg.mTeamMsgType != TeamMsgType.Photo,teamMsg.mTeamMsgType=").append(imTeamMsg.mTeamMsgType).toString());
                        return;
                    }
                    if (!IMParamJudge.isCustomUserIDLegal(imTeamMsg.mFromCustomUserID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID=").append(imTeamMsg.mFromCustomUserID).toString());
                        return;
                    }
                    if (imTeamMsg.mTeamID == 0L) {
                        Logger.logError("teamMsg.mTeamID == 0");
                        return;
                    }
                    final String groupID = Long.toHexString(imTeamMsg.mTeamID);
                    if (!IMParamJudge.isGroupIDLegal(groupID)) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isGroupIDLegal(groupID),groupID=").append(groupID).toString());
                        return;
                    }
                    if (imTeamMsg.mServerSendTime == 0L) {
                        Logger.logError("teamMsg.mServerSendTime == 0");
                        return;
                    }
                    if (imTeamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Photo) {
                        Logger.logError(new StringBuilder("teamMsg.mTeamMsgType != TeamMsgType.Photo,teamMsg.mTeamMsgType=").append(imTeamMsg.mTeamMsgType).toString());
                        return;
                    }
                    // A photo message must also carry a legal file ID, because the bitmap is
                    // loaded by that ID.
                    if (!IMParamJudge.isFileIDLegal(imTeamMsg.getFileID())) {
                        Logger.logError(new StringBuilder("!IMParamJudge.isFileIDLegal(teamMsg.getFileID()),teamMsg.getFileID()=").append(imTeamMsg.getFileID()).toString());
                        return;
                    }
                    // The bitmap comes from IMImagesMgr's loadPhoto for the message's file ID. The
                    // group argument comes from the message's getGroupID, not from the hex string
                    // checked above.
                    GroupApi.messageListener.onReceiveBitmap(IMImagesMgr.getInstance().loadPhoto(imTeamMsg.getFileID()).getBitmap(), imTeamMsg.getGroupID(), imTeamMsg.mFromCustomUserID, imTeamMsg.mServerSendTime);
                }
            }
        });
        // This observer and the progress observer share their checks through checkPhotoFromGroup.
        // They pass the file ID instead of loading a bitmap.
        EventBus.getInstance().addObserver("IMReceiveBitmapMessageFromGroup", new Observer() {
            @Override
            public final void update(final Observable observable, final Object data) {
                final String groupID = GroupApi.checkPhotoFromGroup(data);
                if (groupID != null) {
                    // The cast cannot fail, because checkPhotoFromGroup returns non-null only
                    // after its instanceof check passes and messageListener was non-null.
                    final IMTeamMsg imTeamMsg = (IMTeamMsg) data;
                    GroupApi.messageListener.onReceiveBitmapMessage(groupID, imTeamMsg.mFromCustomUserID, imTeamMsg.getFileID(), imTeamMsg.mServerSendTime);
                }
            }
        });
        // Reports receive progress for a photo message. The payload passes the same checks as the
        // photo itself.
        EventBus.getInstance().addObserver("IMReceiveBitmapProgressFromGroup", new Observer() {
            @Override
            public final void update(final Observable observable, final Object data) {
                final String groupID = GroupApi.checkPhotoFromGroup(data);
                if (groupID != null) {
                    final IMTeamMsg imTeamMsg = (IMTeamMsg) data;
                    // TeamPhotoProgressCallback stores the fraction under "progress"; 0.0 when missing.
                    GroupApi.messageListener.onReceiveBitmapProgress(imTeamMsg.getExtraData().optDouble("progress", 0.0), groupID, imTeamMsg.mFromCustomUserID, imTeamMsg.mServerSendTime);
                }
            }
        });
    }

    /**
     * The checks that the group photo observers run before a listener call, as for
     * "IMReceiveBitmapFromGroup". Returns the group ID, or null when there is no message listener
     * or a check failed (logged).
     */
    private static String checkPhotoFromGroup(final Object data) {
        // The payload class is checked before the listener, as in the inline observers, so a wrong
        // payload is logged even with no listener set.
        if (!(data instanceof IMTeamMsg)) {
            Logger.logError("!(data instanceof IMTeamMsg)");
            return null;
        }
        // A missing listener is not treated as an error: it returns null without logging anything.
        if (GroupApi.messageListener == null) {
            return null;
        }
        final IMTeamMsg imTeamMsg = (IMTeamMsg) data;
        if (imTeamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Photo) {
            Logger.logError(new StringBuilder("teamMsg.mTeamMsgType != TeamMsgType.Photo,teamMsg.mTeamMsgType=").append(imTeamMsg.mTeamMsgType).toString());
            return null;
        }
        if (!IMParamJudge.isCustomUserIDLegal(imTeamMsg.mFromCustomUserID)) {
            Logger.logError(new StringBuilder("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID=").append(imTeamMsg.mFromCustomUserID).toString());
            return null;
        }
        if (imTeamMsg.mTeamID == 0L) {
            Logger.logError("teamMsg.mTeamID == 0");
            return null;
        }
        // Converts the team ID to hex in the same way as the inline observers, so both photo
        // topics see the same group ID form as text messages.
        final String groupID = Long.toHexString(imTeamMsg.mTeamID);
        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            Logger.logError(new StringBuilder("!IMParamJudge.isGroupIDLegal(groupID),groupID=").append(groupID).toString());
            return null;
        }
        if (imTeamMsg.mServerSendTime == 0L) {
            Logger.logError("teamMsg.mServerSendTime == 0");
            return null;
        }
        if (!IMParamJudge.isFileIDLegal(imTeamMsg.getFileID())) {
            Logger.logError(new StringBuilder("!IMParamJudge.isFileIDLegal(teamMsg.getFileID()),teamMsg.getFileID()=").append(imTeamMsg.getFileID()).toString());
            return null;
        }
        // A non-null result means every check passed. Callers then use the message fields
        // directly.
        return groupID;
    }

    /**
     * Epoch milliseconds of the last text or bitmap send that passed its checks, or 0 before any.
     * It is recorded before the send completes.
     */
    public static long getLastSendTime() {
        return GroupApi.lastSendTime;
    }

    /**
     * Passing null stops group event callbacks. The observers stay registered and simply skip the
     * call.
     */
    public static void setEventsListener(final IMMyselfGroup.OnGroupEventsListener eventsListener) {
        GroupApi.eventsListener = eventsListener;
    }

    public static void setActionsListener(final IMMyselfGroup.OnGroupActionsListener actionsListener) {
        GroupApi.actionsListener = actionsListener;
    }

    public static void setMessageListener(final IMMyselfGroup.OnGroupMessageListener messageListener) {
        GroupApi.messageListener = messageListener;
    }

    public static void setInitializedListener(final IMMyself.OnInitializedListener initializedListener) {
        GroupApi.initializedListener = initializedListener;
    }

    /**
     * Requires both a login and group info that is actually initialized. This is the readiness
     * rule for the list and ownership queries, createGroup and dismissGroup. The member, send and
     * quit methods test isGroupInfoInitedAndLogined instead.
     */
    public static boolean isGroupModuleReady() {
        return IMPrivateMyself.getInstance().isLogined() && IMPrivateMyself.getInstance().isGroupInfoInitedInFactAndLogined();
    }

    /**
     * Never returns null. An uninitialized module and a zero team ID both produce an empty list,
     * and only lastError tells them apart. For example, stored IDs [26, 255] give ["1a", "ff"].
     */
    public static ArrayList getGroupIDList() {
        ArrayList<String> groupIDs;
        if (!isGroupModuleReady()) {
            GroupApi.lastError = "group module not initialized yet.";
            groupIDs = new ArrayList<String>();
        }
        else {
            groupIDs = new ArrayList<String>();
            final ArrayList<Long> groupIDsList = IMPrivateMyself.getInstance().getGroupIDsList();
            // The order of the stored team IDs is kept in the result.
            for (int size = groupIDsList.size(), i = 0; i < size; ++i) {
                final long teamID = groupIDsList.get(i);
                // A single zero ID discards the whole result, not just that entry, so callers see
                // no groups at all.
                if (teamID == 0L) {
                    Logger.logError("teamID == 0");
                    GroupApi.lastError = "IMSDK Error";
                    return new ArrayList();
                }
                groupIDs.add(Long.toHexString(teamID));
            }
        }
        return groupIDs;
    }

    /**
     * Returns null, not an empty list, on every failure, with lastError already set. Callers use
     * that null as their failure signal. An empty list means the module is ready but the user owns
     * none of the joined groups.
     */
    public static ArrayList getOwnGroupIDList() {
        if (!isGroupModuleReady()) {
            GroupApi.lastError = "group module not initialized yet.";
            return null;
        }
        final ArrayList<String> ownGroupIDs = new ArrayList<String>();
        // Only joined groups are considered, so a group the user owns but is not listed in is not
        // returned.
        final ArrayList<Long> groupIDsList = IMPrivateMyself.getInstance().getGroupIDsList();
        final int size = groupIDsList.size();
        int i = 0;
        while (i < size) {
            final long teamID = groupIDsList.get(i);
            if (teamID == 0L) {
                Logger.logError("teamID == 0");
                GroupApi.lastError = "IMSDK Error";
                return null;
            }
            // Each joined team must be of the Group type. Any other type aborts the whole query
            // with null.
            final IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
            if (teamInfo.mTeamType != IMPrivateTeamInfo.TeamType.Group) {
                Logger.logError(new StringBuilder("teamInfo.mTeamType != TeamType.Group,teamInfo.mTeamType=").append(teamInfo.mTeamType).toString());
                GroupApi.lastError = "IMSDK Error";
                return null;
            }
            // Ownership is decided first by internal UID. The owner's custom user ID from the
            // group info is then compared with the current user's. A group that fails this second
            // comparison is logged and left out, and the query continues.
            if (teamInfo.mOwnerUID == IMPrivateMyself.getInstance().getUID()) {
                final IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
                if (!groupInfo.getOwnerCustomUserID().equals(IMMyself.getCustomUserID())) {
                    Logger.logError(new StringBuilder("!groupInfo.getOwnerCustomUserID().equals(IMMyself.getCustomUserID()),IMMyself.getCustomUserID()=").append(IMMyself.getCustomUserID()).toString());
                }
                else {
                    ownGroupIDs.add(Long.toHexString(teamID));
                }
            }
            ++i;
        }
        return ownGroupIDs;
    }

    /**
     * ArrayList<Long>.contains boxes the parsed value and compares with equals, so matching is by
     * numeric value. The method returns false both for "not joined" and for errors, and lastError
     * is set only in the error cases.
     */
    public static boolean isJoinedGroup(final String groupID) {
        if (!isGroupModuleReady()) {
            GroupApi.lastError = "group module not initialized yet.";
            return false;
        }
        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            GroupApi.lastError = IMParamJudge.getLastError();
            return false;
        }
        return IMPrivateMyself.getInstance().getGroupIDsList().contains(Codec.hexToLong(groupID));
    }

    public static boolean isOwnGroup(final String groupID) {
        if (!isGroupModuleReady()) {
            GroupApi.lastError = "group module not initialized yet.";
            return false;
        }
        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            GroupApi.lastError = IMParamJudge.getLastError();
            return false;
        }
        // The owner is read from IMTeamsMgr's team info for the parsed ID before membership is
        // tested.
        final long teamID = Codec.hexToLong(groupID);
        final long ownerUID = IMTeamsMgr.getInstance().getTeamInfo(teamID).mOwnerUID;
        // A group owned by another UID returns false without touching lastError.
        if (ownerUID != IMPrivateMyself.getInstance().getUID()) {
            return false;
        }
        // The group must also be in the joined list. Ownership recorded in team info is not enough
        // on its own.
        return IMPrivateMyself.getInstance().getGroupIDsList().contains(teamID);
    }

    /**
     * Returns the call time in seconds at once. Success reports the new group's hex ID later
     * through onSuccess. Each early failure is posted through AppEnv's main handler rather than
     * called directly.
     */
    public static long createGroup(final String groupName, final IMMyself.OnActionResultListener actionResultListener) {
        final long timeSeconds = System.currentTimeMillis() / 1000L;
        // The checks run in order: readiness, group name, then whether a creation is already
        // running. The first failing check decides the reported error.
        if (!isGroupModuleReady()) {
            GroupApi.lastError = "group module not initialized yet.";
            if (actionResultListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        // The posted runnable reads lastError when it runs, not when it was
                        // posted, so a failure set by another call in between would be reported
                        // instead.
                        actionResultListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else if (!IMParamJudge.isGroupNameLegal(groupName)) {
            // IMParamJudge supplies the reason text for a rejected name.
            GroupApi.lastError = IMParamJudge.getLastError();
            if (actionResultListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionResultListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        // only one group creation may run at a time
        else if (TeamInfoSync.getInstance() != null) {
            GroupApi.lastError = "\u6b63\u5728\u521b\u5efa\u7fa4";
            if (actionResultListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        // This branch passes the literal to onFailure instead of reading
                        // lastError, although both hold the same text.
                        actionResultListener.onFailure("\u6b63\u5728\u521b\u5efa\u7fa4");
                    }
                });
            }
        }
        else {
            // createInstance must come before getInstance, and every field is set before start().
            // While this instance exists, the branch above rejects further createGroup calls.
            TeamInfoSync.createInstance();
            final TeamInfoSync instance = TeamInfoSync.getInstance();
            instance.groupName = groupName;
            if (actionResultListener != null) {
                // The two callbacks are attached only when a result listener was given. Without
                // one, the creation still runs but reports to no one.
                instance.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {
                    @Override
                    public final void onActionDoneEnd() {
                        // A finished action without a legal team ID is only logged. The listener
                        // gets neither callback.
                        if (!IMParamJudge.isTeamIDLegal(instance.teamId)) {
                            Logger.logError(new StringBuilder("!IMParamJudge.isTeamIDLegal(action.mTeamID),action.mTeamID=").append(instance.teamId).toString());
                            return;
                        }
                        actionResultListener.onSuccess(Long.toHexString(instance.teamId));
                    }
                };
            }
            if (actionResultListener != null) {
                instance.doneWithErrorListener = new BaseAction.OnDoneWithErrorListener() {
                    @Override
                    public final void onDoneWithError(String lastErrorMessage) {
                        if (lastErrorMessage != null) {
                            // A failure message containing "errorCode:5" is replaced with a limit
                            // message before it reaches the listener. Any other text, or null, is
                            // passed through unchanged.
                            if (lastErrorMessage.contains("errorCode:5")) {
                                lastErrorMessage = "Has reached Limit";
                            }
                        }
                        actionResultListener.onFailure(lastErrorMessage);
                    }
                };
            }
            // The same seconds value is returned to the caller and stored as the action's start
            // time.
            instance.startTimeSeconds = timeSeconds;
            instance.start();
        }
        return timeSeconds;
    }

    /**
     * The checks run readiness, ID format, then ownership. isOwnGroup repeats the first two, so
     * the earlier branches only pick a more specific lastError. On success, the GroupDisband
     * action reports through the given listener.
     */
    public static long dismissGroup(final String groupID, final IMMyself.OnActionListener actionListener) {
        final long timeSeconds = System.currentTimeMillis() / 1000L;
        if (!isGroupModuleReady()) {
            GroupApi.lastError = "group module not initialized yet.";
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else if (!IMParamJudge.isGroupIDLegal(groupID)) {
            GroupApi.lastError = IMParamJudge.getLastError();
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else if (!isOwnGroup(groupID)) {
            // Groups the user only joined are refused here. Only the owner can dismiss.
            GroupApi.lastError = "It is not your own group";
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else {
            final long teamID = Codec.hexToLong(groupID);
            // A zero team ID is only logged. No callback is made, and lastError is not changed.
            if (teamID == 0L) {
                Logger.logError("teamID == 0");
            }
            else {
                // Both listener fields are set before start(), and each wrapper accepts a null
                // actionListener, so the action can run without one.
                final GroupDisband groupDisband = new GroupDisband();
                groupDisband.failedListener = new BaseAction.OnActionFailedListener() {
                    @Override
                    public final void onActionFailed(final String error) {
                        if (actionListener != null) {
                            actionListener.onFailure(error);
                        }
                    }
                };
                groupDisband.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {
                    @Override
                    public final void onActionDoneEnd() {
                        if (actionListener != null) {
                            actionListener.onSuccess();
                        }
                    }
                };
                groupDisband.groupId = teamID;
                groupDisband.start();
            }
        }
        return timeSeconds;
    }

    /**
     * Only the owner may add members. The group ID must be legal, the group must be in the owned
     * list, and the user must not already be listed. Success or failure from the GroupMemberChange
     * action arrives later on the given listener.
     */
    public static long addMemberToGroup(final String customUserId, final String groupID, final IMMyself.OnActionListener actionListener) {
        final long timeSeconds = System.currentTimeMillis() / 1000L;
        // This method checks readiness with isGroupInfoInitedAndLogined. getOwnGroupIDList below
        // still applies isGroupModuleReady and can fail on its own.
        if (!IMPrivateMyself.getInstance().isGroupInfoInitedAndLogined()) {
            GroupApi.lastError = "group module not initialized yet.";
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else if (!IMParamJudge.isCustomUserIDLegal(customUserId)) {
            GroupApi.lastError = IMParamJudge.getLastError();
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else if (!IMParamJudge.isGroupIDLegal(groupID)) {
            GroupApi.lastError = IMParamJudge.getLastError();
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else if (getOwnGroupIDList() == null) {
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else if (!getOwnGroupIDList().contains(groupID)) {
            GroupApi.lastError = "It is not a group in my list";
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else {
            final long teamID = Codec.hexToLong(groupID);
            // A zero or negative parsed ID is logged and ends the call with no callback.
            if (teamID <= 0L) {
                Logger.logError("teamID <= 0");
            }
            else {
                final IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
                // An empty cached member list is logged and ends the call with no callback. It is
                // not treated as "user not present".
                if (groupInfo.getMemberList().size() <= 0) {
                    Logger.logError("groupInfo.getMemberList().size() <= 0");
                }
                else if (groupInfo.getMemberList().contains(customUserId)) {
                    GroupApi.lastError = "Group already contain this member.";
                    if (actionListener != null) {
                        AppEnv.getMainHandler().post(new Runnable() {
                            @Override
                            public final void run() {
                                actionListener.onFailure(GroupApi.lastError);
                            }
                        });
                    }
                }
                else {
                    // isRemove is left at its default here. The remove and quit paths set it to
                    // true on the same action class.
                    final GroupMemberChange groupMemberChange = new GroupMemberChange();
                    groupMemberChange.failedListener = new BaseAction.OnActionFailedListener() {
                        @Override
                        public final void onActionFailed(final String error) {
                            if (actionListener != null) {
                                actionListener.onFailure(error);
                            }
                        }
                    };
                    groupMemberChange.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {
                        @Override
                        public final void onActionDoneEnd() {
                            if (actionListener != null) {
                                actionListener.onSuccess();
                            }
                        }
                    };
                    groupMemberChange.customUserId = customUserId;
                    groupMemberChange.groupId = teamID;
                    groupMemberChange.start();
                }
            }
        }
        return timeSeconds;
    }

    /**
     * The checks run in order: readiness, user ID, group ID, joined list, owned list, whether the
     * target is a member, and whether the target is the caller. The first failing rule picks the
     * error. Leaving a group yourself goes through quitGroup instead.
     */
    public static long removeMemberFromGroup(final String customUserId, final String groupID, final IMMyself.OnActionListener actionListener) {
        final long timeSeconds = System.currentTimeMillis() / 1000L;
        if (!IMPrivateMyself.getInstance().isGroupInfoInitedAndLogined()) {
            GroupApi.lastError = "group module not initialized yet.";
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else if (!IMParamJudge.isCustomUserIDLegal(customUserId)) {
            GroupApi.lastError = IMParamJudge.getLastError();
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else if (!IMParamJudge.isGroupIDLegal(groupID)) {
            GroupApi.lastError = IMParamJudge.getLastError();
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else if (!getGroupIDList().contains(groupID)) {
            GroupApi.lastError = "It is not a group in my list";
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else if (getOwnGroupIDList() == null) {
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else if (!getOwnGroupIDList().contains(groupID)) {
            GroupApi.lastError = "It is not my own Group.";
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else {
            final long teamID = Codec.hexToLong(groupID);
            if (teamID <= 0L) {
                Logger.logError("fromTeamID <= 0");
            }
            else {
                final IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
                if (groupInfo.getMemberList().size() == 0) {
                    Logger.logError("groupInfo.getMemberList().size() == 0");
                }
                else if (!groupInfo.getMemberList().contains(customUserId)) {
                    GroupApi.lastError = "The user is not a member of Group.";
                    if (actionListener != null) {
                        AppEnv.getMainHandler().post(new Runnable() {
                            @Override
                            public final void run() {
                                actionListener.onFailure(GroupApi.lastError);
                            }
                        });
                    }
                }
                else if (customUserId.equals(IMMyself.getCustomUserID())) {
                    GroupApi.lastError = "Couldn't remove yourself.";
                    if (actionListener != null) {
                        AppEnv.getMainHandler().post(new Runnable() {
                            @Override
                            public final void run() {
                                actionListener.onFailure(GroupApi.lastError);
                            }
                        });
                    }
                }
                else {
                    final GroupMemberChange groupMemberChange = new GroupMemberChange();
                    groupMemberChange.failedListener = new BaseAction.OnActionFailedListener() {
                        @Override
                        public final void onActionFailed(final String error) {
                            if (actionListener != null) {
                                actionListener.onFailure(error);
                            }
                        }
                    };
                    groupMemberChange.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {
                        @Override
                        public final void onActionDoneEnd() {
                            if (actionListener != null) {
                                actionListener.onSuccess();
                            }
                        }
                    };
                    groupMemberChange.groupId = teamID;
                    groupMemberChange.customUserId = customUserId;
                    // Setting isRemove is what turns the same member-change action into a removal.
                    groupMemberChange.isRemove = true;
                    groupMemberChange.start();
                }
            }
        }
        return timeSeconds;
    }

    /**
     * Sends a plain text message and returns the call time in seconds. That value is also the key
     * of the stored unsent message and of the pending entry in the chat history. Validation and
     * membership failures are posted to the main handler. The rate-limit failure calls the
     * listeners directly.
     */
    public static long sendTextToGroup(final String text, final String groupID, final IMMyself.OnActionListener actionListener) {
        final long timeMillis = System.currentTimeMillis();
        final long timeSeconds = timeMillis / 1000L;
        if (!IMPrivateMyself.getInstance().isGroupInfoInitedAndLogined()) {
            GroupApi.lastError = "group module not initialized yet.";
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else if (!IMParamJudge.isTextLegal(text)) {
            GroupApi.lastError = IMParamJudge.getLastError();
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else if (!IMParamJudge.isGroupIDLegal(groupID)) {
            GroupApi.lastError = IMParamJudge.getLastError();
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else if (!isJoinedGroup(groupID)) {
            getGroupIDList().toString();
            GroupApi.lastError = "It is not a group in my list.";
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else {
            // A zero parsed ID returns before lastSendTime is touched, with no callback.
            final long teamID = Codec.hexToLong(groupID);
            if (teamID == 0L) {
                Logger.logError("teamID == 0");
                return timeSeconds;
            }
            final IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
            if (!groupInfo.getMemberList().contains(IMMyself.getCustomUserID())) {
                IMTeamsMgr.getInstance().getTeamInfo(teamID).getUIDsList().toString();
                groupInfo.getMemberList().toString();
                GroupApi.lastError = "It is not a group in my list.";
                if (actionListener != null) {
                    AppEnv.getMainHandler().post(new Runnable() {
                        @Override
                        public final void run() {
                            actionListener.onFailure(GroupApi.lastError);
                        }
                    });
                }
                return timeSeconds;
            }
            // The one-second limit is shared with sendBitmapToGroup through lastSendTime. For
            // example, a bitmap sent at 10,000 ms blocks a text at 10,600 ms (600 < 1000) but
            // allows one at 11,000 ms. A rejected send does not move lastSendTime.
            if (GroupApi.lastSendTime != 0L && System.currentTimeMillis() - GroupApi.lastSendTime < 1000L) {
                if (actionListener != null) {
                    actionListener.onFailure("\u53d1\u9001\u9891\u7387\u592a\u5feb");
                }
                // The rejection is also reported to actionsListener as a "sendText" failure, with
                // the call's seconds value as its start time.
                if (GroupApi.actionsListener != null) {
                    GroupApi.actionsListener.onActionFailure("sendText", "\u53d1\u9001\u9891\u7387\u592a\u5feb", timeSeconds);
                }
                return timeSeconds;
            }
            // Recorded before the message is built, so a send that later fails still starts a new
            // one-second window.
            GroupApi.lastSendTime = timeMillis;
            // The unsent message is fetched by team and second, filled in and saved before the
            // history records its key, and before the history's notification is posted with it.
            final IMTeamMsg unsentMsg = IMTeamMsgsMgr.getInstance().getUnsentMsg(teamID, timeSeconds);
            unsentMsg.mTeamMsgType = IMTeamMsg.TeamMsgType.Normal;
            unsentMsg.mTeamID = teamID;
            unsentMsg.mContent = text;
            unsentMsg.saveFile();
            final IMTeamChatMsgHistory chatMsgHistory = IMTeamMsgHistoriesMgr.getInstance().getChatMsgHistory(teamID);
            // The history keeps the message as pending under the same seconds value until the send
            // task finishes.
            chatMsgHistory.addPendingMsgKey(timeSeconds);
            chatMsgHistory.saveFile();
            // Observers of this history's key receive the unsent message itself as the payload.
            // sendBitmapToGroup posts the same kind of key without a payload.
            EventBus.getInstance().post(chatMsgHistory.getNotificationKey(), unsentMsg);
            // Moves the group to the front of the recent list and saves it before the network send
            // starts, so the list changes even if sending fails.
            IMPrivateRecentGroups.getInstance().addGroupIDFirst(groupID);
            IMPrivateRecentGroups.getInstance().saveFile();
            // The same recent-list change event that sendBitmapToGroup posts.
            EventBus.getInstance().post("IMMyRecentGroupsDataChanged");
            // The listeners are attached before teamMsg is set and start() is called. The task
            // only reports back through these fields.
            final TeamMsgFileSendTask sendTask = new TeamMsgFileSendTask();
            sendTask.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {
                @Override
                public final void onActionDoneEnd() {
                    // Only a completed send marks the message as sent in the history. On error,
                    // the message stays pending and only the listener is told.
                    chatMsgHistory.markMsgSent(unsentMsg);
                    chatMsgHistory.saveFile();
                    if (actionListener != null) {
                        actionListener.onSuccess();
                    }
                }
            };
            sendTask.doneWithErrorListener = new BaseAction.OnDoneWithErrorListener() {
                @Override
                public final void onDoneWithError(final String errorMessage) {
                    if (actionListener != null) {
                        actionListener.onFailure(errorMessage);
                    }
                }
            };
            sendTask.teamMsg = unsentMsg;
            sendTask.start();
        }
        return timeSeconds;
    }

    /**
     * Only the ID format is checked here. Anything further is left to IMAudioSender, whose result
     * is returned. A malformed ID gives false without setting lastError.
     */
    public static boolean startRecordingToGroup(final String groupID) {
        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            return false;
        }
        return IMAudioSender.getInstance().startRecordingToGroup(groupID);
    }

    /**
     * Ends the recording started by startRecordingToGroup and hands needSend and timeoutSeconds to
     * IMAudioSender. Results reach the listener through the notify helpers, which deliver only on
     * the UI thread. Failures carry IMParamJudge's last error as their reason.
     */
    public static long sendAudioToGroup(final boolean needSend, final long timeoutSeconds, final IMMyself.OnActionListener actionListener) {
        final long timeSeconds = System.currentTimeMillis() / 1000L;
        if (!IMAudioSender.getInstance().stopRecording(needSend, timeoutSeconds, new IMAudioSender.OnAudioSenderListener() {
            @Override
            public final void onSendSucceeded() {
                // Success is reported under the action name "SendAudioToGroup", with the call's
                // seconds value as its start time.
                GroupApi.notifyActionSuccess(actionListener, "SendAudioToGroup", timeSeconds);
            }

            @Override
            public final void onSendFailed() {
                GroupApi.notifyActionFailure(actionListener, "SendAudioToGroup", timeSeconds);
            }

            // Finishing a recording produces no callback. Only send success, send failure and a
            // read timeout do.
            @Override
            public final void onRecordingFinished() {
            }

            // A read timeout is reported the same way as a failed send.
            @Override
            public final void onReadTimeout() {
                GroupApi.notifyActionFailure(actionListener, "SendAudioToGroup", timeSeconds);
            }
        }, timeSeconds) && actionListener != null) {
            // If stopRecording refuses the request, the listener is told at once, directly, with a
            // generic error.
            actionListener.onFailure("IMSDK Error");
        }
        return timeSeconds;
    }

    /**
     * Checks only the ID format and the send frequency, not readiness or membership. A positive
     * timeoutSeconds replaces the task's timeout; zero or a negative value keeps the task's own.
     */
    public static long sendBitmapToGroup(final Bitmap bitmap, final String groupID, final long timeoutSeconds, final IMMyself.OnActionProgressListener actionProgressListener) {
        final long timeMillis = System.currentTimeMillis();
        final long timeSeconds = timeMillis / 1000L;
        // Failures here call both listeners directly, not through the main handler, and leave
        // lastError untouched.
        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            if (actionProgressListener != null) {
                actionProgressListener.onFailure(IMParamJudge.getLastError());
            }
            if (GroupApi.actionsListener != null) {
                GroupApi.actionsListener.onActionFailure("sendBitmap", IMParamJudge.getLastError(), timeSeconds);
            }
        }
        else if (GroupApi.lastSendTime != 0L && System.currentTimeMillis() - GroupApi.lastSendTime < 1000L) {
            if (actionProgressListener != null) {
                actionProgressListener.onFailure("\u53d1\u9001\u9891\u7387\u592a\u5feb");
            }
            if (GroupApi.actionsListener != null) {
                GroupApi.actionsListener.onActionFailure("sendBitmap", "\u53d1\u9001\u9891\u7387\u592a\u5feb", timeSeconds);
            }
        }
        else {
            // Set before the photo is stored, so even the content-building failure below counts
            // toward the next one-second window.
            GroupApi.lastSendTime = timeMillis;
            // The photo is added and saved locally before sending. Its file ID and pixel size
            // become the message content. For example, a 640x480 bitmap gives content with width
            // 640 and height 480 next to the file ID.
            final IMImagePhoto photo = IMImagesMgr.getInstance().addPhoto(bitmap);
            photo.saveFile();
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("fileID", photo.mFileID);
                jsonObject.put("width", photo.getBitmap().getWidth());
                jsonObject.put("height", photo.getBitmap().getHeight());
            }
            catch (JSONException ex) {
                ex.printStackTrace();
                Logger.logError(new StringBuilder("jsonObject.put error!  fileID=").append(photo.mFileID).append(" width=").append(photo.getBitmap().getWidth()).append(" height=").append(photo.getBitmap().getHeight()).toString());
                if (actionProgressListener != null) {
                    actionProgressListener.onFailure("IMSDK Error");
                }
                if (GroupApi.actionsListener != null) {
                    GroupApi.actionsListener.onActionFailure("sendBitmap", "IMSDK Error", timeSeconds);
                }
                return timeSeconds;
            }
            // Readiness and membership are not checked, so the message is queued for whatever team
            // ID the hex string parses to.
            final long teamID = Codec.hexToLong(groupID);
            final IMTeamMsg unsentMsg = IMTeamMsgsMgr.getInstance().getUnsentMsg(teamID, timeSeconds);
            unsentMsg.mTeamID = teamID;
            // The message content is the JSON text built above, not the image data itself.
            unsentMsg.mContent = jsonObject.toString();
            unsentMsg.mTeamMsgType = IMTeamMsg.TeamMsgType.Photo;
            unsentMsg.saveFile();
            final IMTeamChatMsgHistory chatMsgHistory = IMTeamMsgHistoriesMgr.getInstance().getChatMsgHistory(unsentMsg.mTeamID);
            chatMsgHistory.addPendingMsgKey(unsentMsg.mClientSendTime);
            chatMsgHistory.saveFile();
            // Observers of the history key are notified with no payload here, unlike the text
            // path.
            EventBus.getInstance().post(chatMsgHistory.getNotificationKey());
            IMPrivateRecentGroups.getInstance().addGroupIDFirst(groupID);
            IMPrivateRecentGroups.getInstance().saveFile();
            EventBus.getInstance().post("IMMyRecentGroupsDataChanged");
            final TeamMsgFileSendTask sendTask = new TeamMsgFileSendTask();
            sendTask.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {
                @Override
                public final void onActionDoneEnd() {
                    // As with text, only success moves the message out of the pending state in the
                    // history.
                    chatMsgHistory.markMsgSent(unsentMsg);
                    chatMsgHistory.saveFile();
                    if (actionProgressListener != null) {
                        actionProgressListener.onSuccess();
                    }
                    if (GroupApi.actionsListener != null) {
                        GroupApi.actionsListener.onActionSuccess("SendBitmap", timeSeconds);
                    }
                }
            };
            // The task reports progress on a 0–100 scale, and the listener expects a fraction. For
            // example, 40 becomes 0.4.
            sendTask.progressListener = new BaseAction.OnProgressListener() {
                @Override
                public final void onProgress(final double progress) {
                    if (actionProgressListener != null) {
                        actionProgressListener.onProgress(progress / 100.0);
                    }
                }
            };
            // Errors reach both the progress listener and actionsListener. The history entry stays
            // pending.
            sendTask.doneWithErrorListener = new BaseAction.OnDoneWithErrorListener() {
                @Override
                public final void onDoneWithError(final String error) {
                    if (actionProgressListener != null) {
                        actionProgressListener.onFailure(error);
                    }
                    if (GroupApi.actionsListener != null) {
                        GroupApi.actionsListener.onActionFailure("SendBitmap", error, timeSeconds);
                    }
                }
            };
            sendTask.teamMsg = unsentMsg;
            if (timeoutSeconds > 0L) {
                sendTask.timeoutSeconds = timeoutSeconds;
            }
            // The call's seconds value also serves as the task's start time and as the time passed
            // to actionsListener.
            sendTask.startTimeSeconds = timeSeconds;
            sendTask.start();
        }
        return timeSeconds;
    }

    /**
     * Leaves a group. The call is refused for groups the user owns, for groups not in the joined
     * list, and when the cached member list lacks the current user. Only the readiness failure is
     * posted to the main handler. Every later failure calls the listener directly, inside this
     * call.
     */
    public static long quitGroup(final String groupID, final IMMyself.OnActionListener actionListener) {
        final long timeSeconds = System.currentTimeMillis() / 1000L;
        if (!IMPrivateMyself.getInstance().isGroupInfoInitedAndLogined()) {
            GroupApi.lastError = "group module not initialized yet.";
            if (actionListener != null) {
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        actionListener.onFailure(GroupApi.lastError);
                    }
                });
            }
        }
        else if (!IMParamJudge.isGroupIDLegal(groupID)) {
            GroupApi.lastError = IMParamJudge.getLastError();
            if (actionListener != null) {
                actionListener.onFailure(GroupApi.lastError);
            }
        }
        else if (getOwnGroupIDList() == null) {
            if (actionListener != null) {
                actionListener.onFailure(GroupApi.lastError);
            }
        }
        else if (getOwnGroupIDList().contains(groupID)) {
            GroupApi.lastError = "Couldn't quit your owner Group.";
            if (actionListener != null) {
                actionListener.onFailure(GroupApi.lastError);
            }
        }
        else if (!getGroupIDList().contains(groupID)) {
            GroupApi.lastError = "It is not a group in my list.";
            if (actionListener != null) {
                actionListener.onFailure(GroupApi.lastError);
            }
        }
        else {
            // Read through the public IMSDKGroup lookup rather than IMTeamsMgr. A null result is
            // logged with no callback.
            final IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
            if (groupInfo == null) {
                Logger.logError("groupInfo == null");
            }
            else if (!groupInfo.getMemberList().contains(IMMyself.getCustomUserID())) {
                GroupApi.lastError = "It is not a group in my list.";
                if (actionListener != null) {
                    actionListener.onFailure(GroupApi.lastError);
                }
            }
            else {
                // A zero or negative parsed ID is logged and ends the call with no callback.
                final long teamID = Codec.hexToLong(groupID);
                if (teamID <= 0L) {
                    Logger.logError("teamID <= 0");
                }
                else {
                    // Quitting is a member removal with the current user as the target. The same
                    // action class does removal by the owner.
                    final GroupMemberChange groupMemberChange = new GroupMemberChange();
                    groupMemberChange.failedListener = new BaseAction.OnActionFailedListener() {
                        @Override
                        public final void onActionFailed(final String error) {
                            if (actionListener != null) {
                                actionListener.onFailure(error);
                            }
                        }
                    };
                    groupMemberChange.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {
                        @Override
                        public final void onActionDoneEnd() {
                            if (actionListener != null) {
                                actionListener.onSuccess();
                            }
                        }
                    };
                    groupMemberChange.groupId = teamID;
                    groupMemberChange.customUserId = IMMyself.getCustomUserID();
                    groupMemberChange.isRemove = true;
                    groupMemberChange.start();
                }
            }
        }
        return timeSeconds;
    }

    /**
     * Returns the message left by the latest failing call that set it, or the empty string if none
     * has.
     */
    public static String getLastError() {
        return GroupApi.lastError;
    }

    /**
     * Called from the audio sender callbacks. Off the UI thread, it logs and skips both listeners,
     * so the outcome is dropped rather than delivered on another thread.
     */
    protected static void notifyActionSuccess(final IMMyself.OnActionListener actionListener, final String actionName, final long startTime) {
        if (!AppEnv.isUIThread()) {
            Logger.logError("!DTAppEnv.isUIThread()");
        }
        else {
            if (actionListener != null) {
                actionListener.onSuccess();
            }
            // actionsListener hears about the success even when no per-call listener was given.
            if (GroupApi.actionsListener != null) {
                GroupApi.actionsListener.onActionSuccess(actionName, startTime);
            }
        }
    }

    /**
     * The reason text is whatever IMParamJudge last recorded, not an error from the failing
     * operation itself.
     */
    protected static void notifyActionFailure(final IMMyself.OnActionListener actionListener, final String actionName, final long startTime) {
        notifyActionFailed(actionListener, actionName, startTime, IMParamJudge.getLastError());
    }

    /**
     * Uses the same UI-thread gate as notifyActionSuccess. The given error goes to the per-call
     * listener first, then to actionsListener.
     */
    private static void notifyActionFailed(final IMMyself.OnActionListener actionListener, final String actionName, final long startTime, final String error) {
        if (!AppEnv.isUIThread()) {
            Logger.logError("!DTAppEnv.isUIThread()");
        }
        else {
            if (actionListener != null) {
                actionListener.onFailure(error);
            }
            if (GroupApi.actionsListener != null) {
                GroupApi.actionsListener.onActionFailure(actionName, error, startTime);
            }
        }
    }
}
