package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Logger;

import app.net.socket.Command;

import imsdk.data.IMMyself;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves custom user ids to uids; the reply list matches the request list by index.
 */
public final class GetUid extends Command {
	private ArrayList customUserIds;

	public GetUid() {
		customUserIds = new ArrayList();
		commandType = CommandType.IM_CMD_USER_GET_UID.getValue();
	}
    /**
     * No check for empty or duplicate ids is made here; duplicates are sent as given.
     */
    public final void addCustomUserId(String s)
    {
        customUserIds.add(s);
    }

    @Override
    public final void buildParams()
    {
        if(customUserIds.size() == 0)
        {
            Logger.logError("mCustomUserIDsList.size() == 0");
            return;
        }
        params.put("appkey", IMMyself.getAppKey());
        params.put("cidlist", new JSONArray(customUserIds));
    }

    @Override
    public final void onRecvSuccess(JSONObject jsonobject) throws JSONException
    {
        JSONArray jsonarray;
        jsonarray = jsonobject.getJSONArray("uidlist");
        // A count mismatch would break the index pairing, so the whole reply is dropped.
        if(jsonarray.length() != customUserIds.size())
        {
            Logger.logError("jsonArray.length() != mCustomUserIDsList.size()");
            return;
        }

        int i = 0;
        while (i < jsonarray.length())
        {
            long l;
            try {
                l = jsonarray.getLong(i);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.logError((new StringBuilder("jsonArray.getLong error! jsonArray=")).append(jsonarray).toString());
                return;
            }

            // Zero, an empty id or a bad element stops the loop; pairs bound before it stay saved.
            if(l == 0L)
            {
                Logger.logError("uid == 0");
                return;
            }

            String s1 = (String)customUserIds.get(i);
            if(!(s1 instanceof String))
            {
                Logger.logError("!(customUserID instanceof String)");
                return;
            }

            if(s1.length() == 0)
            {
                Logger.logError("customUserID.length() == 0");
                return;
            }
            Logger.logInfo((new StringBuilder("uid:")).append(l).toString());

            // uids whose low four bits are 6 belong to customer service accounts
            if((l & 0xF) == 6L)
            {
                Logger.logError((new StringBuilder("(uid & 0x000f) == 6 , uid=")).append(l).toString());
                IMCustomerServiceMgr.getInstance().bindCustomUserID(s1, l);
                IMCustomerServiceMgr.getInstance().saveFile();
            }
            else
            {
                IMUsersMgr.getInstance().bindCustomUserID(s1, l);
                IMUsersMgr.getInstance().saveFile();
            }
            i++;
        }
        return;
    }


	@Override
	public final void onRecvError(long l, JSONObject jsonobject) {
		Logger.logError((new StringBuilder("onRecvError errorCode=")).append(l)
				.append(" errorJsonObject=").append(jsonobject).toString());
	}

	@Override
	public final void onSendFailed() {
		Logger.logError("onSendFailed");
	}

	@Override
	public final void onNoRecv() {
		Logger.logError("onNoRecv");
	}
}
