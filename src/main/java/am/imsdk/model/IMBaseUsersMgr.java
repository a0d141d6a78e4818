/*
 * Keeps, for one owner UID, two index-aligned lists: user UIDs and their custom user IDs, where
 * position i in one names the same user as position i in the other. Each mutator resolves the
 * missing half of a pair through IMUsersMgr (addUserToFront tries IMCustomerServiceMgr first) and
 * refuses to add a pair when either half is already listed. Most mutators first compare the two
 * list sizes and, on a mismatch, clear both and fail, so a misaligned state resets to empty
 * instead of persisting. The lists live in a JsonFileModel whose file name generateLocalFullPath
 * derives from mUID, so mUID must be nonzero before the path can be built.
 */
package am.imsdk.model;

import app.jsonstore.JsonFileModel;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;

import java.util.ArrayList;

public class IMBaseUsersMgr extends JsonFileModel 
{
	
	public IMBaseUsersMgr()
	{
		
		
		mLevel = 2;
		
		
		// Registers the names mAryUIDs and mAryCustomUserIDs against the current list fields with
		// the base model.
		addRenameField("mAryUIDs", "mUIDsList");
		addRenameField("mAryCustomUserIDs", "mCustomUserIDsList");
	}
	
	/**
	 * Owner UID; while it is zero, generateLocalFullPath builds no file name.
	 */
	protected long mUID = 0;
	/**
	 * Parallel to mCustomUserIDsList: both must keep the same size and order, index for index.
	 */
	protected ArrayList<Long> mUIDsList = new ArrayList<Long>();
	protected ArrayList<String> mCustomUserIDsList = new ArrayList<String>();
	
	/**
	 * Appends one user by UID and returns true only when a new pair was appended; a zero UID, a
	 * UID with no known custom ID, or a UID already listed all return false and change nothing.
	 */
	public final boolean addUser(long uid)
	{
		if(uid == 0)
		{
			Logger.logError("uid == 0");
			return false;
		}
		
		String customUserID = IMUsersMgr.getInstance().getCustomUserIDByUID(uid);
		if(customUserID.length() == 0)
		{
			Logger.logError("customUserID.length() == 0");
			return false;
		}
		
		
		
		
		// A size mismatch means the pairing is lost, so both lists are wiped rather than repaired
		// by guesswork.
		if(mUIDsList.size() != mCustomUserIDsList.size())
		{
			mUIDsList.clear();
			mCustomUserIDsList.clear();
			Logger.logError("mUIDsList.size() != mCustomUserIDsList.size()");
			return false;
		}
		
		
		// A listed UID is not added twice; the inner check only adds a log when its custom ID is
		// missing, which shows the lists disagree.
		if(mUIDsList.contains(uid) == true)
		{
			if(mCustomUserIDsList.contains(customUserID) == false)
			{
				Logger.logError("!mCustomUserIDsList.contains(customUserID)");
				return false;
			}
			
			return false;
		}
		
		
		// A new UID whose custom ID is already listed would give that custom ID a second index, so
		// it is refused.
		if(mCustomUserIDsList.contains(customUserID) == true)
		{
			Logger.logError("mCustomUserIDsList.contains(customUserID)");
			return false;
		}
		
		
		// Both adds happen together so the indexes stay aligned.
		mUIDsList.add(uid);
		mCustomUserIDsList.add(customUserID);
		return true;
	}
	
