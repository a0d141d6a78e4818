package am.imsdk.c.b;

import am.imsdk.util.Logger;

import app.net.socket.Command;

import org.json.JSONObject;

/**
 * Failure half of the relation command sent after an agree message. A failed relation update is
 * only logged.
 */
final class RelationFailedCallback implements Command.OnCommonFailedListener
{
    RelationFailedCallback(UserMsgReceiver owner)
    {
    }

    @Override
    public void onCommonFailed(Command.FailureType type, long errorCode,
            JSONObject errorJsonObject)
    {
        Logger.logError("SetUserRelationCmd onCommonFailed type=" + type + " errorCode="
                + errorCode + " errorJsonObject=" + errorJsonObject);
    }
}
