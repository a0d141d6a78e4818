/*
 * Shows the emoticons as a swipeable grid of 21 buttons per page with a row of page-indicator
 * dots, and turns a button click into a message on the caller's Handler. The constructor loads the
 * emoticon maps, finishing the activity if they are not ready, then builds one dot per page; show
 * attaches the adapter and dots, and release detaches them. EmoticonAdapter builds pages lazily
 * through createPage, caches them in pageCache and fills their images from EmoticonManager's
 * shared bitmap cache or through loadBitmaps. The maps are static, so a later panel can reuse what
 * an earlier one loaded.
 */
package imsdk.emoticon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import am.imsdk.emoticon.EmoticonManager;
import am.imsdk.emoticon.EmoticonStorage;

import imsdk.common.util.ResourceIdFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class EmoticonPanel implements View.OnClickListener {

	/**
	 * Held weakly so the panel does not keep the activity alive; every use goes through get().
	 */
	private WeakReference activityRef;
	private LinearLayout container;
	private ViewPager viewPager;
	private EmoticonAdapter adapter;
	private ArrayList dotViews;
	/**
	 * Maps page index to EmoticonPage; instantiateItem adds entries and nothing removes them, so a
	 * revisited page reuses its inflated view.
	 */
	private SparseArray pageCache;
	private int currentPage = 0;
	private DotPageListener pageListener;
	private Handler handler;
	/**
	 * Static, so maps loaded by one panel are reused by later panels when EmoticonManager reports
	 * it is not loaded.
	 */
	private static LinkedHashMap emoticonMap;
	private static LinkedHashMap emoticonKeys;
	
	public EmoticonPanel(Activity activity, ViewPager viewPager, 
			View dotsContainer, Handler handler) {
		this.activityRef = new WeakReference(activity);
		this.viewPager = viewPager;
		this.container = (LinearLayout)dotsContainer;
		this.pageCache = new SparseArray();
		this.adapter = new EmoticonAdapter();
		this.pageListener = new DotPageListener();
		this.handler = handler;
				
		// On failure the host activity is finished and no dots are built.
		if (!loadEmoticonData()){
			((Activity)this.activityRef.get()).finish();
			return;
		}
		
		buildDots();
	}
	
	private boolean loadEmoticonData() {
		
		// Sources are tried in order: EmoticonManager's loaded maps, then maps kept from an
		// earlier panel, then parsing face.xml from storage.
		if (EmoticonManager.isLoaded()) {
			emoticonMap = EmoticonManager.getEmoticonFiles();
			emoticonKeys = EmoticonManager.getEmoticonKeys();
			return true;
		}
		
		if (emoticonMap != null && emoticonMap.size() > 0) {
			return true;
		}
				
		File file = new File(EmoticonStorage.getStorageDir(), "face.xml");
		// With no face.xml, the gifLoaded flag is cleared and a preload is started; returning
		// false makes the constructor finish the activity.
		if (!file.exists()) {
			((Activity)activityRef.get()).getSharedPreferences(
					"gifLoaded", Context.MODE_PRIVATE).edit()
					.putBoolean("gifLoaded", false).commit();
			
			EmoticonManager.preload((Context)activityRef.get());
			
			return false;
		} else {
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(file);
				boolean parsed = EmoticonManager.parseEmoticonXml(new FileInputStream(file));
				// The maps are taken only after a successful parse, so a failed parse leaves the
				// earlier static values in place.
				if (parsed) {
					emoticonMap = EmoticonManager.getEmoticonFiles();
					emoticonKeys = EmoticonManager.getEmoticonKeys();
				}
				return parsed;
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return false;
			} finally {
				try {
					if (fileInputStream != null) {
						fileInputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void buildDots() {
		this.dotViews = new ArrayList();
		float emoticonCount = emoticonMap.size();
		// Float division lets ceil round up a partial page: 50 emoticons give 50/21 = 2.38, so 3
		// dots, where integer division would give 2.
		int pageCount = (int)Math.ceil(emoticonCount / 21);
		for (int idx = 0; idx < pageCount; idx++) {
			ImageView imageView = new ImageView((Context)activityRef.get());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = 5;
			imageView.setLayoutParams(layoutParams);
			this.dotViews.add(imageView);
		}
	}
	
	public final void show() {
		viewPager.setAdapter(adapter);
		
		Iterator iterator = dotViews.iterator();
		
		// Every dot is reset to unselected and added to the container; release removes them again,
		// so show can run after release.
		do {
			if (!iterator.hasNext())
				break;

			ImageView dotView = (ImageView) iterator.next();
			dotView.setImageResource(ResourceIdFinder.getResourceId(
					(Context) activityRef.get(), "drawable",
					"im_dot_unselect"));
			container.addView(dotView);
		} while (true);

		viewPager.setOnPageChangeListener(pageListener);
		// currentPage is kept by DotPageListener, so showing again reselects the last viewed page
		// and its dot.
		int selectedPage = currentPage;
		ImageView dotView = (ImageView) dotViews.get(selectedPage);
		dotView.setImageResource(ResourceIdFinder.getResourceId(
				(Context) activityRef.get(), "drawable", "im_dot_select"));
		viewPager.setCurrentItem(selectedPage);
	}
	
	public final void release() {
		// Detaching the adapter and listener stops paging callbacks, while pageCache keeps its
		// pages for a later show.
		viewPager.setAdapter(null);
		viewPager.removeAllViews();
		container.removeAllViews();
		viewPager.setOnPageChangeListener(null);
	}
	
	private EmoticonPage createPage(int pageIdx) {
		EmoticonPage emoticonPage = new EmoticonPage();
		int subPageSize = 21;
		// Indices are global across pages, so page 2 starts at emoticon 42.
		int firstIndex = pageIdx * subPageSize;

		LayoutInflater layoutInflater = LayoutInflater
				.from((Context) activityRef.get());
		View view = layoutInflater.inflate(ResourceIdFinder.getResourceId(
				(Context) activityRef.get(), "layout",
				"im_emotion_pager_classical_item"), null);
		emoticonPage.buttons = new ArrayList();

		for (int idx = 0; idx < subPageSize; idx++) {
			// Buttons are found by the id names emo_1 to emo_21 in the inflated layout.
			ImageButton imageButton = (ImageButton) view
					.findViewById(((Activity) activityRef.get())
							.getResources().getIdentifier(
									"emo_" + (idx + 1), "id",
									((Activity) activityRef.get())
											.getPackageName()));
			imageButton.setOnClickListener(this);
			// The tag is the global index that onClick parses: on page 2, button emo_5 gets "46".
			imageButton.setTag(String.valueOf(firstIndex + idx));
			emoticonPage.buttons.add(imageButton);
		}

		emoticonPage.view = view;

		return emoticonPage;
	}
	
	/**
	 * Fills the buttons for emoticon indices start (inclusive) to end (exclusive). Emoticon i
	 * goes to button i - start.
	 */
	private synchronized void loadBitmaps(int start, int end, EmoticonPage emoticonPage) {
		int bitmapSize = EmoticonManager.bitmapCache.size();
		// At 61 or more cached bitmaps every image is read straight from the cache; below that,
		// cache misses are decoded in the loop further down.
		if (bitmapSize >= 61) {
			if (emoticonPage != null) {
				for (int idx = start; idx < end; idx++) {
					ImageButton imageButton = (ImageButton) emoticonPage.buttons
							.get(idx - start);
					String key = (String) emoticonMap.get(emoticonKeys.get(idx));
					Bitmap bitmap = (Bitmap) EmoticonManager.bitmapCache.get(key);
					imageButton.setImageBitmap(bitmap);
				}
			}
		} else {
			for (int idx = start; idx < end; idx++) {
				String key = (String) emoticonMap.get(emoticonKeys.get(idx));
				Bitmap bitmap = (Bitmap) EmoticonManager.bitmapCache.get(key);
				// On a cache miss, the first GIF frame is decoded. Any nonzero result falls back
				// to EmoticonManager.loadBitmap.
				if (bitmap == null) {
					FileInputStream fileInputStream = null;
					try {
						fileInputStream = new FileInputStream(new File(
								EmoticonStorage.getStorageDir(), key));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					// Decode only the first GIF frame; on failure fall back to a plain bitmap load
					GifEmotionUtils gifEmotionUtils = new GifEmotionUtils();
					gifEmotionUtils.setFirstFrameOnly(true);
					int result = gifEmotionUtils.decode(fileInputStream);
					if (result == 0) {
						Bitmap bmp = gifEmotionUtils.getFrameBitmap();
						if (emoticonPage != null) {
							ImageButton imageButton = (ImageButton) emoticonPage.buttons
									.get(idx - start);
							imageButton.setImageBitmap(bmp);
						}
						// The first successfully decoded frame fixes EmoticonManager's item size;
						// later decodes leave it unchanged.
						if (EmoticonManager.itemHeight == 0) {
							EmoticonManager.itemHeight = bmp.getHeight();
							EmoticonManager.itemWidth = bmp.getWidth();
						}
						// Storing the frame in the shared cache lets later pages and panels skip
						// decoding this file.
						EmoticonManager.bitmapCache.put(key, bmp);
					} else {
						Bitmap bmp = null;
						try {
							bmp = EmoticonManager.loadBitmap(key);
							if (emoticonPage != null) {
								ImageButton imageButton = (ImageButton) emoticonPage.buttons
										.get(idx - start);
								imageButton.setImageBitmap(bmp);
							}
							EmoticonManager.bitmapCache.put(key, bmp);
						} catch (Exception e) {
							
						}
					}
				} else {
					if (emoticonPage != null) {
						ImageButton imageButton = (ImageButton) emoticonPage.buttons
								.get(idx - start);
						imageButton.setImageBitmap(bitmap);
					}
				}
			}
		}
	}

	public final void onClick(View view) {
		// Only buttons tagged by createPage carry a numeric index; any other tag fails to parse
		// and the click is dropped.
		String tag = (String)view.getTag();
		if (tag != null) {
			try {
				int idx = Integer.parseInt(tag);
				// Message code 5 carries the emoticon key looked up by index; any exception is
				// swallowed and no message is sent.
				Message message = handler.obtainMessage(5, emoticonKeys.get(idx));
				message.sendToTarget();
			} catch (Exception exception) {
				return;
			}
		}
	}
	
	final class EmoticonAdapter extends PagerAdapter {

		/**
		 * Rounds up to whole pages of 21: 50 emoticons leave remainder 8, so 50/21 + 1 = 3 pages,
		 * while 42 give exactly 2.
		 */
		public final int getCount() {
			int size = emoticonMap.size();
			
			int k = size % 21;
			
			if (k > 0) {
				size = (size / 21) + 1;
			} else {
				size = size / 21;
			}
			return size;
		}

		public final boolean isViewFromObject(View view, Object obj) {
			if (view == obj) {
				return true;
			}
			return false;
		}

		public final void destroyItem(View view, int position, Object obj) {
			// Only removes the view from the pager; the page stays in pageCache for reuse.
			EmoticonPage emoticonPage = (EmoticonPage) pageCache
					.get(position);
			if (emoticonPage != null) {
				((ViewPager) view).removeView(emoticonPage.view);
			}
		}

		public final Object instantiateItem(View view, int position) {
			EmoticonPage emoticonPage = (EmoticonPage) pageCache
					.get(position);
			// Each position is inflated once on first visit and then served from the cache.
			if (emoticonPage == null) {
				emoticonPage = createPage(position);
				pageCache.put(position, emoticonPage);
			}

			int start = position * 21;
			int end = (position + 1) * 21;
			int size = EmoticonManager.bitmapCache.size();
			
			// Below 61 cached bitmaps loadBitmaps decodes misses; otherwise images come from the
			// cache, stopping at the last emoticon so a partial final page leaves its extra
			// buttons unchanged.
			if (size < 61) {
				loadBitmaps(start, end, emoticonPage);
			} else {
				int k;
				for (k = start; k < emoticonMap.size() && k < end; k++) {
					ImageButton imageButton = (ImageButton) emoticonPage.buttons
							.get(k - start);
					String key = (String) emoticonMap
							.get(emoticonKeys.get(k));
					Bitmap bmp = (Bitmap) EmoticonManager.bitmapCache
							.get(key);
					imageButton.setImageBitmap(bmp);
				}
			}
			((ViewPager) view).addView(emoticonPage.view);

			return emoticonPage.view;
		}

		private EmoticonAdapter() {
		}
	}
	
	final class EmoticonPage {

		ArrayList buttons;
		View view;
		
		private EmoticonPage() {
		}
	}
	
	public final class DotPageListener implements
			ViewPager.OnPageChangeListener {

		public final void onPageScrollStateChanged(int state) {
		}

		public final void onPageScrolled(int position, float offset,
				int offsetPixels) {
		}

		public final void onPageSelected(int page) {
			// Out-of-range pages are ignored and leave currentPage unchanged.
			if (page < 0 || page > dotViews.size() - 1)
				return;

			currentPage = page;

			ImageView dotSelect = (ImageView) dotViews.get(page);
			ImageView prevDotUnselect = null;
			// Only the dots next to the new page are reset to unselected, which covers a swipe of
			// one page.
			if (page > 0)
				prevDotUnselect = (ImageView) dotViews.get(page - 1);

			ImageView nextDotUnselect = null;
			if (page < dotViews.size() - 1)
				nextDotUnselect = (ImageView) dotViews.get(page + 1);

			dotSelect.setImageResource(ResourceIdFinder.getResourceId(
					(Context) activityRef.get(), "drawable",
					"im_dot_select"));
			if (prevDotUnselect != null) {
				prevDotUnselect.setImageResource(ResourceIdFinder
						.getResourceId((Context) activityRef
								.get(), "drawable",
								"im_dot_unselect"));
			}
			if (nextDotUnselect != null) {
				nextDotUnselect.setImageResource(ResourceIdFinder
						.getResourceId((Context) activityRef
								.get(), "drawable",
								"im_dot_unselect"));
			}
		}
	}
}
