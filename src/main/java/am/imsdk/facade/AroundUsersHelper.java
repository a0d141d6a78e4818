/*
 * Serves two roles: an instance passes an action's failure message on to an optional
 * IMMyself.OnActionListener, and the static methods page through nearby users held in the
 * IMPrivateAroundUsers singleton. loadAroundUsers starts over with a location lookup, and
 * loadMoreAroundUsers fetches the next page. Both report through callback objects built around the
 * caller's listener. The shared mState field links them: a refresh sets Normal, paging sets
 * Paging, and ReachEnd makes further paging fail at once.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.around.AroundUsersTask;
import am.imsdk.around.LocationTask;
import am.imsdk.model.IMPrivateAroundUsers;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Logger;

import imsdk.data.IMMyself;
import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;
import java.util.Iterator;

public class AroundUsersHelper implements BaseAction.OnActionFailedListener
{
    private final IMMyself.OnActionListener listener;

    /**
     * Package-private. IMMyselfApi.modifyPassword uses it as the failure listener of a password
     * change, where the error string only needs passing on.
     */
    AroundUsersHelper(final IMMyself.OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * With this form the listener is null, so onActionFailed drops every failure.
     */
    public AroundUsersHelper() {
        this.listener = null;
    }

    @Override
    public final void onActionFailed(final String error) {
        if (this.listener != null) {
            this.listener.onFailure(error);
        }
    }

    public static IMMyselfAround.State getAroundState() {
        return IMPrivateAroundUsers.getInstance().mState;
    }

    public static void loadAroundUsers(final IMMyselfAround.OnAroundActionListener onAroundActionListener) {
        // State is reset to Normal before the task starts, so a list that had reached its end can
        // be paged again after a refresh.
        IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Normal;
        final LocationTask locationTask = new LocationTask();
        locationTask.failedListener = new AroundRefreshFailedCallback(onAroundActionListener);
        locationTask.actionDoneEndListener = new AroundRefreshCallback(onAroundActionListener);
        // The location lookup gets 200 seconds before it times out, while the paging task below
        // keeps its own default timeout.
        locationTask.timeoutSeconds = 200L;
        locationTask.start();
    }

    public static void loadMoreAroundUsers(final IMMyselfAround.OnAroundActionListener onAroundActionListener) {
        // Once the end has been reached, paging fails at once with a fixed message and no task
        // starts. Only loadAroundUsers clears this state.
        if (IMPrivateAroundUsers.getInstance().mState == IMMyselfAround.State.ReachEnd) {
            if (onAroundActionListener != null) {
                onAroundActionListener.onFailure("Already Reach The End.");
            }
            return;
        }
        IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Paging;
        final AroundUsersTask aroundUsersTask = new AroundUsersTask();
        aroundUsersTask.failedListener = new AroundLoadMoreFailedCallback(onAroundActionListener);
        aroundUsersTask.actionDoneEndListener = new AroundLoadMoreCallback(onAroundActionListener);
        aroundUsersTask.start();
    }

    private static ArrayList getAroundUserIds() {
        return IMPrivateAroundUsers.getInstance().getCustomUserIDsList();
    }

    public static String getAroundUserId(final int index) {
        final ArrayList customUserIDs = IMPrivateAroundUsers.getInstance().getCustomUserIDsList();
        // An out-of-range index gives an empty string, not null. With 5 ids, index 5 or -1 both
        // return "".
        if (index < 0 || index >= customUserIDs.size()) {
            return "";
        }
        return (String) customUserIDs.get(index);
    }

    private static ArrayList getAroundUserNames() {
        final ArrayList customUserIDs = IMPrivateAroundUsers.getInstance().getCustomUserIDsList();
        final ArrayList list = new ArrayList();
        final Iterator<String> iterator = customUserIDs.iterator();
        // An id with no cached user info is logged and skipped. The names list can then be shorter
        // than the id list, and its positions need not match getAroundUserId indexes.
        while (iterator.hasNext()) {
            final IMPrivateUserInfo userInfoByCustomUserID;
            if ((userInfoByCustomUserID = IMUsersMgr.getInstance().getUserInfoByCustomUserID(iterator.next())) == null) {
                Logger.logError("userInfo == null");
            }
            else {
                list.add(userInfoByCustomUserID.getNickname());
            }
        }
        return list;
    }
}
