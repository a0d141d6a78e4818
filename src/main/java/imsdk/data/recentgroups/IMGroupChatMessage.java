package imsdk.data.recentgroups;

import am.imsdk.model.amimteam.IMTeamMsg;

/**
 * A group chat message as handed out by the public API. It is built only by
 * IMTeamMsg.getGroupChatMessage(), which sets IMTeamMsg.sCreatingTeamMsg for the time of the
 * constructor.
 */
public final class IMGroupChatMessage
{
    private final IMTeamMsg mTeamMsg;

    public IMGroupChatMessage()
    {
        mTeamMsg = IMTeamMsg.sCreatingTeamMsg;
    }
}
