/*
 * Requests a setup id from the server, and the request itself carries no parameters. If no setup
 * id is stored yet, the reply's id is recorded in IMAppSettings and a SetupLoginRequest carrying
 * it is sent at once.
 */
package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMAppSettings;
import am.imsdk.util.Logger;

import app.net.socket.Command;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetSetupId extends Command
{
    public GetSetupId()
    {
        commandType = CommandType.IM_CMD_USER_GET_SETUP_ID.getValue();
    }

    @Override
    public final void buildParams()
    {
    }

    @Override
    public final void onRecvSuccess(JSONObject json) throws JSONException
    {
        long setupID = json.getLong("setupid");
        if(setupID == 0L)
        {
            Logger.logError("setupID == 0");
            return;
        }
        // An already stored non-zero setup id wins. Later replies are ignored and no setup login
        // is sent.
        if(IMAppSettings.getInstance().mSetupID != 0L)
        {
            return;
        } else
        {
            IMAppSettings.getInstance().mSetupID = setupID;
            IMAppSettings.getInstance().saveFile();
            // The value is re-read from the singleton after saving, and the setup login uses this
            // stored value.
            if(IMAppSettings.getInstance().mSetupID == 0L)
            {
                Logger.logError("IMAppSettings.getInstance().mSetupID == 0");
                return;
            }
            SetupLoginRequest setupLoginRequest = new SetupLoginRequest();
            setupLoginRequest.setupId = IMAppSettings.getInstance().mSetupID;
            setupLoginRequest.send();
            return;
        }
    }
}
