/*
 * Tests for the start screen, moving between menus and tabs by taps and hardware keys, the
 * back-key setting, and the menu position and options kept over pause and a full restart. Keys are
 * sent through key as a down and up pair on the activity.
 */
package fentabex.pipboyv2;

import static fentabex.pipboyv2.Host.*;
import static org.junit.Assert.*;

import android.os.BatteryManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1, 2 and 15: the start, navigation, and settings kept over pause and restart. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Sends a full press, down then up.
	 */
	static void key(MainActivity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void startsOnStatusScreenWithStatusBarFromBattery() {
		// Sent before launch, so the sticky broadcast is read at start: the level shows as HP out
		// of 100, AC charging as CHG/AC and unplugged as BAT.
		battery(42, BatteryManager.BATTERY_PLUGGED_AC);
		MainActivity a = launch();
		assertEquals("STATS", text(a, R.id.tv_mode));
		assertTrue(framed(a.findViewById(R.id.tv_bot1)));
		assertEquals("User - Level 3", text(a, R.id.tv_main_stats_lvl));
		assertEquals("HP 42/100", text(a, R.id.tv_top1));
		assertEquals("CHG/AC", text(a, R.id.tv_top3));
		battery(42, 0);
		assertEquals("BAT", text(a, R.id.tv_top3));
		// Clearing tv_top2 first shows that the tap on ll_status writes the CLK text rather than
		// leaving an old one.
		a.tv_top2.setText("");
		click(a, R.id.ll_status);
		assertTrue(text(a, R.id.tv_top2).matches("CLK \\d{1,2}/\\d{1,2}"));
	}

	@Test
	public void menusKeepTheirTabsAndKeysMoveThrough() {
		MainActivity a = launch();
		// Each menu keeps its own tab: STATS left on tab 3 is still on tab 3 after ITEMS and DATA,
		// while ITEMS opens on tab 1. Three volume-down presses from tab 3 land on tab 1, and
		// volume-up from tab 1 wraps to tab 5.
		click(a, R.id.tv_bot3);
		assertTrue(framed(a.findViewById(R.id.tv_bot3)));
		assertEquals("Barter", text(a, R.id.tv_item_title));
		click(a, R.id.tv_mode);
		assertEquals("ITEMS", text(a, R.id.tv_mode));
		assertTrue(framed(a.findViewById(R.id.tv_bot1)));
		key(a, KeyEvent.KEYCODE_MENU);
		assertEquals("DATA", text(a, R.id.tv_mode));
		key(a, KeyEvent.KEYCODE_MENU);
		assertEquals("STATS", text(a, R.id.tv_mode));
		assertTrue(framed(a.findViewById(R.id.tv_bot3)));
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(framed(a.findViewById(R.id.tv_bot1)));
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(framed(a.findViewById(R.id.tv_bot5)));
		assertFalse(framed(a.findViewById(R.id.tv_bot1)));
	}

	@Test
	public void backKeyIsPassedOnOrSwallowedPerSetting() {
		MainActivity a = launch();
		// With allowBackKey false the back key is swallowed and the activity keeps running; with
		// it true the activity finishes.
		a.SM.allowBackKey = false;
		key(a, KeyEvent.KEYCODE_BACK);
		assertFalse(a.isFinishing());
		a.SM.allowBackKey = true;
		key(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
	}

	@Test
	public void menuPositionAndOptionsSurvivePauseAndRestart() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		// The EFF panel holds the sound option, which is turned off; then ITEMS tab 3 is opened,
		// and pause and resume keep menu_main 2 and menu_sub 3.
		click(a, R.id.tv_main_eff);
		click(a, R.id.tv_playsounds);
		click(a, R.id.tv_mode);
		click(a, R.id.tv_bot3);
		c.pause().resume();
		assertEquals(2, a.menu_main);
		assertEquals(3, a.menu_sub);
		c.pause().stop().destroy();

		// A new launch after destroy reopens ITEMS tab 3. Two mode taps go ITEMS, DATA, STATS,
		// where the sound option still reads off.
		a = launch();
		assertEquals("ITEMS", text(a, R.id.tv_mode));
		assertTrue(framed(a.findViewById(R.id.tv_bot3)));
		click(a, R.id.tv_mode);
		click(a, R.id.tv_mode);
		assertEquals(a.getString(R.string.playsounds_off), text(a, R.id.tv_playsounds));
	}
}
