package am.imsdk.action;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.util.Logger;

import java.util.ArrayList;

/**
 * Registry of running actions, used to fail them all when the user logs out.
 */
public final class ActionManager {
    private ArrayList actionList = new ArrayList();
    private long currentUid;
    private static volatile ActionManager instance;

    private ActionManager() {
        this.currentUid = IMPrivateMyself.getInstance().getUID();
    }

    public final void addAction(BaseAction action) {
        // An action is registered once; a second add is logged and ignored.
        if (this.actionList.contains(action)) {
            Logger.logError("mActionsList.contains(action)");
            return;
        }
        this.actionList.add(action);
    }

    public final void removeAction(BaseAction action) {
        if (!this.actionList.contains(action)) {
            Logger.logError("!mActionsList.contains(action)");
            return;
        }
        this.actionList.remove(action);
    }

    public final void onUidChanged(long uid) {
        // Runs only on a transition from a nonzero uid to 0.
        if ((uid == 0L) && (uid != this.currentUid)) {
            // Walk backwards: fail() removes the action from this list, and removing at or after
            // the index keeps lower indices valid. A fail() that also ends other actions can
            // shrink the list below the index, so such an index is skipped.
            for (int index = this.actionList.size() - 1; index >= 0; index--) {
                BaseAction action;
                if (index < this.actionList.size() && !(action = (BaseAction) this.actionList.get(index)).isOver()) {
                    action.fail("User Logout");
                }
            }
        }
        this.currentUid = uid;
    }

    public static ActionManager getInstance() {
        synchronized (ActionManager.class) {
            if (instance == null) {
                instance = new ActionManager();
            }
        }
        return instance;
    }

    /**
     * Replaces the singleton outright; actions held by the old instance are no longer tracked.
     */
    private static void resetInstance() {
        synchronized (ActionManager.class) {
            instance = new ActionManager();
        }
    }
}
