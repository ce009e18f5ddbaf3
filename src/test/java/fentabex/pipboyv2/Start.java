package fentabex.pipboyv2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts MainActivity under Robolectric, which stands in for the device, and prints the texts its
 * screen shows; "> " marks a framed (selected) view. The host's only part is the battery broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		print(Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView());
	}

	static void print(View v) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println((v.getBackground() != null && shadowOf(v.getBackground())
					.getCreatedFromResId() == R.drawable.frame ? "> " : "  ") + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
