package imsdk.emoticon;

import am.imsdk.emoticon.EmoticonManager;
import am.imsdk.emoticon.EmoticonStorage;
import am.imsdk.util.Logger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders emoticon codes such as "{/fac:3.gif}" in a TextView, decodes single emoticon frames
 * for EmoticonPanel, and holds the small file helpers that the SDK shares.
 */
public final class GifEmotionUtils {

	private static final int STATUS_OK = 0;
	private static final int STATUS_FORMAT_ERROR = 1;
	private static final int STATUS_OPEN_ERROR = 2;

	// Delay between two redraws of an animated emoticon.
	private static final long FRAME_DELAY_MILLIS = 100;

	private static final Pattern EMOTION_PATTERN = Pattern.compile("\\{/fac:[^{}]*\\}");

	private Bitmap mFrameBitmap;

	// The running animation of each TextView, so that new text stops the old one.
	private final Map mAnimators = new WeakHashMap();

	public GifEmotionUtils() {
	}

	/**
	 * IMEmotionTextView passes 10; nothing depends on it.
	 */
	public GifEmotionUtils(int param) {
	}

	/**
	 * decode reads only the first frame whatever the flag; animation goes through setGifText.
	 */
	public void setFirstFrameOnly(boolean firstFrameOnly) {
	}

	/**
	 * Returns 0 once a frame is decoded. A null stream or an undecodable one gives a non-zero
	 * status and no exception.
	 */
	public int decode(InputStream is) {
		mFrameBitmap = null;

		if (is == null) {
			return STATUS_OPEN_ERROR;
		}

		mFrameBitmap = BitmapFactory.decodeStream(is);

		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return mFrameBitmap == null ? STATUS_FORMAT_ERROR : STATUS_OK;
	}

	public Bitmap getFrameBitmap() {
		return mFrameBitmap;
	}

	/**
	 * Shows text with each known emoticon code replaced by its image, size by size pixels.
	 * Unknown codes, and all codes before face.xml has been parsed, stay as text.
	 */
	public void setEmotionText(TextView textView, String text, int size) {
		stopAnimation(textView);

		SpannableString spannable = new SpannableString(text);
		Map files = EmoticonManager.getEmoticonFiles();

		if (files != null) {
			Matcher matcher = EMOTION_PATTERN.matcher(text);

			while (matcher.find()) {
				String fileName = (String) files.get(matcher.group());
				if (fileName == null) {
					continue;
				}

				Bitmap bitmap = getBitmap(fileName);
				if (bitmap == null) {
					continue;
				}

				Drawable drawable = new BitmapDrawable(textView.getResources(), bitmap);
				drawable.setBounds(0, 0, size, size);
				spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM),
						matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		textView.setText(spannable);
	}

	/**
	 * setEmotionText with the emoticons as high as the TextView's text.
	 */
	public void setStaticText(TextView textView, String text) {
		setEmotionText(textView, text, (int) textView.getTextSize());
	}

	/**
	 * Like setStaticText, but GIF emoticons move: the handler redraws the TextView every
	 * FRAME_DELAY_MILLIS until other text is set through this object or the view is gone.
	 */
	public void setGifText(TextView textView, String text, Handler handler) {
		stopAnimation(textView);

		int size = (int) textView.getTextSize();
		boolean animated = false;
		SpannableString spannable = new SpannableString(text);
		Map files = EmoticonManager.getEmoticonFiles();

		if (files != null) {
			Matcher matcher = EMOTION_PATTERN.matcher(text);

			while (matcher.find()) {
				String fileName = (String) files.get(matcher.group());
				if (fileName == null) {
					continue;
				}

				Drawable drawable = null;

				if (fileName.toLowerCase().endsWith(".gif")) {
					Movie movie = Movie.decodeFile(new File(EmoticonStorage.getStorageDir(), fileName).getAbsolutePath());
					if (movie != null && movie.duration() > 0) {
						drawable = new MovieDrawable(movie);
						animated = true;
					}
				}

				if (drawable == null) {
					Bitmap bitmap = getBitmap(fileName);
					if (bitmap == null) {
						continue;
					}
					drawable = new BitmapDrawable(textView.getResources(), bitmap);
				}

				drawable.setBounds(0, 0, size, size);
				spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM),
						matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		textView.setText(spannable);

		if (animated && handler != null) {
			GifAnimator animator = new GifAnimator(textView, handler);
			mAnimators.put(textView, animator);
			handler.postDelayed(animator, FRAME_DELAY_MILLIS);
		}
	}

	private void stopAnimation(TextView textView) {
		GifAnimator animator = (GifAnimator) mAnimators.remove(textView);
		if (animator != null) {
			animator.handler.removeCallbacks(animator);
		}
	}

	/**
	 * The shared bitmap cache first, then the file in EmoticonStorage.
	 */
	private static Bitmap getBitmap(String fileName) {
		Bitmap bitmap = (Bitmap) EmoticonManager.bitmapCache.get(fileName);

		if (bitmap == null) {
			bitmap = EmoticonManager.loadBitmap(fileName);
			if (bitmap != null) {
				EmoticonManager.bitmapCache.put(fileName, bitmap);
			}
		}

		return bitmap;
	}

	private final class GifAnimator implements Runnable {
		private final WeakReference textViewReference;
		private final Handler handler;

		GifAnimator(TextView textView, Handler handler) {
			this.textViewReference = new WeakReference(textView);
			this.handler = handler;
		}

		@Override
		public void run() {
			TextView textView = (TextView) textViewReference.get();

			if (textView == null || mAnimators.get(textView) != this) {
				return;
			}

			textView.invalidate();
			handler.postDelayed(this, FRAME_DELAY_MILLIS);
		}
	}

	/**
	 * Draws the GIF frame for the current time, scaled to the bounds.
	 */
	private static final class MovieDrawable extends Drawable {
		private final Movie movie;

		MovieDrawable(Movie movie) {
			this.movie = movie;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();

			movie.setTime((int) (SystemClock.uptimeMillis() % movie.duration()));

			canvas.save();
			canvas.translate(bounds.left, bounds.top);
			canvas.scale((float) bounds.width() / movie.width(), (float) bounds.height() / movie.height());
			movie.draw(canvas, 0, 0);
			canvas.restore();
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}

	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}

	/**
	 * Returns the whole file, or an empty array when it cannot be read.
	 */
	public static byte[] readFile(String path) {
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(path);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;

			while ((count = fis.read(buffer)) != -1) {
				bos.write(buffer, 0, count);
			}

			return bos.toByteArray();
		} catch (IOException e) {
			Logger.logError("readFile failed, path=" + path);
			return new byte[0];
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Creates the missing parent dirs, then replaces the file.
	 */
	public static void writeFile(byte[] data, String path) {
		File file = new File(path);
		File parent = file.getParentFile();

		if (parent != null) {
			parent.mkdirs();
		}

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(file);
			fos.write(data);
		} catch (IOException e) {
			Logger.logError("writeFile failed, path=" + path);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Deletes everything under dir, sub-folders included; dir itself stays. The emoticon folder
	 * lies there too, so the emoticons are fetched again by the next EmoticonManager.preload.
	 */
	public static void clearCache(String dir) {
		// the server settings (AppEnv.getProperties) stay: they are the app's, not a cache
		File[] files = new File(dir).listFiles((d, name) -> !name.equals("imsdk.properties"));

		if (files == null) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				clearCache(files[i].getAbsolutePath());
			}

			files[i].delete();
		}
	}
}
