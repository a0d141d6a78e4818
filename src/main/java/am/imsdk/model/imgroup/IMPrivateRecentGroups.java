/*
 * Keeps an ordered list of group ID strings, with no repeats, for the signed-in user and saves it
 * through the JsonFileModel base. One shared instance is created lazily by getInstance and
 * replaced by reset. The constructor reads the saved list only when the current user's UID is
 * positive, so an instance made before sign-in stays empty and reports no local path. The public
 * calls add an ID at the front, remove an ID, or test whether one is present, and each first
 * checks the ID with IMParamJudge.isGroupIDLegal.
 */
package am.imsdk.model.imgroup;

import app.jsonstore.JsonFileModel;
import am.imsdk.util.Logger;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;

import java.util.ArrayList;
import java.util.Iterator;

public final class IMPrivateRecentGroups extends JsonFileModel {
    private static volatile IMPrivateRecentGroups sSingleton;
    protected long mUID;
    protected ArrayList<String> mGroupIDsList = new ArrayList<>();

    public IMPrivateRecentGroups() {
        addRenameField("mAryGroupIDs", "mGroupIDsList");
        // The UID is read only here; when it is 0 or less, no directories or file names are set
        // and nothing is read, so mUID stays 0 and generateLocalFullPath returns false.
        if (IMPrivateMyself.getInstance().getUID() > 0L) {
            this.mUID = IMPrivateMyself.getInstance().getUID();
            // Each directory has a plain and a decrypted form; the UID appears as hex in one and
            // decimal in the other, so UID 255 gives "ff" and "255".
            addDirectory("ITM");
            addDecryptedDirectory("IMTeamMsg");
            addDirectory(Long.toHexString(this.mUID));
            addDecryptedDirectory(String.valueOf(this.mUID));
            this.mLocalFileName = "IRG";
            this.mDecryptedLocalFileName = "IMRecentGroups";
            // Loading comes last, after the directories and file names above are in place.
            readFromFile();
        }
    }

    @Override
    public final boolean generateLocalFullPath() {
        // Adds no path parts of its own; it only reports whether the constructor captured a
        // positive UID.
        if (this.mUID <= 0) {
            return false;
        }
        return true;
    }

    public static IMPrivateRecentGroups getInstance() {
        // Double-checked locking: the volatile field makes the instance built inside the lock
        // visible to threads that read it without locking.
        if (sSingleton == null) {
            synchronized (IMPrivateRecentGroups.class) {
                if (sSingleton == null) {
                    sSingleton = new IMPrivateRecentGroups();
                }
            }
        }
        return sSingleton;
    }

    /**
     * The fresh instance re-reads the current UID and that user's saved list; callers still
     * holding the old instance keep the old list.
     */
    public static void reset() {
        synchronized (IMPrivateRecentGroups.class) {
            sSingleton = new IMPrivateRecentGroups();
        }
    }

    /**
     * Returns true only when the list grew; illegal IDs, empty IDs and IDs already present leave
     * it unchanged.
     */
    private boolean appendGroupID(String groupID) {
        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            Logger.logError("!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID);
            return false;
        } else if (groupID.length() == 0) {
            Logger.logError("groupID.length() == 0");
            return false;
        } else if (this.mGroupIDsList.contains(groupID)) {
            return false;
        } else {
            this.mGroupIDsList.add(groupID);
            return true;
        }
    }

    /**
     * Appends each ID not already present, with no legality check; returns false for an empty
     * input and true if at least one ID was added.
     */
    private boolean addGroupIDs(ArrayList<String> aryGroupIDs) {
        if (aryGroupIDs.size() == 0) {
            return false;
        }
        boolean result = false;
        Iterator<String> it = aryGroupIDs.iterator();
        while (it.hasNext()) {
            String groupID = it.next();
            if (!this.mGroupIDsList.contains(groupID)) {
                this.mGroupIDsList.add(groupID);
                result = true;
            }
        }
        return result;
    }

