/*
 * Rebuilds the nearby-user list from the device's current position. validateParams checks login,
 * context and LocationManager, then marks the shared state Updating. Step 1 picks a provider and
 * asks for updates, moving on at the first fix or when the delayed runnable fires, whichever comes
 * first. Step 2 falls back to cached fixes, stores the coordinates in IMPrivateAroundUsers and
 * asks for page 0 of users near them. Step 3 fetches missing "cid" values until none are left.
 * onActionDone then replaces the stored list with the result and returns the state to Normal.
 */
package am.imsdk.around;

import am.base.lib.app.env.AppEnv;
import app.net.socket.Command.FailureType;
import app.net.socket.Command.OnCommonFailedListener;
import app.net.socket.Command.OnRecvEndListener;
import am.imsdk.action.BaseAction;
import am.imsdk.command.around.AroundLocationCmd;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.model.IMPrivateAroundUsers;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Logger;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import imsdk.data.IMMyself;
import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationTask extends BaseAction
{
	/**
	 * Counts entries into step 3, and a fourth entry fails the task; onReset leaves it unchanged.
	 */
	private int retryCount;
	/**
	 * Obtained in validateParams; all three steps use it.
	 */
	private LocationManager locationManager;
	/**
	 * Step 1 seeds this with the provider's cached fix and overwrites it with a live update, and
	 * step 2 falls back when it is still null.
	 */
	private Location location;
	
	private ArrayList uids = new ArrayList();
	
	public LocationTask() {
		// runStep receives ids 1, 2 and 3 in turn.
		this.stepCount = 3;
	}
	
	@Override
	public final void validateParams()
	{
		if (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined)
		{
			failWithIMSDKError();
			return;
		}
		if (AppEnv.getContext() == null)
		{
			failWithIMSDKError();
			return;
		}
		// "location" is the system service name for LocationManager.
		this.locationManager = ((LocationManager)AppEnv.getContext().getSystemService("location"));
		if (this.locationManager == null)
		{
			failWithIMSDKError();
			return;
		}
		// The state changes only after every check passes, and onFailed reverts it.
		IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Updating;
	}
	
	@Override
	public final void runStep(int stepId)
	{
		switch (stepId)
		{
		case 1: 
			Criteria criteria = new Criteria();
			// getBestProvider with true only considers enabled providers.
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_HIGH);
			criteria.setBearingRequired(false);
			criteria.setSpeedRequired(false);
			
			// Returns null when no enabled provider meets the criteria, which leads to the
			// fallback below.
			String best = this.locationManager.getBestProvider(criteria, true);
			// Fallback order: gps if it is enabled and listed, otherwise network, otherwise the
			// first listed provider.
			if (null == best)
			{
				List providers = this.locationManager.getAllProviders();
				if ((Settings.Secure.isLocationProviderEnabled(AppEnv.getContext().getContentResolver(), "gps")) && (providers.contains("gps"))) {
					best = "gps";
				} else if (providers.contains("network")) {
					best = "network";
				} else if ((providers != null) && (providers.size() > 0)) {
					best = (String)providers.get(0);
				}
			}
			// Seeding from the cache means step 2 still has a fix if the timer moves on before any
			// update arrives.
			this.location = this.locationManager.getLastKnownLocation(best);
			
			final LocationListener listener = new LocationListener()
			{
				public final void onStatusChanged(String provider, int status, Bundle extras)
				{
				}
				
				public final void onProviderEnabled(String provider)
				{
				}
				
				public final void onProviderDisabled(String provider)
				{
				}
				
				public final void onLocationChanged(Location location)
				{
					// The listener is removed at the first fix, so only one update is used.
					LocationTask.this.locationManager.removeUpdates(this);
					LocationTask.this.location = location;
					// The step check stops a second nextStep when the timer has already moved on.
					if (LocationTask.this.getCurrentStep() == 1) {
						LocationTask.this.nextStep();
					}
				}
			};
			// Updates are asked for every 2000 ms, or 3000 ms for network, with a minimum distance
			// of 0.
			if (!best.equals("network")) {
				this.locationManager.requestLocationUpdates(best, 2000L, 0.0F, listener);
			} else {
				this.locationManager.requestLocationUpdates("network", 3000L, 0.0F, listener);
			}
			// stop waiting for an update after the timeout and go on with what is known
			AppEnv.postDelayed(10L, new Runnable()
			{
				@Override
				public final void run()
				{
					// Whichever of listener and timer acts first advances the task; the other then
					// sees a step other than 1 and does nothing.
					if (LocationTask.this.getCurrentStep() == 1)
					{
						LocationTask.this.locationManager.removeUpdates(listener);
						LocationTask.this.nextStep();
					}
				}
			});
			break;
		case 2: 
			if (this.location == null) {
				this.location = this.locationManager.getLastKnownLocation("gps");
			}
			if (this.location == null) {
				this.location = this.locationManager.getLastKnownLocation("gps");
			}
			if (this.location == null) {
				this.location = this.locationManager.getLastKnownLocation("gps");
			}
			if (this.location == null) {
				this.location = this.locationManager.getLastKnownLocation("network");
			}
			if (this.location == null)
			{
				// getProviders(true) lists enabled providers only.
				List matchingProviders = this.locationManager.getProviders(true);
				for (Object provider : matchingProviders)
				{
					Location lastKnownLocation = this.locationManager.getLastKnownLocation((String)provider);
					if (lastKnownLocation != null) {
						// Of the enabled providers' cached fixes, the most accurate is kept.
						if ((this.location == null) || (lastKnownLocation.getAccuracy() < this.location.getAccuracy()))  {
							this.location = lastKnownLocation;
						}
					}
				}
			}
			if (this.location == null)
			{
				// With no fix from any source, the task fails with a message.
				fail("无法获取经纬度信息");
				return;
			}
			AroundLocationCmd cmd = new AroundLocationCmd();
			cmd.xpos = this.location.getLongitude();
			cmd.ypos = this.location.getLatitude();
			// The coordinates are stored in the shared model, so the paging task's later requests
			// use the same centre.
			IMPrivateAroundUsers.getInstance().mLongitude = cmd.xpos;
			IMPrivateAroundUsers.getInstance().mLatitude = cmd.ypos;
			// A refresh always starts from the first page.
			cmd.page = 0;
			cmd.commonFailedListener = new OnCommonFailedListener()
			{
				@Override
				public final void onCommonFailed(FailureType failureType, long retCode, JSONObject rspObj) {
					onNetworkError(failureType);
				}
			};
			cmd.recvEndListener = new OnRecvEndListener()
			{
				@Override
				public final void onRecvEnd(JSONObject rspObj) throws JSONException
				{
					LocationTask.this.parseUserLocations(rspObj);
					LocationTask.this.nextStep();
				}
			};
			cmd.send();
			break;
		case 3: 
			this.retryCount += 1;
			if (this.retryCount > 3)
			{
				failWithIMSDKError();
				return;
			}
			GetUserInfo userInfoCmd = new GetUserInfo();
			userInfoCmd.addProperty("cid");
			userInfoCmd.commonFailedListener = new OnCommonFailedListener()
			{
				@Override
				public final void onCommonFailed(FailureType failureType, long retCode, JSONObject rspObj) {
					onNetworkError(failureType);
				}
			};
			userInfoCmd.recvEndListener = new OnRecvEndListener()
			{
				@Override
				public final void onRecvEnd(JSONObject rspObj)
				{
					if (LocationTask.this.isOver()) {
						return;
					}
					LocationTask.this.goToStep(3);
				}
			};
			boolean needRequest = false;
			for (Object obj : this.uids) {
				long uid = ((Long)obj).longValue();
				// A zero uid is logged and left out of the request instead of failing the task.
				if (0L == uid) {
					Logger.logError("uid == 0");
				} else if (0 == IMUsersMgr.getInstance().getCustomUserIDByUID(uid).length()) {
					userInfoCmd.addUid(uid);
					needRequest = true;
				}
			}
			if (needRequest) {
				userInfoCmd.send();
			} else {
				done();
			}
			break;
		}
	}
	
	@Override
	public final void onReset() {}
	
	@Override
	public final void onActionDone()
	{
		// Unlike paging, completion replaces the whole stored list rather than appending to it.
		IMPrivateAroundUsers.getInstance().clearUsers();
		for (Object obj : this.uids)
		{
			long uid = ((Long)obj).longValue();
			IMPrivateAroundUsers.getInstance().addUser(uid);
		}
		IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Normal;
		IMPrivateAroundUsers.getInstance().saveFile();
	}
	
	@Override
	public final void onFailed(String failInfo)
	{
		// A failed refresh returns the state to Normal so it does not stay in Updating.
		if (IMPrivateAroundUsers.getInstance().mState == IMMyselfAround.State.Updating) {
			IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Normal;
		}
	}
	
	private void parseUserLocations(JSONObject rspObj) throws JSONException
	{
		// Parsing expects an empty list; if uids already holds entries, the task fails instead.
		if (this.uids.size() != 0)
		{
			failWithIMSDKError();
			return;
		}
		JSONArray locations = rspObj.getJSONArray("userlocations");
		for (int i = 0; i < locations.length(); i++)
		{
			JSONObject locationObj = (JSONObject)locations.get(i);
			long uid = locationObj.getLong("uid");
			// A uid of 0 counts as a server error, and the remaining entries are not read.
			if (uid == 0L)
			{
				failWithServerError();
				return;
			}
			IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
			userInfo.mLongitude = locationObj.getDouble("xpos");
			userInfo.mLatitude = locationObj.getDouble("ypos");
			userInfo.saveFile();
			// the own user is always listed first
			if (uid == IMPrivateMyself.getInstance().getUID()) {
				this.uids.add(0, Long.valueOf(uid));
			} else {
				this.uids.add(Long.valueOf(uid));
			}
		}
	}
	
	private static boolean isLocationEnabled(Context ctx)
	{
		ContentResolver resolver = ctx.getContentResolver();
		return Settings.Secure.isLocationProviderEnabled(resolver, "gps");
	}
}
