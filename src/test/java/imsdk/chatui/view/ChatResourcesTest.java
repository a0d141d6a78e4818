/*
 * Checks that every resource name the chat UI looks up at run time resolves in the app package and
 * has the widget type the code casts it to. It builds a BaseChatView in a Robolectric activity and
 * checks its mIDs table. It inflates the row and popup layouts that the table names and looks for
 * the widgets in them. It then scans src/main/java for getResourceId calls with two literal names
 * and resolves each one.
 */
package imsdk.chatui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.common.util.ResourceIdFinder;
import imsdk.views.IMChatImageView;
import imsdk.views.RoundedImageView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The chat UI finds all its layouts, views and drawables by name in the app's package.
 * The names come from the code: BaseChatView's mIDs table, and every getResourceId call with literal
 * names in src/main/java (the adapters, EmoticonPanel).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatResourcesTest {

	/**
	 * Captures the type and name of getResourceId(anything, "type", "name"): for example,
	 * getResourceId(context, "drawable", "im_bg") gives {"drawable", "im_bg"}. A call whose name
	 * is built from a variable, such as "emo_" + i, never matches, because both arguments must be
	 * quoted word characters directly followed by the closing parenthesis.
	 */
	private static final Pattern LITERAL_LOOKUP =
			Pattern.compile("getResourceId\\(\\s*[^;\"]*?,\\s*\"(\\w+)\"\\s*,\\s*\"(\\w+)\"\\s*\\)");

	@Test
	public void everyResourceTheChatCodeLooksUpResolves() throws Exception {
		// setup() drives the activity to resumed, so it has real resources and can inflate
		// layouts.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Inflates im_chat_view and finds (and casts) its own widgets, mIDs 22-31.
		BaseChatView chatView = new BaseChatView(activity) {
			// These overrides do nothing or return false; the test only constructs the view and
			// never sends text or images, nor records.
			protected boolean onSendText(String text) { return false; }
			protected void onSendBitmap(Bitmap bitmap) {}
			protected void onUpdateScreenGif(int first, int last) {}
			protected boolean onStartRecording() { return false; }
		};
		ArrayList<Integer> ids = chatView.mIDs;
		// The test reads the 33 entries as: index 0 is the row layout, 1-21 are widgets in the
		// row, 22-31 are widgets in the chat view and 32 is the popup layout.
		assertEquals(33, ids.size());
		for (int i = 0; i < ids.size(); i++) {
			assertNotEquals("mIDs[" + i + "] unresolved", 0, (int) ids.get(i));
		}

		LayoutInflater inflater = LayoutInflater.from(activity);
		View row = inflater.inflate(ids.get(0), null);
		View popup = inflater.inflate(ids.get(32), null);
		for (int i = 1; i <= 21; i++) {
			assertNotNull("row lacks mIDs[" + i + "]", row.findViewById(ids.get(i)));
		}
		for (int i = 22; i <= 31; i++) {
			assertNotNull("chat view lacks mIDs[" + i + "]", chatView.findViewById(ids.get(i)));
		}
		// The casts that the adapters and views make on the row.
		for (int i : new int[] { 1, 2, 5, 6, 8, 13, 14, 16 }) {
			assertTrue("mIDs[" + i + "]", row.findViewById(ids.get(i)) instanceof TextView);
		}
		for (int i : new int[] { 4, 12 }) {
			assertTrue("mIDs[" + i + "]", row.findViewById(ids.get(i)) instanceof ImageView);
		}
		for (int i : new int[] { 3, 11 }) {
			assertTrue("mIDs[" + i + "]", row.findViewById(ids.get(i)) instanceof RoundedImageView);
		}
		for (int i : new int[] { 10, 18 }) {
			View image = row.findViewById(ids.get(i));
			assertTrue("mIDs[" + i + "]", image instanceof ImageView && image.getParent() instanceof RelativeLayout);
		}

		List<String[]> lookups = literalLookups();
		// A floor of 10 matches means the test fails when the pattern silently stops matching,
		// rather than passing with no lookups checked.
		assertTrue("no lookups found in the sources", lookups.size() >= 10);
		View emoticonPage = null;
		for (String[] lookup : lookups) {
			int id = ResourceIdFinder.getResourceId(activity, lookup[0], lookup[1]);
			assertNotEquals(lookup[0] + "/" + lookup[1] + " unresolved", 0, id);
			if (lookup[0].equals("drawable")) {
				assertNotNull(lookup[1], activity.getResources().getDrawable(id, null));
			} else if (lookup[0].equals("layout")) {
				// Only the last layout lookup found is kept; the test expects it to be the
				// emoticon page.
				emoticonPage = inflater.inflate(id, null);
			} else {
				// An id only has to exist in the row or in the popup.
				assertTrue(lookup[1], row.findViewById(id) != null || popup.findViewById(id) != null);
			}
		}
		for (String audio : new String[] { "chatting_item_left_audio", "chatting_item_right_audio" }) {
			View view = row.findViewById(ResourceIdFinder.getResourceId(activity, "id", audio));
			assertTrue(audio, view.getBackground() instanceof AnimationDrawable);
		}
		assertTrue(popup.findViewById(ResourceIdFinder.getResourceId(activity, "id", "imimg_image"))
				instanceof IMChatImageView);
		// EmoticonPanel.createPage builds emo_1 .. emo_21 from a loop, so they are no literals.
		assertNotNull("im_emotion_pager_classical_item", emoticonPage);
		for (int i = 1; i <= 21; i++) {
			View button = emoticonPage.findViewById(ResourceIdFinder.getResourceId(activity, "id", "emo_" + i));
			assertTrue("emo_" + i, button instanceof ImageButton);
		}
	}

	/** {type, name} of each getResourceId(context, "type", "name") call in the main sources. */
	private static List<String[]> literalLookups() throws Exception {
		List<String[]> lookups = new ArrayList<String[]>();
		// The relative path resolves against the working directory, so the test must run from the
		// module root; try-with-resources closes the walk's directory handles.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path file : files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList())) {
				// The whole file is matched as one string, so \s* lets a call's arguments span
				// line breaks.
				Matcher m = LITERAL_LOOKUP.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
				while (m.find()) {
					lookups.add(new String[] { m.group(1), m.group(2) });
				}
			}
		}
		return lookups;
	}
}
