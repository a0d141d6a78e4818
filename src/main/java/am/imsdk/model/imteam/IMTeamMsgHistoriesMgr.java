/*
 * Caches one chat history and one custom-message history per team ID for the current user,
 * creating each on first request and loading it from disk. getInstance creates the instance lazily
 * and reset swaps it for an empty one. A lookup scans its list in order, and the first entry whose
 * UID differs from the current user's ends the scan with null, so a stale entry placed before the
 * match makes the lookup return null.
 */
package am.imsdk.model.imteam;

import am.imsdk.util.Logger;
import am.imsdk.model.IMPrivateMyself;

import java.util.ArrayList;
import java.util.Iterator;

public final class IMTeamMsgHistoriesMgr {
    private static volatile IMTeamMsgHistoriesMgr sSingleton;
    /**
     * Raw lists that hold only elements of the matching history type; the casts in the getters
     * rely on that.
     */
    private ArrayList mAryTeamChatMsgHistories = new ArrayList();
    private ArrayList mAryTeamCustomMsgHistories = new ArrayList();

    public final IMTeamChatMsgHistory getChatMsgHistory(long teamID) {
        Iterator<?> it = this.mAryTeamChatMsgHistories.iterator();
        while (it.hasNext()) {
            IMTeamChatMsgHistory msgHistory = (IMTeamChatMsgHistory) it.next();
            // A history takes its UID from IMPrivateMyself when built, so a mismatch means the
            // user changed without a reset; null is returned and no new entry is made.
            if (msgHistory.mUID != IMPrivateMyself.getInstance().getUID()) {
                Logger.logError("history.mUID != IMPrivateMyself.getInstance().getUID(),history.mUID=" + msgHistory.mUID + " IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());
                return null;
            } else if (msgHistory.mTeamID == teamID) {
                return msgHistory;
            }
        }
        // mTeamID is set before readFromFile; with a team ID of 0, the subclass's
        // generateLocalFullPath returns false.
        IMTeamChatMsgHistory newHistory = new IMTeamChatMsgHistory();
        newHistory.mTeamID = teamID;
        newHistory.readFromFile();
        // Cached even if nothing was loaded, so later calls for this team return the same object.
        this.mAryTeamChatMsgHistories.add(newHistory);
        return newHistory;
    }

    public final IMTeamCustomMsgHistory getCustomMsgHistory(long teamID) {
        Iterator<?> it = this.mAryTeamCustomMsgHistories.iterator();
        while (it.hasNext()) {
            IMTeamCustomMsgHistory msgHistory = (IMTeamCustomMsgHistory) it.next();
            if (msgHistory.mUID != IMPrivateMyself.getInstance().getUID()) {
                Logger.logError("history.mUID != IMPrivateMyself.getInstance().getUID(), history.mUID=" + msgHistory.mUID + " IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());
                return null;
            } else if (msgHistory.mTeamID == teamID) {
                return msgHistory;
            }
        }
        IMTeamCustomMsgHistory newHistory = new IMTeamCustomMsgHistory();
        newHistory.mTeamID = teamID;
        newHistory.readFromFile();
        this.mAryTeamCustomMsgHistories.add(newHistory);
        return newHistory;
    }

    /**
     * Private, so instances come only from getInstance and reset.
     */
    private IMTeamMsgHistoriesMgr() {
    }

    public static IMTeamMsgHistoriesMgr getInstance() {
        if (sSingleton == null) {
            synchronized (IMTeamMsgHistoriesMgr.class) {
                if (sSingleton == null) {
                    sSingleton = new IMTeamMsgHistoriesMgr();
                }
            }
        }
        return sSingleton;
    }

    /**
     * Drops every cached history; existing references still work but are no longer returned.
     */
    public static void reset() {
        synchronized (IMTeamMsgHistoriesMgr.class) {
            sSingleton = new IMTeamMsgHistoriesMgr();
        }
    }
}
