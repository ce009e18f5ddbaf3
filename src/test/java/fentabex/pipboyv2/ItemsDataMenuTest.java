/*
 * Tests for the ITEMS and DATA menus, run against a shadow package manager holding three fake
 * launcher apps that setUp installs. Most tests seed the "settings" preferences with "|"-joined
 * package lists under keys apps0 to apps3, open a menu tab through openTab, then tap rows and the
 * four corner buttons and check the rows, the started activities and the stored lists. Quests and
 * notes are text files under pipboy/ on external storage, created through folder. The radio tests
 * read the broadcast intents the app sends, the music stream volume and the track title fed in by
 * music broadcasts.
 */
package fentabex.pipboyv2;

import static fentabex.pipboyv2.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Jobs 10 to 14: the ITEMS and DATA menus. */
@RunWith(RobolectricTestRunner.class)
public class ItemsDataMenuTest {
	/**
	 * JUnit builds a new instance for each test, so these fields are fresh every time; "settings"
	 * is the preference file the app reads and writes, as the stored-list assertions show.
	 */
	Context app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

	/** Installs an app on the host, with one main activity in the given categories. */
	void install(String pkg, String label, String... categories) {
		// Each call adds one package whose launcher label is the given name, which is what the
		// rows show and sort by.
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(info);
		// The activity's name is the package plus ".Main"; getPackage on a started intent is what
		// tests compare.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		// An ACTION_MAIN filter with the given categories is what puts the app into launcher or
		// music app queries; radio tests add CATEGORY_APP_MUSIC to one app for this.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		for (String category : categories)
			filter.addCategory(category);
		pm.addIntentFilterForActivity(main, filter);
	}

	@Before
	public void setUp() {
		// Installed out of label order, so the all-apps test shows sorting rather than install
		// order.
		install("com.zulu", "Zulu", Intent.CATEGORY_LAUNCHER);
		install("com.alpha", "Alpha", Intent.CATEGORY_LAUNCHER);
		install("com.beta", "Beta", Intent.CATEGORY_LAUNCHER);
	}

	/**
	 * Reads the title of row n in ll_datalist; a row without tv_item_title, such as the
	 * empty-container line, would fail here.
	 */
	static String row(MainActivity a, int row) {
		return ((TextView) list(a).getChildAt(row).findViewById(R.id.tv_item_title)).getText().toString();
	}

	/**
	 * Menus count from 1 and each tv_mode tap moves to the next one from the start menu, so
	 * openTab(2, 1) taps tv_mode once and then tv_bot1. Tab n maps to tv_bot n; index 0 is not
	 * used.
	 */
	MainActivity openTab(int menu, int tab) {
		MainActivity a = launch();
		for (int m = 1; m < menu; m++)
			click(a, R.id.tv_mode);
		click(a, new int[] { 0, R.id.tv_bot1, R.id.tv_bot2, R.id.tv_bot3, R.id.tv_bot4, R.id.tv_bot5 }[tab]);
		return a;
	}

	@Test
	public void containerSelectsLaunchesMovesAndRemovesApps() {
		// The container keeps the stored order, not label order, so row 0 is Beta although Alpha
		// sorts first.
		prefs.edit().putString("apps0", "com.beta|com.alpha|com.zulu").commit();
		MainActivity a = openTab(2, 1);
		assertEquals("Beta", row(a, 0));
		assertEquals(a.getString(R.string.up), text(a, R.id.tv_ib_topleft));
		assertEquals(R.drawable.weapons_assault_rifle, image(a, R.id.iv_dataimage));
		// The first tap on a row only selects it (nothing starts, the image changes); a second tap
		// on the selected row starts that app.
		list(a).getChildAt(1).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNotEquals(R.drawable.weapons_assault_rifle, image(a, R.id.iv_dataimage));
		list(a).getChildAt(1).performClick();
		assertEquals("com.alpha", shadowOf(a).getNextStartedActivity().getPackage());

		// Up moves the selected Alpha to row 0; bottom-left moves it back down, so the stored list
		// again equals the seed. Bottom-right then removes the selected Alpha, leaving two rows.
		click(a, R.id.ll_ib_topleft);
		assertEquals("Alpha", row(a, 0));
		click(a, R.id.ll_ib_botleft);
		assertEquals("com.beta|com.alpha|com.zulu", prefs.getString("apps0", null));
		click(a, R.id.ll_ib_botright);
		assertEquals("com.beta|com.zulu", prefs.getString("apps0", null));
		assertEquals(2, list(a).getChildCount());
	}

