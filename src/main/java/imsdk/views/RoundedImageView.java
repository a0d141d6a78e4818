package imsdk.views;

import am.imsdk.action.BaseAction;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.serverfile.ImageDownloader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An avatar: the main photo with the given file ID, clipped to rounded corners.
 */
public class RoundedImageView extends ImageView {

	private int mCornerRadius;

	// The photo last asked for. Rows are recycled, so a download that ends after the row has
	// moved on to another user is not shown.
	private String mFileID = "";

	// The photo being downloaded, so that binding the same row again starts no second download.
	private String mDownloadingFileID = "";

	private final Path mClipPath = new Path();
	private final RectF mClipRect = new RectF();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCornerRadius(int cornerRadius) {
		mCornerRadius = cornerRadius;
		invalidate();
	}

	/**
	 * Shows the cached photo at once, or clears the image and downloads it. An empty or illegal
	 * ID only clears the image.
	 */
	public void setFileID(String fileID) {
		if (fileID == null) {
			fileID = "";
		}

		mFileID = fileID;

		IMImagePhoto photo = IMImagesMgr.getInstance().loadPhoto(fileID);

		if (photo != null && photo.getBitmap() != null) {
			setImageBitmap(photo.getBitmap());
			return;
		}

		setImageDrawable(null);

		if (photo == null || fileID.equals(mDownloadingFileID)) {
			return;
		}

		final String requestedFileID = fileID;
		final ImageDownloader downloader = new ImageDownloader();

		downloader.fileId = fileID;
		downloader.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				mDownloadingFileID = "";
				if (requestedFileID.equals(mFileID) && downloader.bitmap != null) {
					setImageBitmap(downloader.bitmap);
				}
			}
		};
		downloader.failedListener = new BaseAction.OnActionFailedListener() {
			@Override
			public void onActionFailed(String error) {
				mDownloadingFileID = "";
			}
		};

		mDownloadingFileID = fileID;
		downloader.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCornerRadius > 0) {
			mClipRect.set(0, 0, getWidth(), getHeight());
			mClipPath.reset();
			mClipPath.addRoundRect(mClipRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
			canvas.clipPath(mClipPath);
		}

		super.onDraw(canvas);
	}
}
