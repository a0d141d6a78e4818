/*
 * Builds a request for the app's customer service list, sending the app key and a version number.
 * An empty or null appKey leaves params empty, and empty is the constructor default.
 */
package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.util.Logger;

import app.net.socket.Command;

public final class GetCustomerServiceList extends Command
{
	public long version;
	public String appKey;

	public GetCustomerServiceList() {
		appKey = "";
		commandType = CommandType.IM_CMD_USER_GET_CUSTOMER_SERVICE_LIST.getValue();
	}

	@Override
	public final void buildParams() {
		if (appKey == null || appKey.length() == 0) {
			Logger.logError("mAppKey == null || mAppKey.length() == 0");
			return;
		}

		params.put("appkey", appKey);
		params.put("v", version);
	}
}
