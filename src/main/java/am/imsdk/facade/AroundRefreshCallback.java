/*
 * Bridges a BaseAction's done-end event to an IMMyselfAround listener. It reads the result from
 * the IMPrivateAroundUsers singleton when the event fires, not from the action itself.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.model.IMPrivateAroundUsers;

import imsdk.data.around.IMMyselfAround;

/**
 * Reports a finished around-users refresh with every around user's custom user ID.
 */
final class AroundRefreshCallback implements BaseAction.OnActionDoneEndListener
{
    private final IMMyselfAround.OnAroundActionListener listener;

    AroundRefreshCallback(final IMMyselfAround.OnAroundActionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onActionDoneEnd() {
        // With a null listener the refreshed list stays in the singleton unreported.
        if (this.listener != null) {
            this.listener.onSuccess(IMPrivateAroundUsers.getInstance().getCustomUserIDsList());
        }
    }
}
