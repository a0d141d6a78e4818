/*
 * Gives static, index-based read access to one contact's stored chat history and keeps the latest
 * validation error in a static field. Counts come only from contacts in the recent-contacts list,
 * and getChatMessage checks its index against that count before it reads the history itself. An
 * instance serves as the success callback of a password change: it reports success and then stores
 * and saves the new password.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.util.Logger;

import imsdk.data.IMMyself;
import imsdk.data.localchatmessagehistory.IMChatMessage;

public class ChatHistoryHelper implements BaseAction.OnActionDoneEndListener {
    private final IMMyself.OnActionListener listener;
    private final String newPassword;

    ChatHistoryHelper(final IMMyself.OnActionListener listener, final String newPassword) {
        this.listener = listener;
        this.newPassword = newPassword;
    }

    @Override
    public final void onActionDoneEnd() {
        if (this.listener != null) {
            this.listener.onSuccess();
        }
        IMPrivateMyself.getInstance().setPassword(this.newPassword);
        IMPrivateMyself.getInstance().saveFile();
    }

    public static IMChatMessage getChatMessage(final String customUserID, final int index) {
        // Example: a history with 3 keys accepts indexes 0 to 2, and index 3 sets "Index Over
        // Range". An illegal id, or a contact missing from recent contacts, counts as 0, so every
        // index is out of range.
        if (index < 0) {
            lastError = "Illegal Index";
            return null;
        }
        if (index >= getChatMessageCount(customUserID)) {
            lastError = "Index Over Range";
            return null;
        }
        final IMUserChatMsgHistory chatMsgHistory = IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory(customUserID);
        // The two failures below are only logged and do not set lastError, so getLastError may
        // still show an older message.
        if (index >= chatMsgHistory.mAryUserMsgKeys.size()) {
            Logger.logError("index >= history.mAryUserMsgKeys.size()");
            return null;
        }
        final IMUserMsg msg;
        if ((msg = chatMsgHistory.getMsg(index)) == null) {
            Logger.logError("userMsg == null");
            return null;
        }
        return msg.getUserChatMessage();
    }

    public static IMChatMessage getFirstChatMessage(final String customUserID) {
        // A zero count returns null without setting lastError, unless the id itself was illegal.
        if (getChatMessageCount(customUserID) == 0L) {
            return null;
        }
        return getChatMessage(customUserID, 0);
    }

    public static long getChatMessageCount(final String customUserID) {
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            ChatHistoryHelper.lastError = IMParamJudge.getLastError();
            return 0L;
        }
        // A legal id whose contact is not in recent contacts counts as 0, and the history manager
        // is not consulted.
        if (!IMPrivateRecentContacts.getInstance().containsCustomUserID(customUserID)) {
            return 0L;
        }
        return IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory(customUserID).mAryUserMsgKeys.size();
    }

    /**
     * An illegal id sets lastError and deletes nothing. The recent-contacts list is not changed.
     * The cached history is emptied too, or the count and the next save would bring the keys back.
     */
    public static void deleteChatHistory(final String customUserID) {
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            ChatHistoryHelper.lastError = IMParamJudge.getLastError();
            return;
        }
        IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory(customUserID).mAryUserMsgKeys.clear();
        IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory(customUserID).removeFile();
    }

    public static String getLastError() {
        return ChatHistoryHelper.lastError;
    }

    /**
     * This single static field is shared by every method here and is package-visible. Successful
     * calls do not reset it, so it holds the last failure from any of them.
     */
    static String lastError;

    public ChatHistoryHelper() {
        this.listener = null;
        this.newPassword = null;
    }
}
