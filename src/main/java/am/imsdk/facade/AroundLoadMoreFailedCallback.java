package am.imsdk.facade;

import am.imsdk.action.BaseAction;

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
        if (this.listener != null) {
            this.listener.onFailure(error);
        }
    }
}