	@Test
	public void movesPastTheEndsAndRemoveWithoutSelectionAreRefused() {
		// Tab n of the ITEMS menu uses the list under apps(n-1), so tab 2 reads apps1.
		prefs.edit().putString("apps1", "com.beta|com.alpha").commit();
		MainActivity a = openTab(2, 2);
		// Three refused cases in a row: remove with nothing selected, up on row 0 and down on the
		// last row. None of them changes the stored list or the rows.
		click(a, R.id.ll_ib_botright);
		list(a).getChildAt(0).performClick();
		click(a, R.id.ll_ib_topleft);
		list(a).getChildAt(1).performClick();
		click(a, R.id.ll_ib_botleft);
		assertEquals("com.beta|com.alpha", prefs.getString("apps1", null));
		assertEquals("Alpha", row(a, 1));
	}

	@Test
	public void emptyContainerShowsALine() {
		// Nothing is stored under apps2, so the list holds one plain TextView with a message
		// instead of item rows.
		MainActivity a = openTab(2, 3);
		assertEquals(1, list(a).getChildCount());
		assertTrue(list(a).getChildAt(0) instanceof TextView);
		assertNotEquals("", ((TextView) list(a).getChildAt(0)).getText().toString());
	}

	@Test
	public void allAppsSortedByLabelAndSentToContainers() {
		// Tab 5 lists every launcher app by label. Zulu is checked as the last row, not row 2, so
		// the test does not depend on how many other launcher apps the package manager reports.
		MainActivity a = openTab(2, 5);
		assertEquals("Alpha", row(a, 0));
		assertEquals("Beta", row(a, 1));
		assertEquals("Zulu", row(a, list(a).getChildCount() - 1));
		assertEquals(a.getString(R.string.bot_2_4), text(a, R.id.tv_ib_botright));
		// Row 1 is Beta. Bottom-right, labelled bot_2_4, sends it to the list under apps3, and
		// top-right sends it to apps1.
		list(a).getChildAt(1).performClick();
		click(a, R.id.ll_ib_botright);
		click(a, R.id.ll_ib_topright);
		assertEquals("com.beta", prefs.getString("apps3", null));
		assertEquals("com.beta", prefs.getString("apps1", null));
	}

	@Test
	public void anAppSentTwiceIsKeptOnce() {
		// Built through a controller so the activity can be paused and resumed in the middle of
		// the test.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		click(a, R.id.tv_mode);
		click(a, R.id.tv_bot5);
		// Row 0 of all apps is Alpha; top-left sends it to apps0 three times, once after a pause
		// and resume, and it is stored only once.
		list(a).getChildAt(0).performClick();
		click(a, R.id.ll_ib_topleft);
		click(a, R.id.ll_ib_topleft);
		c.pause().resume();
		click(a, R.id.ll_ib_topleft);
		assertEquals("com.alpha", prefs.getString("apps0", null));
	}

