/*
 * Fetches selected properties for a batch of uids and merges the answers into the IMUsersMgr
 * cache. Callers add uids and property names first, and buildParams sends both lists. For each
 * returned entry, onRecvSuccess reads only the fields whose names were requested. cid is checked
 * against, or bound to, the local mapping; baseinfo and exinfo are decoded with Codec and stored
 * on the user's info object. An exinfo update also posts CustomUserInfoUpdated on the EventBus,
 * and any malformed entry stops processing of the rest.
 */
package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import app.net.socket.Command;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetUserInfo extends Command {

	/**
	 * Unique boxed Long uids, never 0. Their count must equal the length of the reply's infolist.
	 */
	private ArrayList uids;
	/**
	 * Unique property names such as cid, baseinfo and exinfo. They decide which fields are read
	 * from each reply entry.
	 */
	private ArrayList properties;

	public GetUserInfo() {
		uids = new ArrayList();
		properties = new ArrayList();
		commandType = CommandType.IM_CMD_USER_GET_INFO.getValue();
	}
    
    /**
     * A zero uid is rejected and a uid already queued is not added again, so adding 7, 7, 9 queues
     * 7 and 9.
     */
    public final void addUid(long uid)
    {
        if(0L == uid)
        {
            Logger.logError("0 == uid");
            return;
        }
        Iterator iterator = uids.iterator();
        do
        {
            if(iterator.hasNext())
            {
                Object obj = iterator.next();
                if(!(obj instanceof Long))
                {
                    Logger.logError("!(uidObject instanceof Long)");
                    return;
                }
                if(((Long)obj).longValue() != uid)
                    continue;
                return;
            }
            uids.add(Long.valueOf(uid));
            return;
        } while(true);
    }

    /**
     * Duplicate property names are ignored; the names later decide which fields onRecvSuccess
     * reads.
     */
    public final void addProperty(String property)
    {
        Iterator iterator = properties.iterator();
        do
        {
            if(iterator.hasNext())
            {
                String existing = (String)iterator.next();
                if(!(existing instanceof String))
                {
                    Logger.logError("!(string instanceof String)");
                    return;
                }
                if(!existing.equals(property))
                    continue;
                return;
            }
            properties.add(property);
            return;
        } while(true);
    }

    @Override
	public final void buildParams() {

		// Both lists must be non-empty, or params stay empty.
		if (uids.size() == 0) {
			Logger.logError("mAryUIDs.size() == 0");
			return;
		}
		if (properties.size() == 0) {
			Logger.logError("mAryProperties.size() == 0");
			return;
		}

		params.put("uidlist", new JSONArray(uids));
		params.put("propertylist", new JSONArray(properties));
	}

	@Override
	public final void onRecvSuccess(JSONObject result) throws JSONException {
		Object obj = result.getJSONArray("infolist");
		if (!(obj instanceof JSONArray)) {
			Logger.logError("!(jsonArray instanceof JSONArray)");
			return;
		}
		JSONArray jsonArray = (JSONArray) obj;
		// Entries are matched to the request only by count. Each entry's own uid field decides
		// which cached user it updates.
		if (jsonArray.length() != uids.size()) {
			Logger.logError("jsonArray.length() != mAryUIDs.size()");
			return;
		}

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject object;
			try {
				object = jsonArray.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.logError("jsonArray.getJSONObject is error! jsonArray="
						+ jsonArray + " i=" + i);
				return;
			}
			if (!(object instanceof JSONObject)) {
				Logger.logError("!(object instanceof JSONObject)");
				return;
			}

			long uid;
			try {
				uid = object.getLong("uid");
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.logError("object.getLong error! object=" + object);
				return;
			}
			IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(
					uid);
			boolean save = false;

			if (properties.contains("cid")) {
				String customUserID;
				try {
					customUserID = object.getString("cid");
				} catch (JSONException e) {
					e.printStackTrace();
					Logger.logError("object.getString is error! object="
							+ object);
					Logger.logInfo(e.toString());
					return;
				}
				if (customUserID.length() == 0) {
					Logger.logError("customUserID.length() == 0");
					return;
				}
				String localCustomUserID = IMUsersMgr.getInstance()
						.getCustomUserIDByUID(uid);
				// A cid that differs from the one already bound to this uid aborts the rest of the
				// reply. A uid with no bound cid gets the server's cid bound and saved.
				if (localCustomUserID.length() > 0) {
					if (!customUserID.equals(localCustomUserID)) {
						Logger.logError("!customUserID.equals(localCustomUserID)");
						return;
					}
				} else {
					IMUsersMgr.getInstance().bindCustomUserID(customUserID, uid);
					IMUsersMgr.getInstance().saveFile();
				}
			}

			if (properties.contains("baseinfo")) {
				String baseInfo;
				try {
					baseInfo = object.getString("baseinfo");
				} catch (JSONException e) {
					e.printStackTrace();
					Logger.logError("object.getString is error! object="
							+ object);
					return;
				}
				// A baseinfo change is not saved here. It is saved once, after all properties for
				// this entry are handled, through the save flag.
				if (baseInfo != null) {
					userInfo.setBaseInfo(Codec.decode(baseInfo));
					save = true;
				}
			}

			if (properties.contains("exinfo")) {
				String exInfo = null;

				// the key "exinfo" may be missing, so the exception is ignored
				try {
					exInfo = object.getString("exinfo");
				} catch (JSONException e) {
				}

				if (exInfo == null) {
					exInfo = "";
				}

				// Only a non-empty value is decoded. A missing key becomes an empty string, which
				// still overwrites the cached exinfo.
				if (exInfo.length() > 0) {
					exInfo = Codec.decode(exInfo);
				}

				// Saved at once and announced with the user's custom id, regardless of the save
				// flag.
				userInfo.mExInfo = exInfo;
				userInfo.saveFile();
				EventBus.getInstance().post(
						"CustomUserInfoUpdated", userInfo.getCustomUserID());
			}

			if (save) {
				userInfo.saveFile();
			}
		}
	}

}
