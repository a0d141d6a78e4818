package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.model.IMPrivateAroundUsers;

import imsdk.data.around.IMMyselfAround;

/**
 * Forwards a failed around-users load-more to the caller's listener.
 */
final class AroundLoadMoreFailedCallback implements BaseAction.OnActionFailedListener
{
    private final IMMyselfAround.OnAroundActionListener listener;

    AroundLoadMoreFailedCallback(final IMMyselfAround.OnAroundActionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onActionFailed(final String error) {
        // This listener replaces the task's onFailed, so it takes the state out of Paging as that would.
        if (IMPrivateAroundUsers.getInstance().mState == IMMyselfAround.State.Paging) {
            IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Normal;
        }
        if (this.listener != null) {
            this.listener.onFailure(error);
        }
    }
}
