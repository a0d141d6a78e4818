package imsdk.common.util;

import android.content.Context;

/**
 * Looks up resources by name. The SDK ships without an R class of its own, so every layout, id
 * and drawable is found in the host app's package.
 */
public final class ResourceIdFinder {

	/**
	 * Returns 0 when the app has no resource of that type and name.
	 */
	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
