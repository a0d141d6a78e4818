/*
 * Cached profile of one user, whose UID is fixed at construction from IMUsersMgr.getCreatingUID().
 * IMUsersMgr.getUserInfo sets that value just around the constructor call. An instance built
 * anywhere else gets UID 0 and logs an error, unless it is an IMPrivateMyself. The raw base info
 * string is the stored field; setBaseInfo parses it and caches the nickname and main photo file ID
 * taken from it. The UID also names the local files.
 */
package am.imsdk.model.userinfo;

import app.jsonstore.JsonFileModel;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.util.Logger;

import imsdk.data.IMUserLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class IMPrivateUserInfo extends JsonFileModel
{ 
	public long mLastUpdateTime = 0;
	public String mAppKeyLogin = "";
	public String mPlatformLogin = "";
    protected long mUID = 0;
    private String mCustomUserID = "";// 这个字段不需要写入文件；它只是一个准备代替 UID 对外的 ID。
    protected String mBaseInfo = "";// 格式：{"n":"昵称", "p":"头像文件ID"}
    public String mExInfo = "";
    protected JSONObject mBaseInfoJsonObject = new JSONObject();
    // 这个字段不写入文件
    private IMUserLocation mUserLocation = null;
    public double mLatitude = 0;
    public double mLongitude = 0;
    protected String mMainPhotoFileID = "";// 这个变量只是一个缓存，不存在实际的用户订制字段
    protected String mNickname = "";// 这个变量只是一个缓存，不存在实际的用户订制字段

    public IMPrivateUserInfo()
    {
    	addIgnoreField("mUserLocation");
    	addIgnoreField("mCustomUserID");
    	addDirectory("IPUI");
    	addDecryptedDirectory("IMPrivateUserInfo");

    	if (IMUsersMgr.getCreatingUID() == 0 && !(this instanceof IMPrivateMyself))
    		Logger.logError("IMUsersMgr.getCreatingUID() == 0 && !(this instanceof IMPrivateMyself)");

    	mUID = IMUsersMgr.getCreatingUID();
    }

    /**
     * Looks up the custom ID lazily through IMUsersMgr and caches it; an empty result is not
     * cached, so the lookup repeats on the next call.
     */
    public final String getCustomUserID()
    {
    	if (this.mUID == 0)
    		return "";
    	
    	if (this.mCustomUserID.length() == 0)
    		this.mCustomUserID = IMUsersMgr.getInstance().getCustomUserIDByUID(this.mUID);
    	
    	return this.mCustomUserID;
    }

	public final String getExInfo()
	{
		return this.mExInfo;
	}

	public final String getBaseInfo()
	{
		return this.mBaseInfo;
	}

	public final void setBaseInfo(String value)
	{
    	if (value == null)
    		value = "";

    	// Setting the same string again does nothing, so the cached nickname and photo ID are not
    	// rebuilt.
    	if (this.mBaseInfo.equals(value)) 
    		return;

		this.mBaseInfo = value;
		// The caches are cleared first, so after a parse failure nothing from the previous base
		// info survives, while mBaseInfo keeps the new raw string. For example
		// {"n":"nick","p":"f1"} yields nickname nick and photo ID f1; an empty string fails to
		// parse and leaves both empty.
		this.mBaseInfoJsonObject = new JSONObject();
		this.mMainPhotoFileID = "";
		this.mNickname = "";

		try 
		{
			this.mBaseInfoJsonObject = new JSONObject(this.mBaseInfo);
			if (this.mBaseInfoJsonObject.has("p"))
				this.mMainPhotoFileID = this.mBaseInfoJsonObject.getString("p");
			if (this.mBaseInfoJsonObject.has("n"))
				this.mNickname = this.mBaseInfoJsonObject.getString("n");
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
			Logger.logError("mBaseInfoJsonObject.get error! " + "mBaseInfoJsonObject=" + this.mBaseInfoJsonObject);
			return;
		}

    	if (this.mMainPhotoFileID == null)
    		this.mMainPhotoFileID = "";
    	
    	if (this.mNickname == null)
    		this.mNickname = "";
	}

	public final String getMainPhotoFileID()
	{
    	if (this.mMainPhotoFileID == null)
    		this.mMainPhotoFileID = "";

    	return this.mMainPhotoFileID;
	}

	public final String getNickname()
	{
    	if (this.mNickname == null)
    		this.mNickname = "";

    	return this.mNickname;
	}
	
	public final IMUserLocation getUserLocation()
    {
    	if (this.mUserLocation == null)
    	{
    		// Same handshake as the UID: the static holds this user's UID only while
    		// IMUserLocation is constructed, then returns to 0.
    		sCreatingLocationUID = this.mUID;
    		this.mUserLocation = new IMUserLocation();
    		sCreatingLocationUID = 0;
    	}

    	return this.mUserLocation;
    }
	
	public final long getUID()
	{
		return this.mUID;
	}
	
    /**
     * UID 255 gives the file name "ff" and the decrypted name "255"; UID 0 sets neither and
     * returns false.
     */
    @Override
    public boolean generateLocalFullPath()
	{
    	if (this.mUID == 0)
    		return false;

    	this.mLocalFileName = Long.toHexString(this.mUID);
    	this.mDecryptedLocalFileName = "" + this.mUID;
		return true;
	}
    
    public static long sCreatingLocationUID = 0;
}