    /**
     * Inserts at index 0 so the newest ID comes first; an ID already present keeps its position
     * and the call returns false.
     */
    public final boolean addGroupIDFirst(String groupID) {
        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            Logger.logError("!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID);
            return false;
        } else if (this.mGroupIDsList.contains(groupID)) {
            return false;
        } else {
            this.mGroupIDsList.add(0, groupID);
            return true;
        }
    }

    /**
     * An out-of-range index is logged and gives an empty string instead of throwing.
     */
    private String getGroupIDAt(int nIndex) {
        if (nIndex < 0) {
            Logger.logError("index < 0");
            return "";
        } else if (nIndex >= this.mGroupIDsList.size()) {
            Logger.logError("index >= mGroupIDsList.size()");
            return "";
        } else {
            return this.mGroupIDsList.get(nIndex);
        }
    }

    public final boolean removeGroupID(String groupID) {
        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            Logger.logError("!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID);
            return false;
        } else if (!this.mGroupIDsList.contains(groupID)) {
            return false;
        } else {
            // The list holds no repeats, so removing the first equal element removes the ID
            // entirely.
            this.mGroupIDsList.remove(groupID);
            return true;
        }
    }

    public final boolean containsGroupID(String groupID) {
        if (IMParamJudge.isGroupIDLegal(groupID)) {
            return this.mGroupIDsList.contains(groupID);
        }
        Logger.logError("!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID);
        return false;
    }

    /**
     * True means something was cleared; an already empty list gives false.
     */
    private boolean clearGroupIDs() {
        if (this.mGroupIDsList.size() == 0) {
            return false;
        }
        this.mGroupIDsList.clear();
        return true;
    }

    /**
     * Returns the live list, so a caller's changes alter this object's state directly.
     */
    private ArrayList<String> getGroupIDsList() {
        return this.mGroupIDsList;
    }

    /**
     * Only a different UID empties the list; setting the same UID keeps it.
     */
    private void setUID(long uid) {
        if (this.mUID != uid) {
            this.mUID = uid;
            this.mGroupIDsList.clear();
        }
    }

    /**
     * Returns false when the new list matches the current one in content and order; otherwise the
     * list is rebuilt from aryGroupIDs.
     */
    private boolean replaceGroupIDs(ArrayList<String> aryGroupIDs) {
        if (aryGroupIDs.size() == 0 && this.mGroupIDsList.size() == 0) {
            return false;
        }
        // For equal sizes the lists are compared by index and the loop stops at the first
        // difference, so only the IDs up to that point pass the legality check. For example,
        // current [a,b] and new [a,c] differ at index 1, so the list is rebuilt.
        if (this.mGroupIDsList.size() == aryGroupIDs.size()) {
            boolean contentChanged = false;
            for (int i = 0; i < aryGroupIDs.size(); i++) {
                if (!IMParamJudge.isGroupIDLegal(aryGroupIDs.get(i))) {
                    Logger.logError("!IMParamJudge.isGroupIDLegal(aryGroupIDs.get(i)),aryGroupIDs.get(i)=" + aryGroupIDs.get(i));
                    return false;
                } else if (!aryGroupIDs.get(i).equals(this.mGroupIDsList.get(i))) {
                    contentChanged = true;
                    break;
                }
            }
            // Same IDs in the same order: nothing to replace
            if (!contentChanged) {
                return false;
            }
        }
        // If aryGroupIDs holds a repeat, the rebuild stops there and returns false, keeping only
        // the IDs copied before it; for example, [a,a] leaves [a].
        this.mGroupIDsList.clear();
        Iterator<String> it = aryGroupIDs.iterator();
        while (it.hasNext()) {
            String groupID = it.next();
            if (this.mGroupIDsList.contains(groupID)) {
                Logger.logError("mGroupIDsList.contains(groupID) groupID=" + groupID);
                return false;
            }
            this.mGroupIDsList.add(groupID);
        }
        return true;
    }

    private long getUID() {
        return this.mUID;
    }
}
