package am.imsdk.serverfile;

import am.imsdk.action.BaseAction;

/**
 * Base of the file-server tasks (FileDownloader, ImageDownloader, FileUploader). Progress is
 * transferredBytes against getTotalSize(), in percent.
 */
public abstract class ServerFileTask extends BaseAction {
	/**
	 * File server address as host:port; IMMyselfApi.init sets it from fs_host and fs_port.
	 */
	public static String sServerAddress = "203.0.113.10:8889";

	public long transferredBytes;
	public long overheadBytes;

	public abstract long getTotalSize();

	public void decodeBitmap() {
	}

	/**
	 * Runs before actionDoneEndListener, so a downloaded image is decoded by the time that
	 * listener reads it.
	 */
	@Override
	public void onActionDone() {
		decodeBitmap();
	}
}
