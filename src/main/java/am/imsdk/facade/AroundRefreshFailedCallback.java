package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.model.IMPrivateAroundUsers;

import imsdk.data.around.IMMyselfAround;

/**
 * Forwards a failed around-users refresh to the caller's listener.
 */
final class AroundRefreshFailedCallback implements BaseAction.OnActionFailedListener
{
    private final IMMyselfAround.OnAroundActionListener listener;

    AroundRefreshFailedCallback(final IMMyselfAround.OnAroundActionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onActionFailed(final String error) {
        // This listener replaces the task's onFailed, so it takes the state out of Updating as that would.
        if (IMPrivateAroundUsers.getInstance().mState == IMMyselfAround.State.Updating) {
            IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Normal;
        }
        if (this.listener != null) {
            this.listener.onFailure(error);
        }
    }
}
