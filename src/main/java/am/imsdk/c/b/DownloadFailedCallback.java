package am.imsdk.c.b;

import am.imsdk.action.BaseAction;

/**
 * Failure listener of a received audio download. It holds no message, so nothing is stored or
 * acknowledged and the server may push the message again.
 */
final class DownloadFailedCallback implements BaseAction.OnActionFailedListener
{
    DownloadFailedCallback(UserMsgReceiver owner)
    {
        this.owner = owner;
    }

    @Override
    public void onActionFailed(String error)
    {
    }

    private UserMsgReceiver owner;
}
