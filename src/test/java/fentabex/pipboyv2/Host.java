/*
 * Static helpers that Robolectric tests use to drive MainActivity: start it, feed it battery
 * broadcasts, tap and type into views by id, and read back texts, images and the frame drawable
 * that marks a selection. Every reader and clicker looks up views in the activity passed in, so it
 * only works after launch has built the screen.
 */
package fentabex.pipboyv2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The tests' side of the device: its broadcasts, and what the user sees, hears and taps. */
final class Host {
	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * The broadcast is sticky, so an activity launched afterwards still gets the last level.
	 * Idling the main looper delivers it to receivers that are already registered before the
	 * method returns, so the next assertion sees the new state.
	 */
	static void battery(int level, int plugged) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the shadow player take the app's raw sounds. */
	static void hearSounds() {
		// Maps every data source to a default MediaInfo, which the shadow player needs before it
		// accepts a source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	static void assertSound(MainActivity a, int raw) {
		// Checks only the source the player was last given, so it tells which sound came last, not
		// how many played.
		assertEquals(raw, shadowOf(a.FXPlayer).getSourceResId());
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static LinearLayout list(Activity a) {
		return a.findViewById(R.id.ll_datalist);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int image(Activity a, int id) {
		// Gives the resource id the shown drawable was created from, so tests compare it with
		// R.drawable constants.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static boolean framed(View v) {
		// The null check comes first because shadowOf needs a drawable; a view counts as selected
		// only when its background is the frame drawable.
		return v.getBackground() != null && shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.frame;
	}
}