	/**
	 * Counterpart of addUser that starts from a custom ID; the ID must pass IMParamJudge's format
	 * rules before IMUsersMgr is asked for its UID.
	 */
	private boolean addUserByCustomID(String customUserID)
	{
		boolean          result = IMParamJudge.isCustomUserIDLegal(customUserID);
		if(result == false)
		{
			Logger.logError("!IMParamJudge.isCustomUserIDLegal(customUserID)");
			return false;
		}
		
		
		long uid = IMUsersMgr.getInstance().getUIDByCustomUserID(customUserID);
		if(customUserID.length() == 0)
		{
			Logger.logError("customUserID.length() == 0");
			return false;
		}
		
		
		if(mUIDsList.size() != mCustomUserIDsList.size())
		{
			mUIDsList.clear();
			mCustomUserIDsList.clear();
			Logger.logError("mUIDsList.size() != mCustomUserIDsList.size()");
			return false;
		}
		
		
		if(mUIDsList.contains(uid) == true)
		{
			if(mCustomUserIDsList.contains(customUserID) == false)
			{
				Logger.logError("!mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
				return false;
			}
			
			return false;
		}
		
		
		if(mCustomUserIDsList.contains(customUserID) == true)
		{
			Logger.logError("mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
			return false;
		}
		
		
		mUIDsList.add(uid);
		mCustomUserIDsList.add(customUserID);
		return true;
	}
	
	/**
	 * Appends each UID in the raw list, which must hold Long values or the cast throws
	 * ClassCastException. Listed UIDs are skipped; the first UID that fails lookup or clashes on
	 * custom ID ends the loop with false, leaving pairs added before it in place. Otherwise true
	 * means at least one pair was appended: with current [5], input [5, 9] gives [5, 9] and true,
	 * while input [5] gives false.
	 */
	public final boolean addUsers(ArrayList uids)
	{
		if(uids.size() == 0)
		{
			return false;
		}
		
		if(mUIDsList.size() != mCustomUserIDsList.size())
		{
			mUIDsList.clear();
			mCustomUserIDsList.clear();
			Logger.logError("mUIDsList.size() != mCustomUserIDsList.size()");
			return false;
		}
		
		
		boolean result = false;
		for(Object obj : uids)
		{
			long uid = (Long)obj;
			String customUserID = IMUsersMgr.getInstance().getCustomUserIDByUID(uid);
			if(customUserID.length() == 0)
			{
				Logger.logError("customUserID.length() == 0");
				return false;
			}
			
			
			if(mUIDsList.contains(uid) == true)
			{
				if(mCustomUserIDsList.contains(customUserID) == false)
				{
					Logger.logError("!mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
					return false;
				}
				
				continue;
			}
			
			
			if(mCustomUserIDsList.contains(customUserID) == true)
			{
				Logger.logError("mCustomUserIDsList.contains(customUserID), customUserID=" + customUserID);
				return false;
			}
			
			
			mUIDsList.add(uid);
			mCustomUserIDsList.add(customUserID);
			
			result = true;
			
		}
		
		
		return result;
	}
	
	/**
	 * Moves a user to index 0, or inserts it there if absent; the UID comes from
	 * IMCustomerServiceMgr first and from IMUsersMgr only when that gives 0.
	 */
	public boolean addUserToFront(String customUserID)
	{
		boolean     result = IMParamJudge.isCustomUserIDLegal(customUserID);
		if(result == false)
		{
			Logger.logError("!IMParamJudge.isCustomUserIDLegal(customUserID),customUserID=" + customUserID);
			return false;
		}

		
		if(mCustomUserIDsList.contains(customUserID) == true)
		{
			long uid = IMCustomerServiceMgr.getInstance().getUIDByCustomUserID(customUserID);
			if(uid == 0)
			{
				uid = IMUsersMgr.getInstance().getUIDByCustomUserID(customUserID);
			}
			
			if(mUIDsList.contains(uid) == false)
			{
				Logger.logError("!mUIDsList.contains(uid), uid=" + uid);
				return false;
			}
			
			
			// Removing and then inserting at 0 shifts the others down by one, so [a, b, c] with c
			// becomes [c, a, b]; the UID list gets the same move, keeping the pair at index 0 in
			// both.
			mCustomUserIDsList.remove(customUserID);
			mCustomUserIDsList.add(0, customUserID);
			
			// The (Long) cast selects remove(Object); without it remove(int) would treat the UID
			// as an index.
			mUIDsList.remove((Long)uid);
			mUIDsList.add(0, uid);
			return true;
		}
		else
		{
			long uid = IMCustomerServiceMgr.getInstance().getUIDByCustomUserID(customUserID);
			if(uid == 0)
			{
				uid = IMUsersMgr.getInstance().getUIDByCustomUserID(customUserID);
			}
			
			// A listed UID whose custom ID is not listed means the lists disagree, so nothing is
			// inserted.
			if(mUIDsList.contains(uid) == true)
			{
				Logger.logError("mUIDsList.contains(uid), uid=" + uid);
				return false;
			}
			
			if(uid == 0)
			{
				Logger.logError("uid == 0");
				return false;
			}
			
			
			mCustomUserIDsList.add(0, customUserID);
			mUIDsList.add(0, uid);
			return true;
		}
	}
	
	/**
	 * Returns the custom ID at index, or an empty string when the lists are misaligned or index is
	 * at or past the end. Only the upper bound is checked, so index must not be negative.
	 */
	public final String getCustomUserIDAt(int index)
	{
		if(mCustomUserIDsList.size() != mUIDsList.size())
		{
			Logger.logError("mCustomUserIDsList.size() != mUIDsList.size()");
			return "";
		}
		
		
		if(index >= mCustomUserIDsList.size())
		{
			Logger.logError("index >= mCustomUserIDsList.size()");
			return "";
		}
		
		return mCustomUserIDsList.get(index);
	}
	
	/**
	 * UID counterpart of getCustomUserIDAt, returning 0 where that returns an empty string.
	 */
	private long getUIDAt(int index)
	{
		if(mCustomUserIDsList.size() != mUIDsList.size())
		{
			Logger.logError("mCustomUserIDsList.size() != mUIDsList.size()");
			return 0;
		}
		
		
		if(index >= mCustomUserIDsList.size())
		{
			Logger.logError("index >= mCustomUserIDsList.size()");
			return 0;
		}
		
		return mUIDsList.get(index);
	}
	
	/**
	 * Removes a user by UID after resolving its custom ID through IMUsersMgr; both halves must be
	 * listed, otherwise false is returned and nothing changes.
	 */
	public final boolean removeUser(long uid)
	{
		if(mUIDsList.size() != mCustomUserIDsList.size())
		{
			mUIDsList.clear();
			mCustomUserIDsList.clear();
			Logger.logError("mUIDsList.size() != mCustomUserIDsList.size()");
			return false;
		}
		
		
		if(uid == 0)
		{
			Logger.logError("uid == 0");
			return false;
		}
		
		String customUserID = IMUsersMgr.getInstance().getCustomUserIDByUID(uid);
		if(customUserID.length() == 0)
		{
			Logger.logError("customUserID.length() == 0");
			return false;
		}
		
		
		
		
		
		if(mUIDsList.contains(uid) == false)
		{
			if(mCustomUserIDsList.contains(customUserID) == true)
			{
				Logger.logError("mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
				return false;
			}
			
			
			return false;
		}
		
		
		if(mCustomUserIDsList.contains(customUserID) == false)
		{
			Logger.logError("!mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
			return false;
		}
		
		
		mUIDsList.remove((Long)uid);
		mCustomUserIDsList.remove(customUserID);
		
		
		if(mUIDsList.size() != mCustomUserIDsList.size())
		{
			mUIDsList.clear();
			mCustomUserIDsList.clear();
			Logger.logError("mUIDsList.size() != mCustomUserIDsList.size()");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Like removeUser but keyed by a custom ID that must pass IMParamJudge and map to a nonzero
	 * UID. Only on success does it also save the IMPrivateRecentContacts file and post that
	 * object's recent-contacts-changed action on the EventBus.
	 */
	public final boolean removeUserByCustomID(String customUserID)
	{
		if(mUIDsList.size() != mCustomUserIDsList.size())
		{
			mUIDsList.clear();
			mCustomUserIDsList.clear();
			Logger.logError("mUIDsList.size() != mCustomUserIDsList.size()");
			return false;
		}
		
		
		boolean result = IMParamJudge.isCustomUserIDLegal(customUserID);
		if(result == false)
		{
			Logger.logError("!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
			return false;
		}

		
		long uid = IMUsersMgr.getInstance().getUIDByCustomUserID(customUserID);
		if(uid == 0)
		{
			Logger.logError("uid == 0");
			return false;
		}
		
		
		if(mUIDsList.contains(uid) == false)
		{
			if(mCustomUserIDsList.contains(customUserID) == true)
			{
				Logger.logError("mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
				return false;
			}
			
			
			return false;
		}
		
		
		if(mCustomUserIDsList.contains(customUserID) == false)
		{
			Logger.logError("!mCustomUserIDsList.contains(customUserID), customUserID=" + customUserID);
			return false;
		}
		
		
		mUIDsList.remove((Long)uid);
		mCustomUserIDsList.remove(customUserID);
		
		
		if(mUIDsList.size() != mCustomUserIDsList.size())
		{
			mUIDsList.clear();
			mCustomUserIDsList.clear();
			Logger.logError("mUIDsList.size() != mCustomUserIDsList.size()");
			return false;
		}
		
		
		IMPrivateRecentContacts.getInstance().saveFile();
		EventBus.getInstance().post(IMPrivateRecentContacts.getInstance().getRecentContactsChangedAction());
		return true;
	}
	
	/**
	 * Zero is rejected with a log before the list is searched.
	 */
	private boolean containsUID(long uid)
	{
		if(uid == 0)
		{
			Logger.logError("uid == 0");
			return false;
		}
		
		return mUIDsList.contains(uid);
	}
	
	/**
	 * A malformed custom ID returns false before any search, with the reason left in
	 * IMParamJudge.getLastError.
	 */
	public final boolean containsCustomUserID(String customUserID)
	{
		boolean result = IMParamJudge.isCustomUserIDLegal(customUserID);
		if(result == false)
		{
			Logger.logError("!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
			return false;
		}
		
		
		return mCustomUserIDsList.contains(customUserID);
	}
	
	/**
	 * Returns true only when something was removed; lists that are already empty give false.
	 */
	public final boolean clearUsers()
	{
		if(mUIDsList.size() != mCustomUserIDsList.size())
		{
			mUIDsList.clear();
			mCustomUserIDsList.clear();
			Logger.logError("mUIDsList.size() != mCustomUserIDsList.size()");
			return false;
		}
		
		if(mUIDsList.size() == 0)
		{
			return false;
		}
		
		mUIDsList.clear();
		mCustomUserIDsList.clear();
		return true;
	}
	
	/**
	 * Returns the live list, not a copy, so a caller that changes it changes this model and can
	 * break the size pairing.
	 */
	public final ArrayList getUIDsList()
	{
		return mUIDsList;
	}
	
	public final ArrayList getCustomUserIDsList()
	{
		return mCustomUserIDsList;
	}
	
	/**
	 * Switching to a different owner drops the previous owner's users; setting the same UID keeps
	 * them.
	 */
	public final void setUID(long uid)
	{
		if(mUID == uid)
		{
			return;
		}
		
		
		mUID = uid;
		
		mUIDsList.clear();
		mCustomUserIDsList.clear();
	}
	
	/**
	 * Replaces the contents with the given UIDs in their order, resolving each custom ID. Returns
	 * false without change when both sides are empty or the input equals the current UIDs element
	 * by element: [5, 7] against [5, 7] stops here, while [7, 5] differs at index 0 and is
	 * rebuilt.
	 */
	public final boolean replaceUsers(ArrayList uids)
	{
		if((uids.size() == 0) && (mUIDsList.size() == 0))
		{
			return false;
		}

		
		
		if(mUIDsList.size() == uids.size())
		{
			boolean isNotSame = false;
			for(int i=0; i<uids.size(); ++i)
			{
				if(((Long)uids.get(i)).equals(mUIDsList.get(i)) == false)
				{
					isNotSame = true;
					break;
				}
			}
			
			if(isNotSame == false)
			{
				return false;
			}
		}
		
		
		// From here on, any failing UID clears both lists and returns false, so a failed replace
		// leaves the model empty rather than half filled.
		mUIDsList.clear();
		mCustomUserIDsList.clear();
		
		
		for(Object obj : uids)
		{
			long uid = (Long)obj;
			if(uid == 0)
			{
				mUIDsList.clear();
				mCustomUserIDsList.clear();
				Logger.logError("uid == 0");
				return false;
			}

			
			String customUserID = IMUsersMgr.getInstance().getCustomUserIDByUID(uid);
			if(customUserID.length() == 0)
			{
				mUIDsList.clear();
				mCustomUserIDsList.clear();
				Logger.logError("customUserID.length() == 0");
				return false;
			}
			
			
			// A repeated custom ID, which includes a UID given twice, aborts the whole replace.
			if(mCustomUserIDsList.contains(customUserID) == true)
			{
				mUIDsList.clear();
				mCustomUserIDsList.clear();
				Logger.logError("mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
				return false;
			}
			
			
			mCustomUserIDsList.add(customUserID);
		}
		
		
		// The UID list is filled only after every custom ID has resolved, copying the input as
		// given.
		mUIDsList.clear();
		mUIDsList.addAll(uids);
		
		
		if(mUIDsList.size() != mCustomUserIDsList.size())
		{
			mUIDsList.clear();
			mCustomUserIDsList.clear();
			Logger.logError("mUIDsList.size() != mCustomUserIDsList.size()");
			return true;
		}
		
		
		return true;
	}
	
	public final long getUID()
	{
		return mUID;
	}
	
	/**
	 * Fails for owner 0; otherwise the file name is the UID in decimal and the decrypted name is
	 * the UID in hex, so 255 gives "255" and "ff".
	 */
	@Override
	public boolean generateLocalFullPath()
	{
		if(mUID == 0)
		{
			return false;
		}
		
		mLocalFileName = "" + mUID;
		
		mDecryptedLocalFileName = Long.toHexString(mUID);
		return true;
	}
}
