/*
 * Handles a server push reporting a login conflict. LoginConflict is posted on the EventBus only
 * while IMPrivateMyself reports a logged-in session; otherwise the push is dropped.
 */
package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.util.EventBus;

import app.net.socket.CommandPush;

import org.json.JSONObject;

public final class LoginConflictPush extends CommandPush
{
    public LoginConflictPush()
    {
        commandType = CommandType.IM_PUSH_CMD_USER_LOGIN_CONFLICT.getValue();
    }

    @Override
    public final void onRecvSuccess(JSONObject json)
    {
        if(!IMPrivateMyself.getInstance().isLogined())
        {
            return;
        } else
        {
            EventBus.getInstance().post("LoginConflict");
            return;
        }
    }
}
