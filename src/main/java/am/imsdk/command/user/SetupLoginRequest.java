package am.imsdk.command.user;

import am.imsdk.command.CommandType;

import app.net.socket.Command;

/**
 * Logs the current connection in under a setup id obtained earlier with GetSetupId.
 */
public final class SetupLoginRequest extends Command
{
    public long setupId;

    public SetupLoginRequest()
    {
        commandType = CommandType.IM_CMD_USER_SETUP_LOGIN.getValue();
    }

    @Override
    public final void buildParams()
    {
        params.put("setupid", setupId);
    }
}
