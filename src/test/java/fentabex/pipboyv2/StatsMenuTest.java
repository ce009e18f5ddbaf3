/*
 * Tests for the STATS menu: the status image chosen from the battery broadcast, the stimpak, the
 * RAD, EFF and CND panels, the name and level editor, brightness, the quick toggles, the SPECIAL
 * and SKILLS editors and the config rows. setUp calls hearSounds before every test so assertSound
 * can read which sound played last. battery is sent after launch as well, updating the screen in
 * place.
 */
package fentabex.pipboyv2;

import static fentabex.pipboyv2.Host.*;
import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Jobs 3 to 9: the STATS menu's status screen, its panels, SPECIAL, SKILLS and config. */
@RunWith(RobolectricTestRunner.class)
public class StatsMenuTest {

	/**
	 * Runs before launch so the shadow player accepts every sound the activity plays.
	 */
	@Before
	public void setUp() {
		hearSounds();
	}

	/**
	 * Sends an unplugged battery level to the same activity and reads the status image, so each
	 * broadcast must redraw it.
	 */
	static int imageAtLevel(MainActivity a, int level) {
		battery(level, 0);
		return image(a, R.id.iv_main_status);
	}

	@Test
	public void statusScreenButtonsBatteryImageAndStimpak() {
		// 75 falls in the 71 to 90 band, giving stats_main_80. While charging the stimpak shows
		// and plays its own sound; a long click switches to the _pony image, which is still shown
		// after the EFF panel opens.
		battery(75, BatteryManager.BATTERY_PLUGGED_USB);
		MainActivity a = launch();
		assertEquals(R.drawable.stats_main_80, image(a, R.id.iv_main_status));
		assertEquals(R.drawable.stimpak_large, image(a, R.id.iv_main_stimpak));
		click(a, R.id.iv_main_stimpak);
		assertSound(a, R.raw.stimpak);
		a.findViewById(R.id.iv_main_status).performLongClick();
		assertEquals(R.drawable.stats_main_80_pony, image(a, R.id.iv_main_status));

		// RAD frames its label, blanks the status image and adds the brightness bar; EFF replaces
		// the bar with the quick settings; CND empties rl_main_radcontainer.
		click(a, R.id.tv_main_rad);
		assertTrue(framed(a.findViewById(R.id.tv_main_rad)));
		assertFalse(framed(a.findViewById(R.id.tv_main_cnd)));
		assertEquals(R.drawable.iv_empty, image(a, R.id.iv_main_status));
		assertNotNull(a.findViewById(R.id.sb_brightcontrol));
		click(a, R.id.tv_main_eff);
		assertNull(a.findViewById(R.id.sb_brightcontrol));
		assertNotNull(a.findViewById(R.id.tv_bluetooth));
		assertEquals(R.drawable.stats_main_80_pony, image(a, R.id.iv_main_status));
		click(a, R.id.tv_main_cnd);
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.rl_main_radcontainer)).getChildCount());

		// Unplugged, the stimpak is blanked and a tap plays only the select sound.
		battery(75, 0);
		assertEquals(R.drawable.iv_empty, image(a, R.id.iv_main_stimpak));
		click(a, R.id.iv_main_stimpak);
		assertSound(a, R.raw.ui_pipboy_select);
	}

	@Test
	public void batteryLevelPicksOneOfSixImages() {
		MainActivity a = launch();
		// Levels come in pairs at each band's edges and i / 2 picks the image: i = 4 (31) and i =
		// 5 (50) both expect images[2], stats_main_40.
		int[] levels = { 0, 10, 11, 30, 31, 50, 51, 70, 71, 90, 91, 100 };
		int[] images = { R.drawable.stats_main_0, R.drawable.stats_main_20, R.drawable.stats_main_40,
				R.drawable.stats_main_60, R.drawable.stats_main_80, R.drawable.stats_main_100 };
		for (int i = 0; i < levels.length; i++)
			assertEquals("level " + levels[i], images[i / 2], imageAtLevel(a, levels[i]));
	}

	@Test
	public void nameAndLevelAreEditedAndSaved() {
		MainActivity a = launch();
		// A long click on the level line opens the editor holding the current name; a valid save
		// updates the line and stores the name.
		a.findViewById(R.id.tv_main_stats_lvl).performLongClick();
		assertEquals("User", text(a, R.id.et_mainedit_name));
		type(a, R.id.et_mainedit_name, "Vera");
		type(a, R.id.et_mainedit_level, "50");
		click(a, R.id.tv_mainedit_save);
		assertEquals("Vera - Level 50", text(a, R.id.tv_main_stats_lvl));
		assertEquals("Vera", a.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("name", null));
	}

	@Test
	public void shortNameOrLevelOutside0To50KeepsTheEditor() {
		MainActivity a = launch();
		a.findViewById(R.id.tv_main_stats_lvl).performLongClick();
		// Refused in turn: a two-letter name, level 51, level -1 and a level that is not a number.
		// Each plays the highlight sound, keeps the editor open and leaves the name unchanged.
		String[][] refused = { { "Ab", "5" }, { "Vera", "51" }, { "Vera", "-1" }, { "Vera", "five" } };
		for (String[] input : refused) {
			type(a, R.id.et_mainedit_name, input[0]);
			type(a, R.id.et_mainedit_level, input[1]);
			click(a, R.id.tv_mainedit_save);
			assertSound(a, R.raw.ui_pipboy_highlight);
			assertNotNull(a.findViewById(R.id.tv_mainedit_save));
			assertEquals("User", a.SM.name);
		}
		// "Abc" and 0 are accepted, so a three-letter name and level 0 are the lowest allowed.
		type(a, R.id.et_mainedit_name, "Abc");
		type(a, R.id.et_mainedit_level, "0");
		click(a, R.id.tv_mainedit_save);
		assertEquals("Abc - Level 0", text(a, R.id.tv_main_stats_lvl));
	}

	@Test
	public void brightnessBarInGlobalAndAppMode() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// System brightness 128 in manual mode.
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 128);
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		MainActivity a = launch();
		click(a, R.id.tv_main_rad);
		SeekBar bar = a.findViewById(R.id.sb_brightcontrol);
		assertEquals(a.getString(R.string.global), text(a, R.id.tv_bright_rads));
		assertEquals(a.getString(R.string.bright_manual), text(a, R.id.tv_bright_auto));
		// The bar runs 0 to 254 and sits one below the system value: 128 shows as 127, and
		// progress 200 stores 201.
		assertEquals(254, bar.getMax());
		assertEquals(127, bar.getProgress());
		bar.setProgress(200);
		assertEquals(201, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 0));
		click(a, R.id.tv_bright_auto);
		assertEquals(a.getString(R.string.bright_auto), text(a, R.id.tv_bright_auto));

		// In app mode the bar sets only the window's brightness; the system value stays 201.
		click(a, R.id.tv_bright_rads);
		bar = a.findViewById(R.id.sb_brightcontrol);
		assertEquals(a.getString(R.string.app), text(a, R.id.tv_bright_rads));
		bar.setProgress(4);
		assertEquals(0.5f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(201, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 0));
		click(a, R.id.tv_bright_auto);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
				Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));

		// Back in global mode the window brightness returns to -1 and the bar again shows 200 from
		// the system's 201.
		click(a, R.id.tv_bright_rads);
		assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(200, ((SeekBar) a.findViewById(R.id.sb_brightcontrol)).getProgress());
	}

	@Test
	public void quickSettingsSwitchHostAndOptionsAndExit() {
		// Bluetooth and Wi-Fi each flip on every tap and back on the next. Fullscreen is on at
		// launch and one tap clears the flag.
		MainActivity a = launch();
		click(a, R.id.tv_main_eff);
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		boolean btOn = bt.isEnabled();
		click(a, R.id.tv_bluetooth);
		assertEquals(!btOn, bt.isEnabled());
		click(a, R.id.tv_bluetooth);
		assertEquals(btOn, bt.isEnabled());

		WifiManager wifi = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		click(a, R.id.tv_wifi);
		assertTrue(wifi.isWifiEnabled());
		click(a, R.id.tv_wifi);
		assertFalse(wifi.isWifiEnabled());

		int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		assertEquals(fullscreen, a.getWindow().getAttributes().flags & fullscreen);
		click(a, R.id.tv_fullscreen);
		assertEquals(0, a.getWindow().getAttributes().flags & fullscreen);

		click(a, R.id.tv_playsounds);
		assertEquals(a.getString(R.string.playsounds_off), text(a, R.id.tv_playsounds));
		// Reverse orientation finishes the activity, and by then sounds and fullscreen are both
		// stored as false.
		click(a, R.id.tv_orientation_reverse);
		assertTrue(a.isFinishing());
		assertFalse(a.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("playsounds", true));
		assertFalse(a.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("fullscreen", true));
	}

	@Test
	public void bluetoothToggleWithoutAdapterOnlySounds() {
		// With no Bluetooth adapter the toggle only plays the highlight sound.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity a = launch();
		click(a, R.id.tv_main_eff);
		click(a, R.id.tv_bluetooth);
		assertSound(a, R.raw.ui_pipboy_highlight);
	}

	static String value(MainActivity a, int row) {
		return ((TextView) list(a).getChildAt(row).findViewById(R.id.tv_item_value)).getText().toString();
	}

	/**
	 * Selects the row first, since a long click opens the editor only on the selected row, then
	 * types and saves.
	 */
	static void editRow(MainActivity a, int row, String value) {
		list(a).getChildAt(row).performClick();
		list(a).getChildAt(row).performLongClick();
		type(a, R.id.et_item_value, value);
		click(a, R.id.tv_item_save);
	}

	@Test
	public void specialRowsShowTheirTextAndEditTheirValue() {
		MainActivity a = launch();
		// SPECIAL has seven rows, and row 0 is selected on opening, so its text and image show at
		// once.
		click(a, R.id.tv_bot2);
		assertEquals(7, list(a).getChildCount());
		assertEquals(a.getString(R.string.special_s_full), text(a, R.id.tv_datatext));
		assertEquals(R.drawable.special_strength, image(a, R.id.iv_dataimage));
		list(a).getChildAt(2).performClick();
		assertEquals(a.getString(R.string.special_e_full), text(a, R.id.tv_datatext));
		assertEquals(R.drawable.special_endurance, image(a, R.id.iv_dataimage));
		// Row 4 is not selected, so its long click is not handled.
		assertFalse(list(a).getChildAt(4).performLongClick());
		editRow(a, 2, "10");
		assertEquals("10", value(a, 2));
		assertEquals(a.getString(R.string.special_e_full), text(a, R.id.tv_datatext));
		// Stored as seven "|"-joined values, with the edited 10 in third place.
		assertTrue(a.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("values_special", "").matches("(\\d+\\|){2}10(\\|\\d+){4}"));
	}

	@Test
	public void skillsRowsShowTheirTextAndEditTheirValue() {
		MainActivity a = launch();
		click(a, R.id.tv_bot3);
		// SKILLS has 13 rows; the edit of row 12 lands in values_skills[12].
		assertEquals(13, list(a).getChildCount());
		assertEquals(a.getString(R.string.full_skills_barter), text(a, R.id.tv_datatext));
		assertEquals(R.drawable.skills_barter, image(a, R.id.iv_dataimage));
		list(a).getChildAt(12).performClick();
		assertEquals(a.getString(R.string.full_skills_unarmed), text(a, R.id.tv_datatext));
		assertEquals(R.drawable.skills_unarmed, image(a, R.id.iv_dataimage));
		editRow(a, 12, "100");
		assertEquals("100", value(a, 12));
		assertEquals(100, a.SM.values_skills[12]);
	}

	@Test
	public void specialOutside1To10AndSkillsOutside10To100KeepTheEditor() {
		MainActivity a = launch();
		// SPECIAL refuses 0, 11, empty and 123456; SKILLS refuses 9 and 101. Each refusal plays
		// the highlight sound and keeps the editor; 1 and 10, the lowest allowed values, are then
		// saved.
		String[][] refused = { { "0", "11", "", "123456" }, { "9", "101" } };
		String[] kept = { "1", "10" };
		for (int tab = 0; tab < 2; tab++) {
			click(a, tab == 0 ? R.id.tv_bot2 : R.id.tv_bot3);
			list(a).getChildAt(0).performLongClick();
			for (String input : refused[tab]) {
				type(a, R.id.et_item_value, input);
				click(a, R.id.tv_item_save);
				assertSound(a, R.raw.ui_pipboy_highlight);
				assertNotNull(a.findViewById(R.id.et_item_value));
			}
			type(a, R.id.et_item_value, kept[tab]);
			click(a, R.id.tv_item_save);
			assertEquals(kept[tab], value(a, 0));
		}
	}

	@Test
	public void configRowsShowAndToggleTheirSetting() {
		MainActivity a = launch();
		// Config has three rows; before a row is chosen the button reads settings. Each row shows
		// its info text, and the button toggles its option: back key on to off, orientation
		// default to reverse landscape, music control master to active.
		click(a, R.id.tv_bot5);
		LinearLayout rows = list(a);
		assertEquals(3, rows.getChildCount());
		assertEquals(a.getString(R.string.settings), text(a, R.id.tv_settings_button));
		rows.getChildAt(0).performClick();
		assertEquals(a.getString(R.string.allow_backkey), text(a, R.id.tv_settings_text));
		assertEquals(a.getString(R.string.on), text(a, R.id.tv_settings_button));
		click(a, R.id.tv_settings_button);
		assertEquals(a.getString(R.string.off), text(a, R.id.tv_settings_button));
		assertFalse(a.SM.allowBackKey);

		rows.getChildAt(1).performClick();
		assertEquals(a.getString(R.string.rotation_info), text(a, R.id.tv_settings_text));
		assertEquals(a.getString(R.string.orientation_default), text(a, R.id.tv_settings_button));
		click(a, R.id.tv_settings_button);
		assertEquals(a.getString(R.string.orientation_reverse), text(a, R.id.tv_settings_button));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, a.getRequestedOrientation());

		rows.getChildAt(2).performClick();
		assertEquals(a.getString(R.string.musiccontrol_info), text(a, R.id.tv_settings_text));
		assertEquals(a.getString(R.string.master), text(a, R.id.tv_settings_button));
		click(a, R.id.tv_settings_button);
		assertEquals(a.getString(R.string.active), text(a, R.id.tv_settings_button));
		assertTrue(a.SM.useOldMusicControl);
	}
}
