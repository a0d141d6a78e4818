/*
 * Keeps track of customer service accounts. A saved pair of maps links each numeric uid to its
 * custom user ID in both directions. Each account's details live in their own IMPrivateCSInfo
 * file, which getCSInfo loads on demand and keeps in mCSInfosList. updateCSInfo takes server JSON
 * into both stores, while lookups by custom ID use mMapUIDs alone. getCustomUserID also requires a
 * loadable detail record, and one shared instance comes from getInstance.
 */
package am.imsdk.model.kefu;

import app.jsonstore.JsonFileModel;
import am.imsdk.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IMCustomerServiceMgr extends JsonFileModel
{
	/**
	 * Keys are the uid written as a decimal string, e.g. 42 is stored under "42".
	 */
	private HashMap mMapCustomUserIDs = new HashMap();// [String value,String
														// key]
	private HashMap mMapUIDs = new HashMap();// [Long value,String key]
	/**
	 * Detail records loaded or created during this run; getCSInfo searches it linearly by uid
	 * before going to disk.
	 */
	private ArrayList mCSInfosList = new ArrayList();

	public IMCustomerServiceMgr()
	{
		addIgnoreField("mCSInfosList");

		addDirectory("IPCSI");

		addDecryptedDirectory("IMPrivateCustomerServiceInfo");

		mLocalFileName = "ICSM";
		mDecryptedLocalFileName = "IMCustomerServiceMgr";

		// Reading from file may replace the maps, possibly with null, so null ones are made empty
		// below. Only the uid-keyed map comes back with its entries; mMapUIDs is rebuilt from it.
		readFromFile();

		if (mMapCustomUserIDs == null)
		{
			mMapCustomUserIDs = new HashMap();
		}

		if (mMapUIDs == null)
		{
			mMapUIDs = new HashMap();
		}

		// A map saved empty reads back as one empty entry, which is dropped.
		mMapCustomUserIDs.remove("");
		mMapUIDs.clear();
		// The empty key has to be gone before this loop because Long.valueOf("") throws
		// NumberFormatException; e.g. "42" -> "kf01" becomes "kf01" -> 42L.
		for (Object uid : mMapCustomUserIDs.keySet())
		{
			mMapUIDs.put(mMapCustomUserIDs.get(uid), Long.valueOf((String) uid));
		}
	}

	/**
	 * 返回所有的客服自定义帐号
	 */
	public final ArrayList getCustomUserIDs()
	{
		ArrayList customUserIDs = new ArrayList();

		// A new list is built on each call, so callers may change it without touching the map; its
		// order follows HashMap iteration.
		for (Object customUserID : mMapUIDs.keySet())
		{
			customUserIDs.add(customUserID);
		}

		return customUserIDs;
	}

	/**
	 * jsonObject结构为IMCustomerServiceInfo
	 */
	public final IMPrivateCSInfo updateCSInfo(JSONObject jsonObject)
	{
		if (jsonObject == null)
		{
			Logger.logError("jsonObject == null");
			return null;
		}		
		
		IMPrivateCSInfo result = null;

		try
		{
			// getCSInfo gives a cached or file-loaded record, or null when the uid is not positive
			// or has no file.
			result = getCSInfo(jsonObject.getLong("uid"));
			// An existing record is overwritten field by field and saved, but neither map nor this
			// manager's file changes, so a changed cid is not seen by getUIDByCustomUserID.
			if (result != null)
			{
				result.setCustomUserID(jsonObject.getString("cid"));
				result.setEmail(jsonObject.getString("email"));
				result.setNickName(jsonObject.getString("nickname"));
				result.setTelephone(jsonObject.getString("tel"));
				result.setVersion(jsonObject.getLong("v"));
				result.setMainPhotoID(jsonObject.getString("fid"));
				result.saveFile();

				return result;
			}

			result = new IMPrivateCSInfo();
			result.setUID(jsonObject.getLong("uid"));
			result.setCustomUserID(jsonObject.getString("cid"));
			result.setEmail(jsonObject.getString("email"));
			result.setNickName(jsonObject.getString("nickname"));
			result.setTelephone(jsonObject.getString("tel"));
			result.setVersion(jsonObject.getLong("v"));
			result.setMainPhotoID(jsonObject.getString("fid"));

		} catch (JSONException ex)
		{
			// Any missing or ill-typed key ends here; for an existing record, fields set before
			// the failing key stay changed in memory but are not saved.
			ex.printStackTrace();
			Logger.logError("jsonObject.get error! jsonObject=" + jsonObject);
			return null;
		}

		if (result == null)
		{
			return null;
		}

		// setCustomUserID stores "" for null or empty input, so a blank cid rejects the new record
		// before anything is written.
		if (result.getCustomUserID().length() == 0)
		{
			Logger.logError("result.getCustomUserID().length() == 0");

			return null;
		}

		// getUID reports 0 for any uid <= 0, so negative uids are refused here too.
		if (result.getUID() == 0)
		{
			Logger.logError("result.getUID() == 0");

			return null;
		}

		// The record's own file is written before it is cached and mapped; the manager's maps are
		// saved last.
		result.saveFile();

		mCSInfosList.add(result);

		// The uid is stored as a decimal string so the constructor's Long.valueOf can parse it
		// back.
		mMapCustomUserIDs.put(result.getUID() + "", result.getCustomUserID());// [String
																				// value,String
																				// key]

		mMapUIDs.put(result.getCustomUserID(), result.getUID());// [Long
																// value,String
																// key]

		saveFile();

		return result;
	}

	public final IMPrivateCSInfo getCSInfo(long uid)
	{
		if (uid <= 0)
		{
			Logger.logError("uid <= 0");
			return null;
		}

		for (Object obj : mCSInfosList)
		{
			IMPrivateCSInfo tempCSInfo = (IMPrivateCSInfo) obj;

			if (tempCSInfo.getUID() == uid)
			{
				return tempCSInfo;
			}

		}

		IMPrivateCSInfo result = new IMPrivateCSInfo();
		result.setUID(uid);

		// A miss caches nothing, so each later lookup of the same uid reads the disk again.
		if (!result.readFromFile())
		{
			return null;
		}

		mCSInfosList.add(result);

		return result;

	}

	public final long getUIDByCustomUserID(String customUserID)
	{
		Long tempUID = (Long) mMapUIDs.get(customUserID);

		if (tempUID == null)
		{
			// Unknown IDs give 0, the same value used for "no uid" elsewhere.
			return 0;
		}

		return tempUID;
	}

	public final String getCustomUserID(long uid)
	{

		String key = uid + "";

		String value = (String) mMapCustomUserIDs.get(key);

		// Either way the answer needs a detail record; e.g. map "42" -> "kf01" with no file for
		// uid 42 yields "".
		if (value == null || value.length() == 0)
		{
			IMPrivateCSInfo tempCSInfo = getCSInfo(uid);

			if (tempCSInfo == null || tempCSInfo.getCustomUserID().length() == 0)
			{
				return "";
			}

			return tempCSInfo.getCustomUserID();
		}

		// A mapped value is returned only while getCSInfo still finds a record with a non-empty
		// cid.
		IMPrivateCSInfo tempCSInfo = getCSInfo(uid);

		if (tempCSInfo == null || tempCSInfo.getCustomUserID().length() == 0)
		{
			return "";
		}

		return value;
	}

	/**
	 * A uid already bound to another ID, or an ID already bound to another uid, is refused, and
	 * nothing here is saved to file.
	 */
	public final void bindCustomUserID(String customUserID, long uid)
	{
		if (customUserID == null || customUserID.length() == 0)
		{
			Logger.logError("customUserID == null || customUserID.length() == 0");
			return;
		}

		if (uid == 0)
		{
			Logger.logError("uid == 0");
			return;
		}

		String key = uid + "";

		String value = (String) mMapCustomUserIDs.get(key);

		// Binding the same pair again passes both checks and just rewrites the same entries.
		if (value != null && !value.equals(customUserID))
		{
			Logger.logError("!value.equals(key) , value=" + value + " key=" + key);
			return;
		}

		Long tempUID = (Long) mMapUIDs.get(customUserID);

		// A stored uid of 0 counts as unbound and may be replaced.
		if (tempUID != null && tempUID != 0 && tempUID != uid)
		{
			Logger.logError("tempUID != uid");
			return;
		}

		mMapCustomUserIDs.put(key, customUserID);

		mMapUIDs.put(customUserID, uid);

	}

	public final void removeCSInfo(long uid)
	{
		if (uid == 0)
		{
			Logger.logError("uid == 0");
			return;
		}

		// getCSInfo may load the record from disk just so its file can be deleted.
		IMPrivateCSInfo tempCSInfo = getCSInfo(uid);

		if (tempCSInfo != null && mCSInfosList.contains(tempCSInfo))
		{
			mCSInfosList.remove(tempCSInfo);

			tempCSInfo.removeFile();
		}

		String key = uid + "";

		String value = (String) mMapCustomUserIDs.get(key);

		// Map removals stay in memory; this manager's file keeps them until a later saveFile, such
		// as from updateCSInfo.
		if (mMapUIDs.containsKey(value))
		{
			mMapUIDs.remove(value);
		}

		if (mMapCustomUserIDs.containsKey(key))
		{
			mMapCustomUserIDs.remove(key);
		}

	}

	private volatile static IMCustomerServiceMgr sSingleton;

	/**
	 * Double-checked locking; the volatile field makes the fully built instance visible to other
	 * threads.
	 */
	public static IMCustomerServiceMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMCustomerServiceMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMCustomerServiceMgr();
				}
			}
		}

		return sSingleton;
	}

	/**
	 * 重置IMCustomerServiceMgr单例对象
	 */
	private static void resetInstance()
	{
		// The new manager reads the saved file, so unsaved changes from bindCustomUserID or
		// removeCSInfo are not carried over.
		synchronized (IMCustomerServiceMgr.class)
		{
			sSingleton = new IMCustomerServiceMgr();
		}

	}

}
