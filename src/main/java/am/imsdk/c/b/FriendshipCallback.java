/*
 * When the server replies to the friend-relation command, posts "BuildFriendshipWithUser" with the
 * accepting message; the reply JSON is not read.
 */
package am.imsdk.c.b;

import app.net.socket.Command;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.util.EventBus;

import org.json.JSONObject;

final class FriendshipCallback implements Command.OnRecvEndListener
{
    private final IMUserMsg msg;
    private UserMsgReceiver owner;

    FriendshipCallback(
            UserMsgReceiver owner,
            IMUserMsg msg)
    {
        this.owner = owner;

        this.msg = msg;
    }

    @Override
    public void onRecvEnd(JSONObject resultObj)
    {
        EventBus.getInstance().post("BuildFriendshipWithUser", msg);
    }
}
