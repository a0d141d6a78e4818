package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.model.IMPrivateAroundUsers;

import imsdk.data.around.IMMyselfAround;

/**
 * Reports a finished around-users load-more with the custom user IDs of the last page only.
 */
final class AroundLoadMoreCallback implements BaseAction.OnActionDoneEndListener
{
    private final IMMyselfAround.OnAroundActionListener listener;

    AroundLoadMoreCallback(final IMMyselfAround.OnAroundActionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onActionDoneEnd() {
        if (this.listener != null) {
            this.listener.onSuccess(IMPrivateAroundUsers.getInstance().getLastPageUsers());
        }
    }
}
