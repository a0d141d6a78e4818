package imsdk.data.localchatmessagehistory;

import am.imsdk.model.amim.IMUserMsg;

/**
 * A one-to-one chat message as handed out by the public history API. It is built only by
 * IMUserMsg.getUserChatMessage(), which sets IMUserMsg.sCreatingUserMsg for the time of the
 * constructor.
 */
public final class IMChatMessage
{
    private final IMUserMsg mUserMsg;

    public IMChatMessage()
    {
        mUserMsg = IMUserMsg.sCreatingUserMsg;
    }
}
