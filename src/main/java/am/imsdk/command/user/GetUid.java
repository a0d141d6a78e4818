/*
 * Resolves custom user ids to numeric uids for the current app key. Callers add ids and then send.
 * onRecvSuccess pairs the returned uidlist with the queued ids by index and binds each pair in
 * either IMCustomerServiceMgr or IMUsersMgr, saving after each bind. Error, send-failure and
 * no-reply outcomes are only logged.
 */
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

public final class GetUid extends Command {
	/**
	 * Order matters, because the reply's uidlist is matched to this list position by position.
	 * Duplicates are not filtered out.
	 */
	private ArrayList customUserIds;

	public GetUid() {
		customUserIds = new ArrayList();
		commandType = CommandType.IM_CMD_USER_GET_UID.getValue();
	}
    public final void addCustomUserId(String customUserId)
    {
        customUserIds.add(customUserId);
    }

    @Override
    public final void buildParams()
    {
        // With no ids queued, params stay empty.
        if(customUserIds.size() == 0)
        {
            Logger.logError("mCustomUserIDsList.size() == 0");
            return;
        }
        params.put("appkey", IMMyself.getAppKey());
        params.put("cidlist", new JSONArray(customUserIds));
    }

    @Override
    public final void onRecvSuccess(JSONObject json) throws JSONException
    {
        JSONArray uidList = json.getJSONArray("uidlist");
        // A length mismatch means positions can't be paired, so nothing is bound.
        if(uidList.length() != customUserIds.size())
        {
            Logger.logError("jsonArray.length() != mCustomUserIDsList.size()");
            return;
        }

        // Any bad entry returns early. Pairs before it stay bound and saved, and later ones are
        // skipped.
        int i = 0;
        while (i < uidList.length())
        {
            long uid;
            try {
                uid = uidList.getLong(i);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.logError("jsonArray.getLong error! jsonArray=" + uidList);
                return;
            }

            if(uid == 0L)
            {
                Logger.logError("uid == 0");
                return;
            }

            String customUserId = (String)customUserIds.get(i);
            if(!(customUserId instanceof String))
            {
                Logger.logError("!(customUserID instanceof String)");
                return;
            }

            if(customUserId.length() == 0)
            {
                Logger.logError("customUserID.length() == 0");
                return;
            }
            Logger.logInfo("uid:" + uid);

            // uids whose low four bits are 6 belong to customer service accounts
            if((uid & 0xF) == 6L)
            {
                Logger.logError("(uid & 0x000f) == 6 , uid=" + uid);
                IMCustomerServiceMgr.getInstance().bindCustomUserID(customUserId, uid);
                IMCustomerServiceMgr.getInstance().saveFile();
            }
            else
            {
                IMUsersMgr.getInstance().bindCustomUserID(customUserId, uid);
                IMUsersMgr.getInstance().saveFile();
            }
            i++;
        }
        return;
    }


	@Override
	public final void onRecvError(long errorCode, JSONObject errorJson) {
		Logger.logError("onRecvError errorCode=" + errorCode
				+ " errorJsonObject=" + errorJson);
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