	@Test
	public void mapPanelOpens() {
		// DATA tab 1 puts an ImageView showing map_1 as the first child of rl_content.
		MainActivity a = openTab(3, 1);
		assertEquals(R.drawable.map_1, shadowOf(((android.widget.ImageView) ((ViewGroup) a.findViewById(R.id.rl_content))
				.getChildAt(0)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Creates pipboy/<name> under Robolectric's external storage directory; mkdirs leaves an
	 * existing folder as it is.
	 */
	static File folder(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "pipboy/" + name);
		dir.mkdirs();
		return dir;
	}

	/**
	 * Returns the first row whose title matches, or null, which lets a test show that a deleted
	 * note's row is gone.
	 */
	static View textRow(MainActivity a, String title) {
		LinearLayout rows = a.findViewById(R.id.ll_textlist);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i).findViewById(R.id.tv_item_title)).getText().toString().equals(title))
				return rows.getChildAt(i);
		return null;
	}

	/** Types the name of a new note, whose row is the last. */
	static void typeTitle(MainActivity a, String title) {
		// The row added by "new.." is taken to be the last one in ll_textlist.
		ViewGroup rows = a.findViewById(R.id.ll_textlist);
		((TextView) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.tv_item_title)).setText(title);
	}

	@Test
	public void questsAreListedShownCreatedEditedAndDeleted() throws Exception {
		// The .png beside the quest produces no row: the list holds two children, the one quest
		// and "new..", and the quest's text shows on opening.
		File dir = folder("quests");
		Files.writeString(new File(dir, "Find water.txt").toPath(), "Go north.\n");
		Files.writeString(new File(dir, "map.png").toPath(), "x");
		MainActivity a = openTab(3, 3);
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.ll_textlist)).getChildCount());
		assertEquals("Go north.", text(a, R.id.tv_text_text));

		// "new.." adds a row whose title names the file; save writes "<title>.txt" holding exactly
		// the typed text.
		textRow(a, "new..").performClick();
		typeTitle(a, "Fix radio");
		type(a, R.id.tv_text_text, "Find a tube.");
		click(a, R.id.tv_text_editsave);
		assertEquals("Find a tube.", Files.readString(new File(dir, "Fix radio.txt").toPath()));

		// Opening a quest shows its text; the first edit/save tap enters editing and the second
		// writes the file.
		textRow(a, "Fix radio").performClick();
		assertEquals("Find a tube.", text(a, R.id.tv_text_text));
		click(a, R.id.tv_text_editsave);
		type(a, R.id.tv_text_text, "Found one.");
		click(a, R.id.tv_text_editsave);
		assertEquals("Found one.", Files.readString(new File(dir, "Fix radio.txt").toPath()));

		textRow(a, "Find water").performClick();
		// Deletion takes a long click on the delete view; a plain tap is not used for it.
		a.findViewById(R.id.tv_text_delete).performLongClick();
		assertFalse(new File(dir, "Find water.txt").exists());
		assertNull(textRow(a, "Find water"));
		assertNotNull(textRow(a, "Fix radio"));
	}

	@Test
	public void shortOrTakenNoteNamesAreRefusedAndCancelKeepsTheFile() throws Exception {
		// With no notes the info text shows and a long click on delete is not handled. The note
		// file is written after opening, so tapping tab 3 and back to 4 reloads the list.
		MainActivity a = openTab(3, 4);
		assertEquals(a.getString(R.string.notes_info), text(a, R.id.tv_text_text));
		assertFalse(a.findViewById(R.id.tv_text_delete).performLongClick());
		Files.writeString(new File(folder("notes"), "Shop.txt").toPath(), "Milk");
		click(a, R.id.tv_bot3);
		click(a, R.id.tv_bot4);

		textRow(a, "new..").performClick();
		type(a, R.id.tv_text_text, "Eggs");
		// "a" is refused as too short and "Shop" because Shop.txt exists; each refusal shows
		// exactly one "Invalid Name." toast and writes no file.
		for (String name : new String[] { "a", "Shop" }) {
			int toasts = ShadowToast.shownToastCount();
			typeTitle(a, name);
			click(a, R.id.tv_text_editsave);
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals("Invalid Name.", ((TextView) ShadowToast.getLatestToast().getView()).getText());
		}
		assertFalse(new File(folder("notes"), "a.txt").exists());
		assertEquals("Milk", Files.readString(new File(folder("notes"), "Shop.txt").toPath()));

		// A long click on delete while a new note is open cancels it: the button reads edit again,
		// Milk from Shop.txt shows, and the list is back to Shop and "new..".
		a.findViewById(R.id.tv_text_delete).performLongClick();
		assertEquals(a.getString(R.string.edit), text(a, R.id.tv_text_editsave));
		assertEquals("Milk", text(a, R.id.tv_text_text));
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.ll_textlist)).getChildCount());
	}

	/**
	 * Media button intents carry their KeyEvent in EXTRA_KEY_EVENT.
	 */
	static KeyEvent key(Intent sent) {
		return sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
	}

	@Test
	public void radioSendsMediaKeysSetsVolumeTogglesControlsAndLaunchesMusicApps() {
		// Only apps with CATEGORY_APP_MUSIC are listed here, so Tunes is row 0; as in ITEMS,
		// select then tap again starts it.
		install("com.tunes", "Tunes", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_APP_MUSIC);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Starting at 5 shows one step per tap: up gives 6, two downs give 4.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		MainActivity a = openTab(3, 5);
		assertEquals("Tunes", row(a, 0));
		list(a).getChildAt(0).performClick();
		list(a).getChildAt(0).performClick();
		assertEquals("com.tunes", shadowOf(a).getNextStartedActivity().getPackage());

		// Play sends two ACTION_MEDIA_BUTTON broadcasts, key down then key up, as the last two
		// sent intents.
		click(a, R.id.rl_media_play);
		List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
		Intent down = sent.get(sent.size() - 2), up = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_BUTTON, down.getAction());
		assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, key(down).getKeyCode());
		assertEquals(KeyEvent.ACTION_DOWN, key(down).getAction());
		assertEquals(KeyEvent.ACTION_UP, key(up).getAction());

		click(a, R.id.rl_media_volup);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		click(a, R.id.rl_media_voldn);
		click(a, R.id.rl_media_voldn);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		View controls = a.findViewById(R.id.rl_media_buttoncont);
		// The toggle collapses the control block to height 0 and restores it to 80 dp through
		// dpToPx.
		click(a, R.id.tv_media_togglectrl);
		assertEquals(0, controls.getLayoutParams().height);
		click(a, R.id.tv_media_togglectrl);
		assertEquals(a.dpToPx(80), controls.getLayoutParams().height);

		// With music marked active, the first tap turns visuals off and shows graph_0; the second
		// turns them back on.
		shadowOf(audio).setIsMusicActive(true);
		click(a, R.id.iv_radiograph);
		assertEquals(R.drawable.graph_0, image(a, R.id.iv_radiograph));
		assertFalse(a.SM.visuals);
		click(a, R.id.iv_radiograph);
		assertTrue(a.SM.visuals);
	}

	@Test
	public void musicServiceCommandsPerSettingAndTrackTitleFromBroadcast() {
		// With useOldMusicControl on, next is sent as a musicservicecommand broadcast with command
		// "next" instead of media keys. The title comes from the "track" extra of metachanged and
		// playstatechanged broadcasts, delivered by idling the main looper.
		prefs.edit().putBoolean("useOldMusicControl", true).commit();
		MainActivity a = openTab(3, 5);
		app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "First"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("First", text(a, R.id.tv_media_title));
		click(a, R.id.rl_media_next);
		List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
		Intent next = sent.get(sent.size() - 1);
		assertEquals("com.android.music.musicservicecommand", next.getAction());
		assertEquals("next", next.getStringExtra("command"));

		app.sendBroadcast(new Intent("com.android.music.playstatechanged").putExtra("track", "Second"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Second", text(a, R.id.tv_media_title));
		// A title received while another tab is shown still appears on returning to the radio tab.
		click(a, R.id.tv_bot4);
		app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Third"));
		shadowOf(Looper.getMainLooper()).idle();
		click(a, R.id.tv_bot5);
		assertEquals("Third", text(a, R.id.tv_media_title));
	}
}
