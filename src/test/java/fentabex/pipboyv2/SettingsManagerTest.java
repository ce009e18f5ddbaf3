/*
 * Checks that loadSettings and saveSettings handle one group at a time. Loading the apps group
 * fills the containers, drops packages that are not installed and leaves level at 0 until the data
 * group is loaded. Saving the data group writes values_special joined by "|" and leaves menu_main,
 * outside that group, at its stored value.
 */
package fentabex.pipboyv2;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The load and save rules that kept settings rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

	@Test
	public void groupsLoadAndSaveAloneAndUninstalledAppsAreDropped() {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// com.gone is not installed and fentabex.pipboyv2 is the app under test, so only the
		// second survives the load.
		prefs.edit().putString("apps2", "com.gone|fentabex.pipboyv2").putInt("level", 7).putInt("menu_main", 3).commit();
		SettingsManager sm = new SettingsManager(app);
		sm.loadSettings(SettingsManager.SETTINGS_APPS);
		assertEquals(1, sm.apps_container[2].size());
		assertEquals("fentabex.pipboyv2", sm.apps_container[2].get(0).packageName);
		assertEquals(0, sm.level);

		sm.loadSettings(SettingsManager.SETTINGS_DATA);
		assertEquals(7, sm.level);
		// No values_special is stored, so the data group loads a single 0.
		assertArrayEquals(new int[] { 0 }, sm.values_special);
		sm.values_special = new int[] { 5, 7 };
		sm.menu_main = 1;
		sm.saveSettings(SettingsManager.SETTINGS_DATA);
		assertEquals("5|7", prefs.getString("values_special", null));
		assertEquals(3, prefs.getInt("menu_main", 0));
	}
}
