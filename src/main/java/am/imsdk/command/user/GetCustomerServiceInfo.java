/*
 * Fetches customer service account details for a set of uids and syncs them into the
 * IMCustomerServiceMgr singleton. Callers set appKey and add uids before sending, and buildParams
 * turns them into the request. onRecvSuccess walks the returned cslist: it drops cached info for
 * disabled accounts and passes enabled ones to updateCSInfo.
 */
package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.kefu.IMPrivateCSInfo;
import am.imsdk.util.Logger;

import app.net.socket.Command;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetCustomerServiceInfo extends Command {
	/**
	 * Boxed Long uids with no duplicates, kept in insertion order and sent as the uidlist array.
	 */
	private ArrayList uidList;
	public String appKey;

	public GetCustomerServiceInfo() {
		uidList = new ArrayList();
		commandType = CommandType.IM_CMD_USER_GET_CUSTOMER_SERVICE_INFO.getValue();
	}
    
    public final void addUid(long uid)
    {
        // A linear scan skips a uid that is already queued, so adding 42 twice sends it once.
        for(Iterator iterator = uidList.iterator(); iterator.hasNext();)
            if(((Long)iterator.next()).longValue() == uid)
                return;

        uidList.add(Long.valueOf(uid));
    }

	@Override
	public final void buildParams() {

		// If either check fails, params stay empty.
		if (appKey == null || appKey.length() == 0) {
			Logger.logError("mAppKey == null || mAppKey.length() == 0");
			return;
		}

		if (uidList == null || uidList.size() == 0) {
			Logger.logError("mUIDsList == null || mUIDsList.size() == 0");
			return;
		}

		params.put("appKey", appKey);
		params.put("uidlist", new JSONArray(uidList));
	}

	@Override
	public final void onRecvSuccess(JSONObject result) throws JSONException {
		JSONArray cslist = result.getJSONArray("cslist");
		for (int i = 0; i < cslist.length(); i++) {
			JSONObject cs = cslist.getJSONObject(i);
			// enable == 0 marks a disabled account: its cached info and info file are dropped
			// and the manager is saved.
			if (cs.getLong("enable") == 0) {
				long uid = cs.getLong("uid");
				// A zero uid ends processing of the whole reply, so entries after it are left
				// unhandled.
				if (uid == 0) {
					Logger.logError("uid == 0");
					return;
				}

				IMPrivateCSInfo info = IMCustomerServiceMgr.getInstance()
						.getCSInfo(uid);
				// The manager is saved only when something was actually removed, so unknown uids
				// cause no write.
				if (info != null) {
					IMCustomerServiceMgr.getInstance().removeCSInfo(uid);
					IMCustomerServiceMgr.getInstance().saveFile();
				}
			} else {
				IMPrivateCSInfo info = IMCustomerServiceMgr.getInstance()
						.updateCSInfo(cs);
				// A null from updateCSInfo likewise stops the loop at this entry.
				if (info == null) {
					Logger.logError("info == null");
					return;
				}
			}
		}

	}

}
