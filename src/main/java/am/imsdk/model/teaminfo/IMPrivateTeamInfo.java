/*
 * Holds one team's description, keyed by its team ID, and fills it from a server JSON reply. The
 * ID must be set before parseFromJson or generateLocalFullPath run, because neither does anything
 * while it is 0. parseFromJson only accepts a reply whose "teamid" matches that ID. Admin UIDs are
 * kept in a list without duplicates through addAdmin.
 */
package am.imsdk.model.teaminfo;

import am.imsdk.model.IMBaseUsersMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.Logger;

import android.util.SparseArray;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMPrivateTeamInfo extends IMBaseUsersMgr
{	
	/**
	 * Maps the numeric JSON "teamtype" field to a constant; for example 1 gives Group.
	 */
	public static enum TeamType 
	{
		Default(0), 
		Group(1);
		
		private static final SparseArray sValuesArray;
		
		static 
		{
			sValuesArray = new SparseArray();
			for (TeamType t : TeamType.values()) 
			{
				sValuesArray.put(t.getValue(), t);
			}
		}
		
		private final int value;
		
	    private TeamType(int value)
	    {
	        this.value = value;
	    }

	    public final int getValue()
	    {
	        return this.value;
	    }

	    /**
	     * Returns null, after logging, for any number other than 0 or 1.
	     */
	    public static TeamType fromValue(int value)
	    {
            TeamType result = (TeamType)sValuesArray.get(value);
            if (result == null)
            {
            	Logger.logError("type == null");
            	return null;
            }

	    	return result;
	    }
	}
	
    public long mTeamID = 0;
    public TeamType mTeamType = TeamType.Default;
    public String mTeamName = "";
    public long mFounderUID = 0;
    public long mOwnerUID = 0;
    public String mCoreInfo = "";
    public String mExInfo = "";
    public long mMaxCount = 0;
    public ArrayList mAdminUIDsList = new ArrayList();
 
    public IMPrivateTeamInfo()
    {
    	addDirectory("IPTI");
    	addDecryptedDirectory("IMPrivateTeamInfo");
    }
    
    /**
     * Derives both file names from the team ID, hex for one and decimal for the other: team 4096
     * gives "1000" and "4096". Returns false and sets neither while the ID is 0.
     */
    @Override
    public final boolean generateLocalFullPath()
    {
    	if (this.mTeamID == 0)
    		return false;
    	
		mDecryptedLocalFileName = "" + this.mTeamID;
		mLocalFileName = Long.toHexString(this.mTeamID);
        return true;
    }
    
    public final void parseFromJson(JSONObject jo) throws JSONException
    {
        if (this.mTeamID == 0)
        {
        	Logger.logError("mTeamID == 0");
        	return;
        }

    	long teamID = jo.getLong("teamid");
        if (teamID == 0)
        {
        	Logger.logError("teamID == 0");
        	return;
        }

        // Fields are written only after all three ID checks pass, so a rejected reply leaves the
        // object unchanged.
        if (teamID != this.mTeamID)
        {
        	Logger.logError("teamID != mTeamID");
        	return;
        }
        
        this.mTeamType = TeamType.fromValue(jo.getInt("teamtype"));
        this.mTeamName = jo.getString("teamname");
        this.mFounderUID = jo.getLong("uid");

        // A zero founder stops the parse, but the type, name and founder just read stay assigned.
        if (this.mFounderUID == 0)
        {
        	Logger.logError("mFounderUID == 0");
        	return;
        }
        
        // Every parse that gets this far resets the owner to the founder; no owner key is read.
        this.mOwnerUID = this.mFounderUID;

        // An absent key keeps the previous value; a present but empty string clears it and is not
        // passed to Codec.decode.
        if (jo.has("coreinfo"))
        {
	        String tempCoreInfo = jo.getString("coreinfo");
	        if (tempCoreInfo.length() > 0)
	        {
	        	this.mCoreInfo = Codec.decode(tempCoreInfo);
	        }
	        else
	        {
	        	this.mCoreInfo = "";
	        }
        }
        
        if (jo.has("exinfo"))
        {
        	String tempExInfo = jo.getString("exinfo");
        	if (tempExInfo.length() > 0)
        		this.mExInfo = Codec.decode(tempExInfo);
        	else
        		this.mExInfo = "";
        }
        
        // Unlike the optional info keys, a missing "maxcount" throws JSONException; a zero value
        // is logged but still stored.
        this.mMaxCount = jo.getLong("maxcount");
        if (this.mMaxCount == 0)
        {
        	Logger.logError("mMaxCount == 0");
        	return;
        }
    }
    
    /**
     * The uid is boxed to Long, so contains compares by value and a repeated UID is ignored.
     */
    public final void addAdmin(long uid)
    {
    	if (!mAdminUIDsList.contains(uid))
    		mAdminUIDsList.add(uid);
    }
    
}
