package imsdk.common.util;

import android.view.View;

/**
 * Finds a child view by an id from ResourceIdFinder.
 */
public final class ViewFinder {

	/**
	 * Returns null when no view under root has that id.
	 */
	public static View findView(View root, int id) {
		return root.findViewById(id);
	}
}
