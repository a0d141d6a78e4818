/*
 * Holds, for one user and team, an ordered list of keys that point to team messages, newest first,
 * and saves it through JsonFileModel under "ITM". markMsgSent swaps a pending key for a sent key
 * at the same index. getMsgAt turns a key back into a message by asking IMTeamMsgsMgr with the
 * team ID and the number in the key. The UID comes from IMPrivateMyself when the object is built,
 * and subclasses fill in the per-user and per-team path levels.
 */
package am.imsdk.model.imteam;

import app.jsonstore.JsonFileModel;
import am.imsdk.util.Logger;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;

import java.util.ArrayList;

public class IMTeamMsgHistory extends JsonFileModel {
    // Keys: "R_<msgID>" received, "S_<msgID>" sent, plain "<clientSendTime>" not yet acknowledged
    public ArrayList<String> mAryTeamMsgKeys = new ArrayList<String>();
    public long mTeamID;
    public long mUID;
    public long mUnreadMessageCount;

    public IMTeamMsgHistory() {
        this.mLevel = 2;
        this.mUID = IMPrivateMyself.getInstance().getUID();
        addDirectory("ITM");
        addDecryptedDirectory("IMTeamMsg");
    }

    public final void addReceivedMsgKey(long msgID) {
        // New keys go to index 0, so getMsgAt(0) gives the newest message.
        this.mAryTeamMsgKeys.add(0, "R_" + msgID);
    }

    public final void addPendingMsgKey(long clientSendTime) {
        this.mAryTeamMsgKeys.add(0, String.valueOf(clientSendTime));
    }

    public final void markMsgSent(IMTeamMsg teamMsg) {
        if (teamMsg.mClientSendTime == 0) {
            Logger.logError("teamMsg.mClientSendTime == 0");
        } else if (teamMsg.mMsgID == 0) {
            Logger.logError("teamMsg.mMsgID == 0");
        } else {
            // Scans from the end, the oldest key, toward the front and replaces the first matching
            // pending key at the same index, so the message keeps its place. For example,
            // ["R_9","500"] with send time 500 and ID 42 becomes ["R_9","S_42"]; if no key
            // matches, the sent key goes to the front.
            for (int i = this.mAryTeamMsgKeys.size() - 1; i >= 0; i--) {
                String key = this.mAryTeamMsgKeys.get(i);
                // The prefix checks must come before parseLong, which throws NumberFormatException
                // on "R_" and "S_" keys.
                if (!key.startsWith("R_") && !key.startsWith("S_") && Long.parseLong(key) == teamMsg.mClientSendTime) {
                    this.mAryTeamMsgKeys.remove(i);
                    this.mAryTeamMsgKeys.add(i, "S_" + teamMsg.mMsgID);
                    return;
                }
            }
            this.mAryTeamMsgKeys.add(0, "S_" + teamMsg.mMsgID);
        }
    }

    /**
     * Same replacement as markMsgSent, but it takes the two numbers directly and skips the zero
     * checks.
     */
    private void replaceClientSendTimeKey(long clientSendTime, long msgID) {
        for (int i = this.mAryTeamMsgKeys.size() - 1; i >= 0; i--) {
            String key = this.mAryTeamMsgKeys.get(i);
            if (!key.startsWith("R_") && !key.startsWith("S_") && Long.parseLong(key) == clientSendTime) {
                this.mAryTeamMsgKeys.remove(i);
                this.mAryTeamMsgKeys.add(i, "S_" + msgID);
                return;
            }
        }
        this.mAryTeamMsgKeys.add(0, "S_" + msgID);
    }

    public final IMTeamMsg getMsgAt(int nIndex) {
        // Only the upper bound is checked here; an index past the end is logged and gives null.
        if (nIndex >= this.mAryTeamMsgKeys.size()) {
            Logger.logError("index >= mAryTeamMsgKeys.size()");
            return null;
        }
        String key = this.mAryTeamMsgKeys.get(nIndex);
        if (key.startsWith("R_")) {
            // substring(2) removes the two-character prefix, so "R_42" gives 42.
            long msgID = Long.parseLong(key.substring(2));
            if (msgID == 0) {
                Logger.logError("msgID == 0");
                return null;
            }
            return IMTeamMsgsMgr.getInstance().getRecvMsg(this.mTeamID, msgID);
        } else if (key.startsWith("S_")) {
            long msgID = Long.parseLong(key.substring(2));
            if (msgID == 0) {
                Logger.logError("msgID == 0");
                return null;
            }
            return IMTeamMsgsMgr.getInstance().getSentMsg(this.mTeamID, msgID);
        } else {
            long clientSendTime = Long.parseLong(key);
            if (clientSendTime == 0) {
                Logger.logError("clientSendTime == 0");
                return null;
            }
            return IMTeamMsgsMgr.getInstance().getUnsentMsg(this.mTeamID, clientSendTime);
        }
    }

    public final String getNotificationKey() {
        if (this.mTeamID == 0) {
            Logger.logError("mTeamID == 0");
            return "";
        }
        // One key per team, so team 7 gives "newTeamMsgNotificationKey:7".
        return "newTeamMsgNotificationKey:" + this.mTeamID;
    }

    public final int getMsgKeyCount() {
        return this.mAryTeamMsgKeys.size();
    }

    /**
     * Rebuilds the key the message would have: received messages use R_ with the ID, sent messages
     * with an ID use S_, and others use the client send time; indexOf gives -1 when the key is
     * absent.
     */
    public final int indexOfMsg(IMTeamMsg teamMsg) {
        if (teamMsg.mIsRecv) {
            return this.mAryTeamMsgKeys.indexOf("R_" + teamMsg.mMsgID);
        }
        if (teamMsg.mMsgID != 0) {
            return this.mAryTeamMsgKeys.indexOf("S_" + teamMsg.mMsgID);
        }
        return this.mAryTeamMsgKeys.indexOf(String.valueOf(teamMsg.mClientSendTime));
    }
}
