package fentabex.pipboyv2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The tests' side of the device: its broadcasts, and what the user sees, hears and taps. */
final class Host {
	static void battery(int level, int plugged) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the shadow player take the app's raw sounds, each told apart by its place in the package. */
	static void hearSounds() {
		DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	static void assertSound(MainActivity a, int raw) {
		assertEquals(DataSource.toDataSource(String.valueOf(
				a.getResources().openRawResourceFd(raw).getStartOffset())), shadowOf(a.FXPlayer).getDataSource());
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static boolean framed(View v) {
		return v.getBackground() != null && shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.frame;
	}
}
