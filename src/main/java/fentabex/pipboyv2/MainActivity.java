/*
 * Runs one landscape activity whose content area, rl_content, is rebuilt from a grid of three main
 * tabs by five sub tabs. The mode label cycles the main tab and the five bottom labels pick a sub
 * tab; each change runs updateMainMenu or updateSubMenu, which ends in updateUI, which clears the
 * content and inflates the screen for the current pair. Those screens are editable stat lists,
 * launcher app lists with four user containers, a media remote with an animated graph, a stats
 * screen with brightness and quick toggles, and text notes kept as files on external storage. The
 * listeners on every screen share the fields menu_main, menu_sub, last_list_index and
 * txt_editmode, so each screen builder resets the selection and edit state it relies on. Battery
 * and music broadcasts and a clock timer aligned to the minute feed the status bar. Values held in
 * SM are handed to SM.saveSettings after edits, on pause, on destroy and on exit.
 */
package fentabex.pipboyv2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The whole UI lives in this one activity; views are looked up by id on the activity each time
 * they are needed, so a lookup only succeeds for the screen currently inflated into rl_content.
 */
public class MainActivity extends Activity {

	/**
	 * Host for the current tab's screen; updateUI empties it before every rebuild, so any view
	 * found inside it belongs to the screen shown now.
	 */
	RelativeLayout rl_content;
	LinearLayout ll_status;

	/**
	 * tv_top1 shows the battery level, tv_top2 the clock and tv_top3 the charge source; tv_bot1 to
	 * tv_bot5 are the five sub tab labels, whose text depends on the main tab.
	 */
	TextView tv_mode, tv_top1, tv_top2, tv_top3, tv_bot1, tv_bot2, tv_bot3,
			tv_bot4, tv_bot5;

	Typeface tf_monofonto;
	int col_fore;
	/**
	 * menu_main ranges over 1 to 3 and menu_sub over 1 to 5; last_list_index is the selected row
	 * of the list on screen, with -1 meaning no row is selected.
	 */
	int menu_main, menu_sub, last_list_index;
	/**
	 * Remembers the last sub tab of each main tab, indexed by menu_main - 1, so cycling the main
	 * tab returns to where the user left each one; every entry starts at 1.
	 */
	int[] sub_cache;
	/**
	 * txt_editmode blocks row selection while a stat row or a note is being edited; newfile
	 * records whether the open note editor is for a new file, which makes saveNoteToFile refuse to
	 * overwrite an existing one.
	 */
	boolean UseVolumeRocker, txt_editmode, newfile;
	/**
	 * Selects which of the three stats buttons is framed (0, 1 or 2) and therefore what
	 * updateMainStatus draws below them.
	 */
	int status_main;
	/**
	 * last_bat_status holds the most recent battery level from mBatInfoReceiver; updateMainStatus
	 * maps it to one of six status images.
	 */
	int last_bat_status, last_signal_strength, visual_idx;
	/**
	 * Only one effect player exists at a time; playSound stops and releases the previous one
	 * before creating the next.
	 */
	MediaPlayer FXPlayer;
	SettingsManager SM;

	private PackageManager _PM;
	/**
	 * appslist holds every launcher app and musicApps every app in the music category, both sorted
	 * by display label by updateAppsList.
	 */
	private List<ApplicationInfo> appslist, musicApps;

	/**
	 * Filled with the four music actions in onCreate before _start registers musicReceiver with
	 * it, so that order matters.
	 */
	IntentFilter music_if;
	/**
	 * myHandler drives the once-a-minute clock tick and visualHandler the radio graph animation;
	 * onDestroy removes both pending runnables.
	 */
	private Handler myHandler = new Handler(), visualHandler = new Handler();
	/**
	 * True only while the battery receiver last saw an AC or USB plug; it gates the stimpak image
	 * and sound.
	 */
	boolean charging;

	/**
	 * MusicServiceCommand is the broadcast action used by MediaControl in its older mode;
	 * last_music_title keeps the latest track name so the radio screen can show it when it is
	 * built.
	 */
	String MusicServiceCommand, last_music_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, so the window setup is done
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		tf_monofonto = Typeface.createFromAsset(getAssets(),
				"fonts/monofonto.ttf");
		// Foreground colour used for the text of edit fields and custom toasts, which are created
		// in code rather than inflated.
		col_fore = getResources().getColor(R.color.pipgreen);
		// This is a starting request; orientationManager can replace it once the settings have
		// been loaded.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		setContentView(R.layout.activity_main);
		rl_content = (RelativeLayout) findViewById(R.id.rl_content);
		ll_status = (LinearLayout) findViewById(R.id.ll_status);
		tv_mode = (TextView) findViewById(R.id.tv_mode);
		tv_top1 = (TextView) findViewById(R.id.tv_top1);
		tv_top2 = (TextView) findViewById(R.id.tv_top2);
		tv_top3 = (TextView) findViewById(R.id.tv_top3);
		tv_bot1 = (TextView) findViewById(R.id.tv_bot1);
		tv_bot2 = (TextView) findViewById(R.id.tv_bot2);
		tv_bot3 = (TextView) findViewById(R.id.tv_bot3);
		tv_bot4 = (TextView) findViewById(R.id.tv_bot4);
		tv_bot5 = (TextView) findViewById(R.id.tv_bot5);
		// greenText only applies the bundled monospace font; the colour comes from the layouts.
		greenText(tv_mode);
		greenText(tv_top1);
		greenText(tv_top2);
		greenText(tv_top3);
		greenText(tv_bot1);
		greenText(tv_bot2);
		greenText(tv_bot3);
		greenText(tv_bot4);
		greenText(tv_bot5);
		// Tapping the mode label cycles the main tab, while each bottom label jumps straight to
		// its sub tab.
		tv_mode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMainMenu();
			}
		});
		tv_bot1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSubMenu(1);
			}
		});
		tv_bot2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSubMenu(2);
			}
		});
		tv_bot3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSubMenu(3);
			}
		});
		tv_bot4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSubMenu(4);
			}
		});
		tv_bot5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSubMenu(5);
			}
		});
		// Tapping the status bar refreshes the clock immediately instead of waiting for the next
		// minute tick.
		ll_status.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStatus();
			}
		});
		// Settings must be loaded before orientationManager, fullscreenManager and the tab fields
		// below read values from SM.
		SM = new SettingsManager(this);
		SM.loadSettings(SettingsManager.SETTINGS_ALL);
		orientationManager(false);
		fullscreenManager(SM.fullscreen);
		menu_main = SM.menu_main;
		menu_sub = SM.menu_sub;
		last_list_index = 0;
		// Every main tab starts on its first sub tab until the user moves away from it.
		sub_cache = new int[] { 1, 1, 1 };
		UseVolumeRocker = true;
		txt_editmode = false;
		newfile = false;
		status_main = SM.status_main;
		last_bat_status = 0;
		last_signal_strength = 0;
		visual_idx = 0;
		MusicServiceCommand = "com.android.music.musicservicecommand";
		last_music_title = "";
		// The app lists must exist before updateMainMenu, because a restored main tab 2 or 3
		// builds its screen from appslist or musicApps inside updateUI.
		updateAppsList();
		updateMainMenu();
		// updateStatus shows the clock at once; updateMainStatus draws the stats art, using a
		// battery level of 0 until the first battery broadcast arrives.
		updateStatus();
		updateMainStatus();
		// The filter is built before _start so that musicReceiver can be registered with it.
		music_if = new IntentFilter();
		music_if.addAction("com.android.music.metachanged");
		music_if.addAction("com.android.music.playstatechanged");
		music_if.addAction("com.android.music.playbackcomplete");
		music_if.addAction("com.android.music.queuechanged");
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so once registered the battery receiver
		// soon gets the current level and fills the status bar.
		_start();
		// Aligns the first tick with the start of the next minute; for example, if the current
		// time is 45000 ms into a minute, the first run comes after 15000 ms and myRunnable then
		// repeats every 60000 ms.
		myHandler.postDelayed(myRunnable, 60000 - System.currentTimeMillis()
				% 60000);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// handled starts true, so keys dealt with here are consumed and never reach the default
		// handling; only the branches that call super pass a key on.
		boolean handled = true;
		final int action = event.getAction();
		final int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Acting only on ACTION_UP changes the tab once per press, while the matching down
			// event is still consumed. Volume down steps the sub tab forward and volume up steps
			// it back.
			if (action == KeyEvent.ACTION_UP) {
				if (UseVolumeRocker)
					toggleSubMenu(1);
				else
					handled = super.dispatchKeyEvent(event);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_UP) {
				if (UseVolumeRocker)
					toggleSubMenu(-1);
				else
					handled = super.dispatchKeyEvent(event);
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			// The menu key cycles the main tab exactly like tapping the mode label.
			if (action == KeyEvent.ACTION_UP)
				toggleMainMenu();
			break;
		case KeyEvent.KEYCODE_BACK:
			// With allowBackKey off the back key never reaches the activity, so it cannot close
			// it; releasing the key only plays a sound.
			if(SM.allowBackKey)
				handled = super.dispatchKeyEvent(event);
			else
				if (action == KeyEvent.ACTION_UP) 
					playSound(R.raw.ui_pipboy_highlight);
			break;
		default:
			handled = super.dispatchKeyEvent(event);
			break;
		}
		return handled;
	}

	/**
	 * Every TextView and EditText built or inflated by this class goes through here so the whole
	 * UI uses the same font.
	 */
	public void greenText(TextView _tv) {
		_tv.setTypeface(tf_monofonto);
	}

	public void setSubMenu(int _target) {
		// Tapping the tab that is already selected does nothing, so it neither rebuilds the screen
		// nor plays a sound.
		if (_target != menu_sub) {
			menu_sub = _target;
			playSound(R.raw.ui_pipboy_tab);
			updateSubMenu();
		}
	}

	public void toggleSubMenu(int _modifier) {
		// Wraps around in both directions: from 5 with +1 it goes to 6 and then 1, and from 1 with
		// -1 it goes to 0 and then 5. Unlike setSubMenu it always rebuilds, even when the value
		// ends up unchanged.
		menu_sub += _modifier;
		if (menu_sub > 5)
			menu_sub = 1;
		if (menu_sub < 1)
			menu_sub = 5;
		playSound(R.raw.ui_pipboy_tab);
		updateSubMenu();
	}

	public void toggleMainMenu() {
		// menu_main must be 1 to 3 here because it indexes sub_cache. Example: on main tab 1 with
		// sub tab 4, the 4 is stored in sub_cache[0], main tab 2 becomes current and menu_sub
		// takes sub_cache[1].
		sub_cache[menu_main - 1] = menu_sub;
		menu_main++;
		if (menu_main > 3)
			menu_main = 1;
		menu_sub = sub_cache[menu_main - 1];
		playSound(R.raw.ui_pipboy_mode);
		updateMainMenu();
	}

	/**
	 * Relabels the mode and the five tabs for the current main tab and then calls updateSubMenu,
	 * so one call rebuilds the whole screen.
	 */
	public void updateMainMenu() {
		switch (menu_main) {
		case 1:
			tv_mode.setText(R.string.top_1);
			tv_bot1.setText(R.string.bot_1_1);
			tv_bot2.setText(R.string.bot_1_2);
			tv_bot3.setText(R.string.bot_1_3);
			tv_bot4.setText(R.string.bot_1_4);
			tv_bot5.setText(R.string.bot_1_5);
			break;
		case 2:
			tv_mode.setText(R.string.top_2);
			tv_bot1.setText(R.string.bot_2_1);
			tv_bot2.setText(R.string.bot_2_2);
			tv_bot3.setText(R.string.bot_2_3);
			tv_bot4.setText(R.string.bot_2_4);
			tv_bot5.setText(R.string.bot_2_5);
			break;
		case 3:
			tv_mode.setText(R.string.top_3);
			tv_bot1.setText(R.string.bot_3_1);
			tv_bot2.setText(R.string.bot_3_2);
			tv_bot3.setText(R.string.bot_3_3);
			tv_bot4.setText(R.string.bot_3_4);
			tv_bot5.setText(R.string.bot_3_5);
			break;
		default:
			break;
		}
		updateSubMenu();
	}

	public void updateSubMenu() {
		// Every tab loses its frame first so that only the current sub tab carries one after the
		// switch.
		tv_bot1.setBackgroundColor(Color.alpha(0));
		tv_bot2.setBackgroundColor(Color.alpha(0));
		tv_bot3.setBackgroundColor(Color.alpha(0));
		tv_bot4.setBackgroundColor(Color.alpha(0));
		tv_bot5.setBackgroundColor(Color.alpha(0));
		switch (menu_sub) {
		case 1:
			tv_bot1.setBackgroundResource(R.drawable.frame);
			break;
		case 2:
			tv_bot2.setBackgroundResource(R.drawable.frame);
			break;
		case 3:
			tv_bot3.setBackgroundResource(R.drawable.frame);
			break;
		case 4:
			tv_bot4.setBackgroundResource(R.drawable.frame);
			break;
		case 5:
			tv_bot5.setBackgroundResource(R.drawable.frame);
			break;
		default:
			break;
		}
		// The frame is drawn before the content is rebuilt; updateUI does not touch the tab
		// labels.
		updateUI();
	}

	public void updateUI() {
		// The previous screen is always discarded; pairs without a case, such as main tab 3 with
		// sub tab 2, leave the content area empty.
		rl_content.removeAllViews();
		switch (menu_main) {
		case 1:
			switch (menu_sub) {
			case 1:
				insertMainScreen();
				break;
			case 2:
				insertList(); // SPECIAL
				break;
			case 3:
				insertList(); // SKILLS
				break;
			case 4:
				// insertList fills rows only for sub tabs 2 and 3, so this pair shows the list
				// layout with no rows.
				insertList();
				break;
			case 5:
				insertSettingsScreen(); // CONFIG
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (menu_sub) {
			case 1:
				// Sub tabs 1 to 4 list the user's containers 0 to 3 with move and remove buttons,
				// and sub tab 5 lists every launcher app with buttons that send the selected app
				// to a container. The header image is set after the call because iv_dataimage only
				// exists once the list layout has been inflated.
				insertAppsList(SM.apps_container[0], false);
				((ImageView) findViewById(R.id.iv_dataimage))
						.setImageResource(R.drawable.weapons_assault_rifle);
				break;
			case 2:
				insertAppsList(SM.apps_container[1], false);
				((ImageView) findViewById(R.id.iv_dataimage))
						.setImageResource(R.drawable.apparel_fedora);
				break;
			case 3:
				insertAppsList(SM.apps_container[2], false);
				((ImageView) findViewById(R.id.iv_dataimage))
						.setImageResource(R.drawable.items_stimpack);
				break;
			case 4:
				insertAppsList(SM.apps_container[3], false);
				((ImageView) findViewById(R.id.iv_dataimage))
						.setImageResource(R.drawable.items_nuka_cola_cap);
				break;
			case 5:
				insertAppsList(appslist, true);
				((ImageView) findViewById(R.id.iv_dataimage))
						.setImageResource(R.drawable.items_44_magnum_round);
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (menu_sub) {
			case 1:
				insertMap(); // MAP
				break;
			case 3:
				insertTextData(); // QUESTS
				break;
			case 4:
				insertTextData(); // NOTES
				break;
			case 5:
				insertRadio(); // RADIO
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the SPECIAL or SKILLS list; each row shows a title and a stored value, tapping
	 * selects it and long-pressing the selected row turns it into an inline editor.
	 */
	public void insertList() {
		LayoutInflater lf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The flag is false because updateUI has already cleared rl_content.
		inflateViewIntoRL(rl_content, R.layout.view_statslist, false);
		TextView tv_datatext = (TextView) findViewById(R.id.tv_datatext);
		greenText(tv_datatext);
		LinearLayout ll_list = (LinearLayout) findViewById(R.id.ll_datalist);
		Random _rand = new Random();
		txt_editmode = false;
		// When the stored values don't match the number of titles, fresh random values are made:
		// SPECIAL entries get nextInt(9) + 1, a value from 1 to 9, and skills get nextInt(20) +
		// 10, a value from 10 to 29. With seven titles and no stored values, for example, seven
		// random values from 1 to 9 are created.
		if (SM.values_special.length != getResources().getStringArray(
				R.array.special_titles).length) {
			int[] tmp = new int[getResources().getStringArray(
					R.array.special_titles).length];
			for (int i = 0; i < tmp.length; i++)
				tmp[i] = _rand.nextInt(9) + 1;
			SM.values_special = tmp;
		}
		if (SM.values_skills.length != getResources().getStringArray(
				R.array.skills_titles).length) {
			int[] tmp = new int[getResources().getStringArray(
					R.array.skills_titles).length];
			for (int i = 0; i < tmp.length; i++)
				tmp[i] = _rand.nextInt(20) + 10;
			SM.values_skills = tmp;
		}
		// Row 0 starts selected, matching the frame and the default text and image set after the
		// loop.
		last_list_index = 0;
		if (menu_main == 1 && menu_sub == 2) { // SPECIAL
			// The loop runs over special_texts but also indexes special_titles and values_special,
			// which was sized to special_titles above, so these arrays need the same length.
			for (int i = 0; i < getResources().getStringArray(
					R.array.special_texts).length; i++) {
				final View _item = lf.inflate(R.layout.list_item, null);
				greenText((TextView) _item.findViewById(R.id.tv_item_title));
				greenText((TextView) _item.findViewById(R.id.tv_item_value));
				((TextView) _item.findViewById(R.id.tv_item_title))
						.setText(getResources().getStringArray(
								R.array.special_titles)[i]);
				((TextView) _item.findViewById(R.id.tv_item_value))
						.setText(String.valueOf(SM.values_special[i]));
				// Ignored while a row is being edited. Otherwise it unframes the old row, plays a
				// sound only if the selection changed, frames this row and shows the text and
				// image stored at the same index in special_texts and special_draw.
				_item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!txt_editmode) {
							LinearLayout _ll_list = (LinearLayout) findViewById(R.id.ll_datalist);
							if (last_list_index != -1) {
								_ll_list.getChildAt(last_list_index)
										.setBackgroundColor(Color.alpha(255));
							}
							if (last_list_index != _ll_list.indexOfChild(v)) {
								playSound(R.raw.ui_pipboy_select);
							}
							last_list_index = _ll_list.indexOfChild(v);
							v.setBackgroundResource(R.drawable.frame_list);
							((ScrollView) findViewById(R.id.sv_datatext))
									.scrollTo(0, 0);
							((TextView) findViewById(R.id.tv_datatext))
									.setText(getResources().getStringArray(
											R.array.special_texts)[last_list_index]);
							// The TypedArray is recycled right after the single lookup, as the
							// resources API expects.
							TypedArray _imgs = getResources()
									.obtainTypedArray(R.array.special_draw);
							((ImageView) findViewById(R.id.iv_dataimage))
									.setImageResource(_imgs.getResourceId(
											last_list_index, -1));
							_imgs.recycle();
						}
					}
				});
				// Only the row that is already selected can be edited; on any other row the
				// handler returns false, so the long press is not consumed.
				_item.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						LinearLayout _ll_list = (LinearLayout) findViewById(R.id.ll_datalist);
						if (last_list_index != _ll_list.indexOfChild(v))
							return false;
						else {
							// Setting txt_editmode stops the click handlers of other rows from
							// moving the selection while the editor is open.
							txt_editmode = true;
							// The selected row is replaced in place by an edit row at the same
							// index. The edit row has no long-click listener, so only one can
							// exist and activity-wide lookups by id find its views.
							_ll_list.removeView(v);
							_ll_list.addView(getLayoutInflater().inflate(
									R.layout.list_item_edit, null),
									last_list_index);
							greenText((TextView) findViewById(R.id.tv_item_title_edit));
							greenText((TextView) findViewById(R.id.tv_item_save));
							greenText((TextView) findViewById(R.id.et_item_value));
							((TextView) findViewById(R.id.tv_item_title_edit))
									.setText(getResources().getStringArray(
											R.array.special_titles)[last_list_index]);
							((EditText) findViewById(R.id.et_item_value))
									.setText(String
											.valueOf(SM.values_special[last_list_index]));
							findViewById(R.id.tv_item_save)
									.setOnClickListener(
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													// The input must have 1 to 5 characters and parse to
													// 1 through 10; for example, "7" is stored, while
													// "12" passes the length check but fails the range
													// check and only plays the error sound.
													if (((EditText) findViewById(R.id.et_item_value))
															.getText().length() != 0
															&& ((EditText) findViewById(R.id.et_item_value))
																	.getText().length() <= 5) {
														int tmp = Integer
																.valueOf(((EditText) findViewById(R.id.et_item_value))
																		.getText()
																		.toString());
														if (tmp >= 1
																&& tmp <= 10) {
															SM.values_special[last_list_index] = tmp;
															SM.saveSettings(SettingsManager.SETTINGS_DATA);
															// tmp is reused to hold the row index, because
															// updateUI rebuilds the list, resets last_list_index
															// to 0 and clears txt_editmode. Clicking the same
															// row afterwards selects the edited entry again and
															// shows its text.
															tmp = last_list_index;
															updateUI();
															((LinearLayout) findViewById(R.id.ll_datalist))
																	.getChildAt(
																			tmp)
																	.performClick();
														} else
															playSound(R.raw.ui_pipboy_highlight);
													} else
														playSound(R.raw.ui_pipboy_highlight);
												}
											});
							return true;
						}
					}
				});
				ll_list.addView(_item);
			}
			((ImageView) findViewById(R.id.iv_dataimage))
					.setImageResource(R.drawable.special_strength);
			((TextView) findViewById(R.id.tv_datatext))
					.setText(R.string.special_s_full);
			// Frames the first row so that the screen matches last_list_index being 0.
			ll_list.getChildAt(0).setBackgroundResource(R.drawable.frame_list);
		}
		// The SKILLS branch mirrors SPECIAL, using the skills arrays and accepting saved values
		// from 10 to 100.
		if (menu_main == 1 && menu_sub == 3) { // SKILLS
			for (int i = 0; i < getResources().getStringArray(
					R.array.skills_texts).length; i++) {
				final View _item = lf.inflate(R.layout.list_item, null);
				greenText((TextView) _item.findViewById(R.id.tv_item_title));
				greenText((TextView) _item.findViewById(R.id.tv_item_value));
				((TextView) _item.findViewById(R.id.tv_item_title))
						.setText(getResources().getStringArray(
								R.array.skills_titles)[i]);
				((TextView) _item.findViewById(R.id.tv_item_value))
						.setText(String.valueOf(SM.values_skills[i]));
				_item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!txt_editmode) {
							LinearLayout _ll_list = (LinearLayout) findViewById(R.id.ll_datalist);
							_ll_list.getChildAt(last_list_index)
									.setBackgroundColor(Color.alpha(255));
							if (last_list_index != _ll_list.indexOfChild(v))
								playSound(R.raw.ui_pipboy_select);
							if (last_list_index != -1)
								last_list_index = _ll_list.indexOfChild(v);
							v.setBackgroundResource(R.drawable.frame_list);
							((ScrollView) findViewById(R.id.sv_datatext))
									.scrollTo(0, 0);
							((TextView) findViewById(R.id.tv_datatext))
									.setText(getResources().getStringArray(
											R.array.skills_texts)[last_list_index]);
							TypedArray _imgs = getResources()
									.obtainTypedArray(R.array.skills_draw);
							((ImageView) findViewById(R.id.iv_dataimage))
									.setImageResource(_imgs.getResourceId(
											last_list_index, -1));
							_imgs.recycle();
						}
					}
				});
				_item.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						LinearLayout _ll_list = (LinearLayout) findViewById(R.id.ll_datalist);
						if (last_list_index != _ll_list.indexOfChild(v))
							return false;
						else {
							txt_editmode = true;
							_ll_list.removeView(v);
							_ll_list.addView(getLayoutInflater().inflate(
									R.layout.list_item_edit, null),
									last_list_index);
							greenText((TextView) findViewById(R.id.tv_item_title_edit));
							greenText((TextView) findViewById(R.id.tv_item_save));
							greenText((TextView) findViewById(R.id.et_item_value));
							((TextView) findViewById(R.id.tv_item_title_edit))
									.setText(getResources().getStringArray(
											R.array.skills_titles)[last_list_index]);
							((EditText) findViewById(R.id.et_item_value))
									.setText(String
											.valueOf(SM.values_skills[last_list_index]));
							findViewById(R.id.tv_item_save)
									.setOnClickListener(
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													if (((EditText) findViewById(R.id.et_item_value))
															.getText().length() != 0
															&& ((EditText) findViewById(R.id.et_item_value))
																	.getText().length() <= 5) {
														int tmp = Integer
																.valueOf(((EditText) findViewById(R.id.et_item_value))
																		.getText()
																		.toString());
														// Accepts typed values from 10 to 100, although
														// newly generated values only reach 29; for example,
														// "100" is stored and "9" plays the error sound.
														if (tmp >= 10
																&& tmp <= 100) {
															SM.values_skills[last_list_index] = tmp;
															SM.saveSettings(SettingsManager.SETTINGS_DATA);
															tmp = last_list_index;
															updateUI();
															((LinearLayout) findViewById(R.id.ll_datalist))
																	.getChildAt(
																			tmp)
																	.performClick();
														} else
															playSound(R.raw.ui_pipboy_highlight);
													} else
														playSound(R.raw.ui_pipboy_highlight);
												}
											});
							return true;
						}
					}
				});
				ll_list.addView(_item);
			}
			((ImageView) findViewById(R.id.iv_dataimage))
					.setImageResource(R.drawable.skills_barter);
			((TextView) findViewById(R.id.tv_datatext))
					.setText(R.string.full_skills_barter);
			ll_list.getChildAt(0).setBackgroundResource(R.drawable.frame_list);
		}
	}

	public void insertMap() {
		inflateViewIntoRL(rl_content, R.layout.view_map, false);
	}

	/**
	 * With _showAll true the four corner buttons copy the selected app from appslist into
	 * containers 0 to 3. With it false they act on container menu_sub - 1: up, info (no listener),
	 * down and remove.
	 */
	public void insertAppsList(final List<ApplicationInfo> _appList,
			final boolean _showAll) {
		LayoutInflater lf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflateViewIntoRL(rl_content, R.layout.view_applist, false);
		greenText((TextView) findViewById(R.id.tv_ib_topleft));
		greenText((TextView) findViewById(R.id.tv_ib_topright));
		greenText((TextView) findViewById(R.id.tv_ib_botleft));
		greenText((TextView) findViewById(R.id.tv_ib_botright));

		if (_showAll) {
			findViewById(R.id.ll_ib_topleft).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// last_list_index is -1 until a row is tapped, so addApp fails on its
							// index lookup, returns false and no sound plays.
							if (addApp(0, last_list_index))
								playSound(R.raw.ui_pipboy_select);
						}
					});
			findViewById(R.id.ll_ib_topright).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (addApp(1, last_list_index))
								playSound(R.raw.ui_pipboy_select);
						}
					});
			findViewById(R.id.ll_ib_botleft).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (addApp(2, last_list_index))
								playSound(R.raw.ui_pipboy_select);
						}
					});
			findViewById(R.id.ll_ib_botright).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (addApp(3, last_list_index))
								playSound(R.raw.ui_pipboy_select);
						}
					});
		} else {
			((TextView) findViewById(R.id.tv_ib_topleft)).setText(R.string.up);
			((TextView) findViewById(R.id.tv_ib_topright))
					.setText(R.string.info);
			((TextView) findViewById(R.id.tv_ib_botleft))
					.setText(R.string.down);
			((TextView) findViewById(R.id.tv_ib_botright))
					.setText(R.string.remove);
			findViewById(R.id.ll_ib_botright).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// After a removal the list is rebuilt, which clears the selection.
							if (removeApp(menu_sub - 1, last_list_index)) {
								playSound(R.raw.ui_pipboy_select);
								updateUI();
							}
						}
					});
			findViewById(R.id.ll_ib_topleft).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// After the swap the list is rebuilt and the row at the new index is
							// clicked. Because the rebuild sets last_list_index to -1, that click
							// selects the moved app instead of launching it. Example: with index 2
							// selected, up swaps items 1 and 2 and then clicks row 1.
							if (moveApp(menu_sub - 1, last_list_index, -1)) {
								int tmp = last_list_index - 1;
								updateUI();
								((LinearLayout) findViewById(R.id.ll_datalist))
										.getChildAt(tmp).performClick();
							}
						}
					});
			findViewById(R.id.ll_ib_botleft).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (moveApp(menu_sub - 1, last_list_index, 1)) {
								int tmp = last_list_index + 1;
								updateUI();
								((LinearLayout) findViewById(R.id.ll_datalist))
										.getChildAt(tmp).performClick();
							}
						}
					});
		}
		LinearLayout ll_list = (LinearLayout) findViewById(R.id.ll_datalist);
		// -1 means no row is selected, so the first tap on any row selects it rather than
		// launching it.
		last_list_index = -1;
		// An empty container shows one plain text row in place of app rows.
		if (_appList.size() == 0) {
			final TextView tv_temp = new TextView(this);
			greenText(tv_temp);
			tv_temp.setText("Nothing to show. Send some apps here first.");
			tv_temp.setTextSize(18);
			ll_list.addView(tv_temp);
		} else {
			for (int i = 0; i < _appList.size(); i++) {
				final View _item = lf.inflate(R.layout.list_item_novalue, null);
				greenText((TextView) _item.findViewById(R.id.tv_item_title));
				((TextView) _item.findViewById(R.id.tv_item_title))
						.setText(_appList.get(i).loadLabel(_PM));
				// The first tap selects the row, frames it and shows its icon; a second tap on the
				// same row launches the app through its launch intent, and packages without one
				// are ignored.
				_item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout _ll_list = (LinearLayout) findViewById(R.id.ll_datalist);
						playSound(R.raw.ui_pipboy_select);
						if (last_list_index == _ll_list.indexOfChild(v)) {
							Intent intent = getPackageManager()
									.getLaunchIntentForPackage(
											_appList.get(last_list_index).packageName);
							if (intent != null)
								startActivity(intent);
						} else {
							if (last_list_index != -1)
								_ll_list.getChildAt(last_list_index)
										.setBackgroundColor(Color.alpha(255));
							last_list_index = _ll_list.indexOfChild(v);
							v.setBackgroundResource(R.drawable.frame_button);
							((ImageView) findViewById(R.id.iv_dataimage))
									.setImageDrawable(_appList.get(
											last_list_index).loadIcon(
											getPackageManager()));
						}
					}
				});
				ll_list.addView(_item);
			}
		}
	}

	/**
	 * Copies appslist entry _app into container _target, skipping apps the list already contains.
	 * Containers loaded from the settings hold their own ApplicationInfo objects, so apps are
	 * compared by package name. Returns true only when something was added and saved.
	 */
	public boolean addApp(int _target, int _app) {
		boolean added = false;
		try {
			boolean contained = false;
			// Matches are found by package name. The |= keeps scanning after a hit, which gives
			// the same result as stopping early.
			for (ApplicationInfo _ai : SM.apps_container[_target])
				contained |= _ai.packageName.equals(appslist.get(_app).packageName);
			if (!contained) {
				SM.apps_container[_target].add(appslist.get(_app));
				SM.saveSettings(SettingsManager.SETTINGS_APPS);
				added = true;
			}
		} catch (IndexOutOfBoundsException e) {
			Log.v("App failure.", e.toString());
		}
		return added;
	}

	/**
	 * Removes the app at position _app of container _target and saves. Returns false, with no
	 * change, when either index is out of range; for example, with no row selected _app is -1 and
	 * remove throws.
	 */
	public boolean removeApp(int _target, int _app) {
		boolean removed;
		try {
			SM.apps_container[_target].remove(_app);
			SM.saveSettings(SettingsManager.SETTINGS_APPS);
			removed = true;
		} catch (IndexOutOfBoundsException e) {
			Log.v("App failure.", e.toString());
			removed = false;
		}
		return removed;
	}

	/**
	 * Swaps the app at _app with its neighbour at _app + _modifier (-1 means up, +1 means down)
	 * and saves. Lists with fewer than two items and moves past either end return false; for
	 * example, with size 3, moving index 0 up gives -1 and is refused.
	 */
	public boolean moveApp(int _target, int _app, int _modifier) {
		boolean moved = false;
		try {
			if (SM.apps_container[_target].size() < 2
					|| _app + _modifier < 0
					|| _app + _modifier >= SM.apps_container[_target].size())
				return false;
			else {
				ApplicationInfo tmp = SM.apps_container[_target].get(_app);
				SM.apps_container[_target].set(_app,
						SM.apps_container[_target].get(_app + _modifier));
				SM.apps_container[_target].set(_app + _modifier, tmp);
				SM.saveSettings(SettingsManager.SETTINGS_APPS);
				moved = true;
			}
		} catch (IndexOutOfBoundsException e) {
			Log.v("App failure.", e.toString());
		}
		return moved;
	}

	/**
	 * Builds the media remote: transport and volume buttons, a graph that toggles its animation, a
	 * list of music apps and a final row that shows the current track title.
	 */
	public void insertRadio() {
		inflateViewIntoRL(rl_content, R.layout.view_radio_new, false);
		greenText((TextView) findViewById(R.id.tv_media_togglectrl));
		findViewById(R.id.rl_media_play).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.ui_pipboy_tuner);
						// The command strings have to match the cases in MediaControl's switch, or
						// its key-event mode sends nothing.
						MediaControl("togglepause");
					}
				});
		findViewById(R.id.rl_media_prev).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.ui_pipboy_tuner);
						MediaControl("previous");
					}
				});
		findViewById(R.id.rl_media_next).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.ui_pipboy_tuner);
						MediaControl("next");
					}
				});
		findViewById(R.id.rl_media_volup).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.ui_pipboy_tuner);
						VolumeControl(AudioManager.ADJUST_RAISE);
					}
				});
		findViewById(R.id.rl_media_voldn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.ui_pipboy_tuner);
						VolumeControl(AudioManager.ADJUST_LOWER);
					}
				});
		
		// The button row is collapsed to zero height rather than removed, so the toggle below can
		// restore it to 80 dp.
		if(!SM.showMediaControls) {
			RelativeLayout rl_btcont = (RelativeLayout) findViewById(R.id.rl_media_buttoncont);
			ViewGroup.LayoutParams tmp = rl_btcont.getLayoutParams();
			tmp.height = 0;
			rl_btcont.setLayoutParams(tmp);
		}
		
		// Flips SM.showMediaControls and resizes the row to match; the layout params object is
		// changed and then set again so the new height takes effect.
		findViewById(R.id.tv_media_togglectrl).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(R.raw.ui_pipboy_select);
				RelativeLayout rl_btcont = (RelativeLayout) findViewById(R.id.rl_media_buttoncont);
				ViewGroup.LayoutParams tmp = rl_btcont.getLayoutParams();
				SM.showMediaControls = !SM.showMediaControls;
				if(SM.showMediaControls)
					tmp.height = dpToPx(80);
				else
					tmp.height = 0;
				rl_btcont.setLayoutParams(tmp);
			}
		});
		
		// Turning visuals on starts the updateVisuals loop. Turning them off shows the flat graph,
		// and the loop ends at its next run because updateVisuals only reposts while visuals are
		// on.
		findViewById(R.id.iv_radiograph).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.ui_pipboy_select);
						SM.visuals = !SM.visuals;
						if (SM.visuals)
							updateVisuals();
						else
							((ImageView) v)
									.setImageResource(R.drawable.graph_0);
					}
				});
		LinearLayout ll_list = (LinearLayout) findViewById(R.id.ll_datalist);
		LayoutInflater lf = getLayoutInflater();
		// Music app rows follow the same select-then-launch pattern as the app lists but show no
		// icon.
		for (int i = 0; i < musicApps.size(); i++) {
			final View _item = lf.inflate(R.layout.list_item_novalue, null);
			greenText((TextView) _item.findViewById(R.id.tv_item_title));
			((TextView) _item.findViewById(R.id.tv_item_title))
					.setText(musicApps.get(i).loadLabel(_PM));
			_item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LinearLayout _ll_list = (LinearLayout) findViewById(R.id.ll_datalist);
					playSound(R.raw.ui_pipboy_select);
					if (last_list_index == _ll_list.indexOfChild(v)) {
						Intent intent = getPackageManager()
								.getLaunchIntentForPackage(
										musicApps.get(last_list_index).packageName);
						if (intent != null)
							startActivity(intent);
					} else {
						if (last_list_index != -1)
							_ll_list.getChildAt(last_list_index)
									.setBackgroundColor(Color.alpha(255));
						last_list_index = _ll_list.indexOfChild(v);
						v.setBackgroundResource(R.drawable.frame_button);
					}
				}
			});
			ll_list.addView(_item);
		}
		// The last row shows the track title. Its TextView's id is changed to tv_media_title so
		// that musicReceiver can find it; all other rows keep tv_item_title.
		final View _item = lf.inflate(R.layout.list_item_novalue, null);
		greenText((TextView) _item.findViewById(R.id.tv_item_title));
		((TextView) _item.findViewById(R.id.tv_item_title))
				.setText(last_music_title);
		_item.findViewById(R.id.tv_item_title).setId(R.id.tv_media_title);
		ll_list.addView(_item);
		// The selection is reset after the rows are built, so the first tap on a music app selects
		// it.
		last_list_index = -1;
		// Starts the graph refresh, which keeps reposting itself every 500 ms while this screen
		// stays shown and visuals are on.
		updateVisuals();
	}

	public void insertMainScreen() {
		inflateViewIntoRL(rl_content, R.layout.view_main_stats, false);
		greenText((TextView) findViewById(R.id.tv_main_stats_lvl));
		greenText((TextView) findViewById(R.id.tv_main_cnd));
		greenText((TextView) findViewById(R.id.tv_main_rad));
		greenText((TextView) findViewById(R.id.tv_main_eff));
		((LinearLayout) findViewById(R.id.ll_main_btcontainer)).getChildAt(
				status_main).setBackgroundResource(R.drawable.frame);
		((TextView) findViewById(R.id.tv_main_stats_lvl)).setText(SM.name
				+ " - " + getResources().getString(R.string.level) + " "
				+ SM.level);
		// A long press swaps the name and level line for an editor. Save accepts a level from 0 to
		// 50 and a name of at least 3 characters; text that doesn't parse leaves _level at -1, so
		// it is rejected. For example, "Ab" with level 5 is refused.
		findViewById(R.id.tv_main_stats_lvl).setOnLongClickListener(
				new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						playSound(R.raw.ui_pipboy_select);
						View _v = getLayoutInflater().inflate(
								R.layout.view_mainstats_editname, null);
						((RelativeLayout) findViewById(R.id.rl_main_stats_lvl))
								.removeAllViews();
						((RelativeLayout) findViewById(R.id.rl_main_stats_lvl))
								.addView(_v);
						greenText((TextView) findViewById(R.id.tv_mainedit_level));
						greenText((TextView) findViewById(R.id.tv_mainedit_save));
						greenText((TextView) findViewById(R.id.et_mainedit_name));
						greenText((TextView) findViewById(R.id.et_mainedit_level));
						((EditText) _v.findViewById(R.id.et_mainedit_name))
								.setText(SM.name);
						((EditText) _v.findViewById(R.id.et_mainedit_level))
								.setText(String.valueOf(SM.level));
						findViewById(R.id.tv_mainedit_save)
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										String _name = ((EditText) findViewById(R.id.et_mainedit_name))
												.getText().toString();
										int _level = -1;
										try {
											_level = Integer
													.valueOf(((EditText) findViewById(R.id.et_mainedit_level))
															.getText()
															.toString());
										} catch (Exception e) {
										}
										if (_level >= 0 && _level <= 50
												&& _name.length() >= 3) {
											playSound(R.raw.ui_pipboy_select);
											SM.name = _name;
											SM.level = _level;
											SM.saveSettings(SettingsManager.SETTINGS_DATA);
											updateUI();
										} else
											playSound(R.raw.ui_pipboy_highlight);
									}
								});
						return true;
					}
				});
		// A long press switches SM.pone, which picks which of two image arrays updateMainStatus
		// uses for the status image.
		findViewById(R.id.iv_main_status).setOnLongClickListener(
				new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (SM.pone)
							SM.pone = false;
						else
							SM.pone = true;
						playSound(R.raw.ui_pipboy_select);
						updateMainStatus();
						return true;
					}
				});
		// Each status button only acts when it isn't already active: it unframes the old button
		// through status_main, frames itself, records its index and redraws the area below.
		findViewById(R.id.tv_main_cnd).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (status_main != 0) {
					playSound(R.raw.ui_pipboy_select);
					((LinearLayout) findViewById(R.id.ll_main_btcontainer))
							.getChildAt(status_main).setBackgroundColor(
									Color.alpha(255));
					v.setBackgroundResource(R.drawable.frame);
					status_main = 0;
					updateMainStatus();
				}
			}
		});
		findViewById(R.id.tv_main_rad).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (status_main != 1) {
					playSound(R.raw.ui_pipboy_select);
					((LinearLayout) findViewById(R.id.ll_main_btcontainer))
							.getChildAt(status_main).setBackgroundColor(
									Color.alpha(255));
					v.setBackgroundResource(R.drawable.frame);
					status_main = 1;
					updateMainStatus();
				}
			}
		});
		findViewById(R.id.tv_main_eff).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (status_main != 2) {
					playSound(R.raw.ui_pipboy_select);
					((LinearLayout) findViewById(R.id.ll_main_btcontainer))
							.getChildAt(status_main).setBackgroundColor(
									Color.alpha(255));
					v.setBackgroundResource(R.drawable.frame);
					status_main = 2;
					updateMainStatus();
				}
			}
		});
		// The stimpak sound only plays while a charger is connected, matching the image
		// updateMainStatus shows.
		findViewById(R.id.iv_main_stimpak).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (charging)
					playSound(R.raw.stimpak);
			}
		});
		updateMainStatus();
	}

	/**
	 * Builds the settings screen: three rows share one text area and one button, and tapping a row
	 * gives that button a new click listener that toggles that row's setting.
	 */
	public void insertSettingsScreen() {
		final LayoutInflater lf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflateViewIntoRL(rl_content, R.layout.view_settingslist, false);
		final TextView tv_settings_button = (TextView) findViewById(R.id.tv_settings_button);
		final TextView tv_settings_text = (TextView) findViewById(R.id.tv_settings_text);
		final ScrollView sv_settings_textscroll = (ScrollView) findViewById(R.id.sv_settings_textscroll);
		greenText(tv_settings_button);
		greenText(tv_settings_text);
		tv_settings_button.setText(R.string.settings);
		// Until a row is tapped the shared button only plays a sound.
		tv_settings_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(R.raw.ui_pipboy_highlight);
			}
		});
		final LinearLayout ll_list = (LinearLayout) findViewById(R.id.ll_datalist);
		// Starting the selection at 0 gives the first tap an existing row to unframe.
		last_list_index = 0;
		
		View tmp = lf.inflate(R.layout.list_item_novalue, null);
		greenText((TextView) tmp.findViewById(R.id.tv_item_title));
		((TextView) tmp.findViewById(R.id.tv_item_title))
				.setText(R.string.backkey_info);
		tmp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(R.raw.ui_pipboy_select);
				ll_list.getChildAt(last_list_index).setBackgroundResource(
						R.drawable.iv_empty);
				v.setBackgroundResource(R.drawable.frame_list);
				last_list_index = ll_list.indexOfChild(v);
				sv_settings_textscroll.scrollTo(0, 0);
				tv_settings_text.setText(R.string.allow_backkey);
				if (SM.allowBackKey)
					tv_settings_button.setText(R.string.on);
				else
					tv_settings_button.setText(R.string.off);
				// The listener is replaced on every tap, so the button always acts on the row
				// tapped most recently.
				tv_settings_button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.ui_pipboy_select);
						SM.allowBackKey = !SM.allowBackKey;
						if (SM.allowBackKey)
							tv_settings_button.setText(R.string.on);
						else
							tv_settings_button.setText(R.string.off);
					}
				});
			}
		});
		ll_list.addView(tmp);
		
		tmp = lf.inflate(R.layout.list_item_novalue, null);
		greenText((TextView) tmp.findViewById(R.id.tv_item_title));
		((TextView) tmp.findViewById(R.id.tv_item_title))
				.setText(R.string.rotation_title);
		tmp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(R.raw.ui_pipboy_select);
				ll_list.getChildAt(last_list_index).setBackgroundResource(
						R.drawable.iv_empty);
				v.setBackgroundResource(R.drawable.frame_list);
				last_list_index = ll_list.indexOfChild(v);
				sv_settings_textscroll.scrollTo(0, 0);
				tv_settings_text.setText(R.string.rotation_info);
				if (SM.orientation_reverse)
					tv_settings_button.setText(R.string.orientation_reverse);
				else
					tv_settings_button.setText(R.string.orientation_default);
				tv_settings_button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.ui_pipboy_select);
						SM.orientation_reverse = !SM.orientation_reverse;
						if (SM.orientation_reverse)
							tv_settings_button
									.setText(R.string.orientation_reverse);
						else
							tv_settings_button
									.setText(R.string.orientation_default);
						// The new orientation is applied at once rather than on the next start.
						orientationManager(false);
					}
				});
			}
		});
		ll_list.addView(tmp);
		
		tmp = lf.inflate(R.layout.list_item_novalue, null);
		greenText((TextView) tmp.findViewById(R.id.tv_item_title));
		((TextView) tmp.findViewById(R.id.tv_item_title))
				.setText(R.string.musiccontrol_title);
		tmp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(R.raw.ui_pipboy_select);
				ll_list.getChildAt(last_list_index).setBackgroundResource(
						R.drawable.iv_empty);
				v.setBackgroundResource(R.drawable.frame_list);
				last_list_index = ll_list.indexOfChild(v);
				sv_settings_textscroll.scrollTo(0, 0);
				tv_settings_text.setText(R.string.musiccontrol_info);
				if (SM.useOldMusicControl)
					tv_settings_button.setText(R.string.active);
				else
					tv_settings_button.setText(R.string.master);
				tv_settings_button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.ui_pipboy_select);
						// MediaControl reads this flag on every button press, so the change takes
						// effect immediately.
						SM.useOldMusicControl = !SM.useOldMusicControl;
						if (SM.useOldMusicControl)
							tv_settings_button.setText(R.string.active);
						else
							tv_settings_button.setText(R.string.master);
					}
				});
			}
		});
		ll_list.addView(tmp);
	}

	/**
	 * Adds a brightness panel to _parent: a seek bar plus labels that switch between the system
	 * setting and this window's own brightness, and between automatic and manual mode.
	 */
	public void insertBrightnessController(ViewGroup _parent) {
		final View _v = getLayoutInflater().inflate(R.layout.view_brightcontrol,
				null);
		_parent.addView(_v);
		final SeekBar _sb = (SeekBar) findViewById(R.id.sb_brightcontrol);
		greenText((TextView) this.findViewById(R.id.tv_bright_rad_full));
		greenText((TextView) this.findViewById(R.id.tv_bright_rad_half));
		greenText((TextView) this.findViewById(R.id.tv_bright_rads));
		greenText((TextView) this.findViewById(R.id.tv_bright_auto));

		try {
			// The label shows the current system brightness mode; if the setting can't be read,
			// the exception is only logged and the label keeps its layout text.
			if (Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
				((TextView) findViewById(R.id.tv_bright_auto)).setText(
						getResources().getString(R.string.bright_auto));
			else
				((TextView) findViewById(R.id.tv_bright_auto)).setText(
						getResources().getString(R.string.bright_manual));
		} catch (SettingNotFoundException e) {
			Log.v("Error", "Brightness Setting not found");
		}

		// In global mode the bar runs 0 to 254 and maps onto system brightness 1 to 255 by a +1
		// offset, so 0 is never written; for example, progress 99 sets brightness 100.
		if (SM.bright_global) {
			((TextView) findViewById(R.id.tv_bright_rads)).setText(getResources()
					.getString(R.string.global));
			_sb.setMax(254);
			try {
				_sb.setProgress(Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS) - 1);
			} catch (SettingNotFoundException e) {
				Log.v("Error", "Brightness Setting not found");
			}
		} else {
			((TextView) findViewById(R.id.tv_bright_rads)).setText(getResources()
					.getString(R.string.app));
			LayoutParams lp = getWindow().getAttributes();
			// This is the inverse of the per-window mapping below; for example, a window value of
			// 0.5 gives progress 4.
			_sb.setProgress((int) (lp.screenBrightness * 10 - 1));
		}
		// The listener is attached after the initial setProgress, so loading the current value
		// doesn't write it back. Later, every change is applied, whether or not the user made it.
		_sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (SM.bright_global) {
					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS, progress + 1);
				} else {
					LayoutParams _lp = getWindow().getAttributes();
					// The per-window value is (progress + 1) / 10; for example, progress 4 gives
					// 0.5, and values above 1 cannot be set because the bar keeps its layout
					// maximum.
					_lp.screenBrightness = (float) (progress + 1) / 10;
					getWindow().setAttributes(_lp);
				}
			}
		});
		findViewById(R.id.tv_bright_rads).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.ui_pipboy_tab);
						// Switching to global mode sets the window brightness to -1, which tells
						// the window to follow the system value. updateMainStatus then rebuilds
						// the panel so the bar range and label match the new mode.
						if (SM.bright_global) {
							SM.bright_global = false;
						} else {
							SM.bright_global = true;
							LayoutParams _lp = getWindow().getAttributes();
							_lp.screenBrightness = -1f;
							getWindow().setAttributes(_lp);
						}
						updateMainStatus();
					}
				});
		findViewById(R.id.tv_bright_auto).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Automatic brightness is a system setting, so it can only be changed in
						// global mode; in app mode a tap does nothing.
						if (SM.bright_global) {
							playSound(R.raw.ui_pipboy_select);
							try {
								if (Settings.System
										.getInt(getContentResolver(),
												Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
									Settings.System.putInt(getContentResolver(),
											Settings.System.SCREEN_BRIGHTNESS_MODE,
											Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
								else
									Settings.System.putInt(getContentResolver(),
											Settings.System.SCREEN_BRIGHTNESS_MODE,
											Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
							} catch (SettingNotFoundException e) {
								Log.v("Error", "Brightness Setting not found");
							}
							updateMainStatus();
						}
					}
				});
	}

	/**
	 * Adds the quick toggles to _parent: exit, Bluetooth, Wi-Fi, sound effects and fullscreen.
	 */
	public void insertQuickSettings(ViewGroup _parent) {
		final View _v = getLayoutInflater().inflate(R.layout.view_eff_quicksettings,
				null);
		_parent.addView(_v);
		greenText((TextView) findViewById(R.id.tv_orientation_reverse));
		greenText((TextView) findViewById(R.id.tv_bluetooth));
		greenText((TextView) findViewById(R.id.tv_wifi));
		greenText((TextView) findViewById(R.id.tv_playsounds));
		greenText((TextView) findViewById(R.id.tv_fullscreen));
		if (SM.playsounds)
			((TextView) findViewById(R.id.tv_playsounds)).setText(getResources()
					.getString(R.string.playsounds_on));
		else
			((TextView) findViewById(R.id.tv_playsounds)).setText(getResources()
					.getString(R.string.playsounds_off));
		((TextView) findViewById(R.id.tv_orientation_reverse)).setText(getResources().getString(R.string.exit));
		findViewById(R.id.tv_orientation_reverse).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.ui_pipboy_select);
						exit();
					}
				});
		findViewById(R.id.tv_bluetooth).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// getDefaultAdapter returns null on devices without Bluetooth. Enabling or
						// disabling runs in the background, so the toast reports the state that
						// was requested.
						BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
								.getDefaultAdapter();
						if (mBluetoothAdapter == null)
							playSound(R.raw.ui_pipboy_highlight);
						else {
							playSound(R.raw.ui_pipboy_select);
							if (mBluetoothAdapter.isEnabled()) {
								mBluetoothAdapter.disable();
								_toast("Bluetooth: OFF");
							} else {
								mBluetoothAdapter.enable();
								_toast("Bluetooth: ON");
							}
						}
					}
				});
		findViewById(R.id.tv_wifi).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				if (mWifiManager == null)
					playSound(R.raw.ui_pipboy_highlight);
				else {
					playSound(R.raw.ui_pipboy_select);
					// Only a fully disabled radio is switched on; any other state, including
					// enabling or unknown, is switched off.
					if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
						mWifiManager.setWifiEnabled(true);
						_toast("WiFi: ON");
					} else {
						mWifiManager.setWifiEnabled(false);
						_toast("WiFi: OFF");
					}
				}
			}
		});
		findViewById(R.id.tv_playsounds).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The flag is switched before playSound, so turning sounds on plays the
						// click and turning them off is silent.
						if (SM.playsounds)
							SM.playsounds = false;
						else
							SM.playsounds = true;
						playSound(R.raw.ui_pipboy_select);
						updateMainStatus();
					}
				});
		findViewById(R.id.tv_fullscreen).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(R.raw.ui_pipboy_select);
						if (SM.fullscreen)
							SM.fullscreen = false;
						else
							SM.fullscreen = true;
						fullscreenManager(SM.fullscreen);
					}
				});
	}

	/**
	 * Lists the .txt files of the quests folder (sub tab 3) or the notes folder (sub tab 4) under
	 * a folder on external storage, shows the selected file's text and supports new, edit, save
	 * and delete.
	 */
	public void insertTextData() {
		// The root folder has to exist before the tab folder, because checkMakeDir creates only
		// one level at a time.
		if (!checkMakeDir(Environment.getExternalStorageDirectory()
				+ File.separator + "pipboy"))
			Toast.makeText(this, "IO Failure.", Toast.LENGTH_SHORT).show();
		else {
			final LayoutInflater lf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflateViewIntoRL(rl_content, R.layout.view_textreader, false);
			greenText((TextView) findViewById(R.id.tv_text_text));
			greenText((TextView) findViewById(R.id.tv_text_delete));
			greenText((TextView) findViewById(R.id.tv_text_editsave));
			((TextView) findViewById(R.id.tv_text_editsave)).setText(R.string.edit);
			final LinearLayout ll_list = (LinearLayout) findViewById(R.id.ll_textlist);
			last_list_index = 0;
			txt_editmode = false;
			String _sdir = "notes";
			if (menu_sub == 3)
				_sdir = "quests";
			final String _sdir_int = _sdir;
			if (checkMakeDir(Environment.getExternalStorageDirectory()
					+ File.separator + "pipboy" + File.separator
					+ _sdir)) {
				File _dir = new File(Environment.getExternalStorageDirectory()
						+ File.separator + "pipboy" + File.separator
						+ _sdir);
				File[] _files = _dir.listFiles();
				// listFiles gives null for a folder it cannot read, which lists as empty.
				if (_files == null)
					_files = new File[0];
				for (int i = 0; i < _files.length; i++)
					if (_files[i].getName().toLowerCase().endsWith(".txt")
							&& _files[i].isFile()) {
						final View _item = lf.inflate(R.layout.list_item_novalue, null);
						greenText((TextView) _item.findViewById(R.id.tv_item_title));
						((TextView) _item.findViewById(R.id.tv_item_title))
								.setText(removeExtension(_files[i].getName()));
						_item.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!txt_editmode) {
									playSound(R.raw.ui_pipboy_select);
									LinearLayout _ll_list = (LinearLayout) findViewById(R.id.ll_textlist);
									// Tapping the row that is already selected does nothing, so
									// the text isn't reloaded or scrolled.
									if (last_list_index != _ll_list.indexOfChild(v)) {
										if (last_list_index != -1) {
											_ll_list.getChildAt(last_list_index)
													.setBackgroundColor(
															Color.alpha(255));
										}
										last_list_index = _ll_list.indexOfChild(v);
										v.setBackgroundResource(R.drawable.frame_list);
										((ScrollView) findViewById(R.id.sv_text_text))
												.scrollTo(0, 0);
										((TextView) findViewById(R.id.tv_text_text))
												.setText(readTextFile(Environment
														.getExternalStorageDirectory()
														+ File.separator
														+ "pipboy"
														+ File.separator
														+ _sdir_int
														+ File.separator
														+ ((TextView) v
																.findViewById(R.id.tv_item_title))
																.getText()
														+ ".txt"));
									}
								}
							}
						});
						ll_list.addView(_item);
					}
				// With no files the info text appears and the selection is -1, which makes the
				// edit button ignore taps until "new.." is chosen.
				if (ll_list.getChildCount() == 0) {
					int tmp = R.string.notes_info;
					if (menu_sub == 3)
						tmp = R.string.quests_info;
					((TextView) findViewById(R.id.tv_text_text)).setText(tmp);
					last_list_index = -1;
				} else {
					((TextView) findViewById(R.id.tv_text_text))
							.setText(readTextFile(Environment
									.getExternalStorageDirectory()
									+ File.separator
									+ "pipboy"
									+ File.separator
									+ _sdir
									+ File.separator
									+ ((TextView) ll_list.getChildAt(0).findViewById(
											R.id.tv_item_title)).getText()
									+ ".txt"));
					ll_list.getChildAt(0).setBackgroundResource(
							R.drawable.frame_list);
					last_list_index = 0;
				}
				// The "new.." row is always last; tapping it selects it, opens editors for a new
				// name and text, and scrolls the list down to it.
				final View _item = lf.inflate(R.layout.list_item_novalue, null);
				greenText((TextView) _item.findViewById(R.id.tv_item_title));
				((TextView) _item.findViewById(R.id.tv_item_title)).setText("new..");
				_item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!txt_editmode) {
							if (last_list_index != -1)
								ll_list.getChildAt(last_list_index)
										.setBackgroundColor(Color.alpha(255));
							last_list_index = ll_list.indexOfChild(v);
							v.setBackgroundResource(R.drawable.frame_list);
							((TextView) findViewById(R.id.tv_text_editsave))
									.setText(R.string.save);
							txt_editmode = true;
							setEditModeOnTxt(true);
							((ScrollView) findViewById(R.id.sv_textlist))
									.fullScroll(View.FOCUS_DOWN);
						}
					}
				});
				ll_list.addView(_item);
				((TextView) findViewById(R.id.tv_text_editsave))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// While editing, a tap saves and rebuilds the screen, or shows a
								// toast when saveNoteToFile refuses. Otherwise it starts editing
								// the selected file, unless the selection is the "new.." row,
								// which is the last child.
								if (ll_list.getChildCount() == 0
										|| last_list_index == -1)
									return;
								if (txt_editmode) {
									if (saveNoteToFile())
										updateUI();
									else
										_toast("Invalid Name.");
								} else {
									if (last_list_index != ll_list
											.getChildCount() - 1) {
										txt_editmode = true;
										((TextView) findViewById(R.id.tv_text_editsave))
												.setText(R.string.save);
										setEditModeOnTxt(false);
									}
								}
							}
						});
				((TextView) findViewById(R.id.tv_text_delete))
						.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								if (txt_editmode) {
									updateUI();
									return true;
								} else {
									if (deleteNoteFile()) {
										updateUI();
										return true;
									} else
										return false;
								}
							}
						});
			}
		}
	}

	/**
	 * Deletes the file behind the selected row, using the same path rule as the listing: directory
	 * by tab, then the row title plus ".txt". With no row selected it deletes nothing.
	 */
	public boolean deleteNoteFile() {
		if (last_list_index == -1)
			return false;
		String _dir = "notes";
		if (menu_sub == 3)
			_dir = "quests";
		String _filename = ((TextView) ((LinearLayout) findViewById(R.id.ll_textlist))
				.getChildAt(last_list_index).findViewById(R.id.tv_item_title))
				.getText().toString();
		_filename = Environment.getExternalStorageDirectory() + File.separator
				+ "pipboy" + File.separator + _dir + File.separator
				+ _filename + ".txt";
		File _f = new File(_filename);
		// File.delete returns false when the file is missing or can't be removed, and the caller
		// then leaves the screen as it is.
		return _f.delete();
	}

	/**
	 * The name is read from the selected row's view with id tv_item_title, which during editing is
	 * the EditText that setEditModeOnTxt gave that id; the text is read the same way from
	 * tv_text_text.
	 */
	public boolean saveNoteToFile() {
		String _filename = ((TextView) ((LinearLayout) findViewById(R.id.ll_textlist))
				.getChildAt(last_list_index).findViewById(R.id.tv_item_title))
				.getText().toString();
		String _text = ((TextView) findViewById(R.id.sv_text_text)
				.findViewById(R.id.tv_text_text)).getText().toString();
		String _dir = "notes";
		if (menu_sub == 3)
			_dir = "quests";
		// Names containing a line break or shorter than two characters are refused; for example,
		// "a" returns false and "ab" is accepted.
		if (_filename.contains("\n"))
			return false;
		if (_filename.length() <= 1)
			return false;
		_filename = Environment.getExternalStorageDirectory() + File.separator
				+ "pipboy" + File.separator + _dir + File.separator
				+ _filename + ".txt";
		File _f = new File(_filename);
		// A folder with the same name is never overwritten. A missing file is created first. An
		// existing file is refused when the editor is for a new note, so creating a note can't
		// replace one that is already there.
		if (_f.exists() && _f.isDirectory()) {
			return false;
		} else {
			if (!_f.exists()) {
				try {
					_f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				if (newfile)
					return false;
			}
			// FileWriter opened with append false truncates the file, so the editor's text
			// replaces the whole content; try-with-resources closes the writer on both paths.
			try (BufferedWriter buf = new BufferedWriter(new FileWriter(_f, false))) {
				buf.write(_text);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Swaps the read-only views for EditTexts, only on main tab 3. The new views reuse the ids
	 * tv_item_title and tv_text_text so that saveNoteToFile and other lookups find the editors
	 * without knowing about the swap.
	 */
	public void setEditModeOnTxt(boolean _new) {
		if (menu_main == 3) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			EditText _et1 = new EditText(this);
			_et1.setId(R.id.tv_item_title);
			_et1.setBackgroundResource(R.drawable.frame_list);
			_et1.setTextColor(col_fore);
			EditText _et2 = new EditText(this);
			_et2.setId(R.id.tv_text_text);
			_et2.setBackgroundResource(R.drawable.frame_list);
			_et2.setTextColor(col_fore);
			greenText(_et1);
			greenText(_et2);
			// For a new note the selected "new.." row is emptied and filled with a name editor
			// that holds a placeholder, which is selected as a whole when it gets focus. The casts
			// assume that rows inflated from list_item_novalue have a RelativeLayout as their
			// root.
			if (_new) {
				((RelativeLayout) ((LinearLayout) findViewById(R.id.ll_textlist)).getChildAt(last_list_index)).removeAllViews();
				((RelativeLayout) ((LinearLayout) findViewById(R.id.ll_textlist)).getChildAt(last_list_index)).setBackgroundColor(Color.alpha(255));
				((RelativeLayout) ((LinearLayout) findViewById(R.id.ll_textlist)).getChildAt(last_list_index)).addView(_et1, params);
				String _tmp = "New Note";
				if(menu_sub == 3)
					_tmp = "New Quest";
				((TextView) ((RelativeLayout) ((LinearLayout) findViewById(R.id.ll_textlist)).getChildAt(last_list_index)).findViewById(R.id.tv_item_title)).setText(_tmp);
				((TextView) ((RelativeLayout) ((LinearLayout) findViewById(R.id.ll_textlist)).getChildAt(last_list_index)).findViewById(R.id.tv_item_title)).setSelectAllOnFocus(true);
			}
			// time to destroy the TV :>
			String content_tmp = ((TextView) ((ScrollView) findViewById(R.id.sv_text_text)).findViewById(R.id.tv_text_text)).getText().toString();
			((ScrollView) findViewById(R.id.sv_text_text)).removeAllViews();
			((ScrollView) findViewById(R.id.sv_text_text)).addView(_et2, params);
			if (!_new)
				((TextView) ((ScrollView) findViewById(R.id.sv_text_text)).findViewById(R.id.tv_text_text)).setText(content_tmp);
			// Records whether the editor is for a new file; saveNoteToFile uses this to refuse
			// overwriting an existing file.
			newfile = _new;
		}
	}

	/**
	 * Joins the lines with \n and trims the result; readLine drops the line endings, so "a\r\nb\n"
	 * becomes "a\nb". Any read error, including a missing file, returns the fixed message instead
	 * of throwing.
	 */
	public String readTextFile(String _absolutepath) {
		File _f = new File(_absolutepath);
		StringBuilder _return = new StringBuilder();
		String content = "Could not access file.";
		try (BufferedReader br = new BufferedReader(new FileReader(_f))) {
			String line;
			while ((line = br.readLine()) != null) {
				_return.append(line);
				_return.append('\n');
			}
		} catch (IOException e) {
			return content;
		}
		content = _return.toString().trim();
		return content;
	}

	/**
	 * Cuts at the last dot only when it isn't the first character: "notes.v2.txt" gives
	 * "notes.v2", while ".hidden" and "readme" are returned unchanged.
	 */
	public String removeExtension(String _filename) {
		String filename = _filename;
		int pos = filename.lastIndexOf(".");
		if (pos > 0) {
			filename = filename.substring(0, pos);
		}
		return filename;
	}

	/**
	 * Returns true when a folder already exists at the path; otherwise it tries mkdir, which
	 * creates one level only and fails where a regular file has that name, and returns the result.
	 */
	public boolean checkMakeDir(String _dirname) {
		boolean exists;
		File f = new File(_dirname);
		if (!f.exists() || (f.exists() && f.isFile())) {
			exists = false;
			try {
				exists = f.mkdir();
			} catch (Exception e) {
			}
		} else
			exists = true;
		return exists;
	}

	/**
	 * Shows a short toast centred vertically, using a custom framed TextView so it matches the
	 * app's font and colour.
	 */
	public void _toast(String _caption) {
		TextView _tv = new TextView(this);
		greenText(_tv);
		_tv.setBackgroundResource(R.drawable.frame_toast);
		_tv.setText(_caption);
		_tv.setPadding(5, 5, 5, 5);
		_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		_tv.setTextColor(col_fore);
		Toast _t = new Toast(this);
		_t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		_t.setDuration(Toast.LENGTH_SHORT);
		_t.setView(_tv);
		_t.show();
	}

	/**
	 * In the older mode it broadcasts the command string as an extra of MusicServiceCommand.
	 * Otherwise it maps the command to a media key and sends a down and then an up
	 * ACTION_MEDIA_BUTTON as ordered broadcasts with the same timestamp; unknown commands return
	 * without sending anything.
	 */
	public void MediaControl(String MediaKey) {
		if (SM.useOldMusicControl) {
			Intent i = new Intent(MusicServiceCommand);
			i.putExtra("command", MediaKey);
			sendBroadcast(i);
		} else {
			int _ke = -1;
			switch (MediaKey) {
			case "previous":
				_ke = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
				break;
			case "next":
				_ke = KeyEvent.KEYCODE_MEDIA_NEXT;
				break;
			case "togglepause":
				_ke = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
				break;
			default:
				return;
			}
			long eventtime = SystemClock.uptimeMillis();
			Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
			KeyEvent downEvent = new KeyEvent(eventtime, eventtime,
			        KeyEvent.ACTION_DOWN, _ke, 0);
			downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
			sendOrderedBroadcast(downIntent, null);
			Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
			KeyEvent upEvent = new KeyEvent(eventtime, eventtime,
			        KeyEvent.ACTION_UP, _ke, 0);
			upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
			sendOrderedBroadcast(upIntent, null);
		}
	}

	/**
	 * ADJUST_RAISE raises and ADJUST_LOWER lowers the music stream by one step. Flags 0 shows no
	 * system volume UI.
	 */
	public void VolumeControl(int _am_modifier) {
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(
				AudioManager.STREAM_MUSIC, _am_modifier, 0);
	}

	/**
	 * Runs only on the radio screen with visuals on. It shows a random graph frame while music is
	 * playing and the flat frame otherwise, then schedules itself again in 500 ms; leaving the
	 * screen or turning visuals off ends the loop at the next run.
	 */
	public void updateVisuals() {
		if (menu_main == 3 && menu_sub == 5) {
			if (SM.visuals) {
				if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).isMusicActive()) {
					TypedArray _imgs = getResources().obtainTypedArray(
							R.array.graphs_draw);
					Random _rnd = new Random();
					((ImageView) findViewById(R.id.iv_radiograph))
							.setImageResource(_imgs.getResourceId(
									_rnd.nextInt(_imgs.length()), 0));
					_imgs.recycle();
				} else
					((ImageView) findViewById(R.id.iv_radiograph))
							.setImageResource(R.drawable.graph_0);
				visualHandler.postDelayed(visualRunnable, 500);
			}
		}
	}
	
	/**
	 * After the first tick, aligned to the minute in onCreate, it reposts itself every 60000 ms
	 * until onDestroy removes it.
	 */
	private Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			updateStatus();
			myHandler.postDelayed(this, 60000);
		}
	};

	private Runnable visualRunnable = new Runnable() {
		@Override
		public void run() {
			updateVisuals();
		}
	};
	
	/**
	 * Hour and minute aren't zero-padded; for example, 9:05 shows as "CLK 9/5".
	 */
	public void updateStatus() {
		Calendar now = Calendar.getInstance();
		tv_top2.setText("CLK " + now.get(Calendar.HOUR_OF_DAY) + "/"
				+ now.get(Calendar.MINUTE));
	}

	/**
	 * Does something only on main tab 1, sub tab 1, where its views exist. The status container is
	 * emptied first, so repeated calls never stack panels. Buttons 0 and 2 show the battery image,
	 * 2 also adds the quick toggles, and 1 blanks the image and adds the brightness panel.
	 */
	public void updateMainStatus() {
		if (menu_main == 1 && menu_sub == 1) {
			TypedArray _imgs;
			if (SM.pone)
				_imgs = getResources().obtainTypedArray(
						R.array.stats_main_pony_draw);
			else
				_imgs = getResources()
						.obtainTypedArray(R.array.stats_main_draw);
			int index = 0;
			((RelativeLayout) findViewById(R.id.rl_main_radcontainer))
					.removeAllViews();
			if (status_main == 0 || status_main == 2) {
				try {
					// The level is bucketed into image indexes 0 to 5: for example, 75 gives 4, 91
					// gives 5, and 10 or below gives 0.
					if (last_bat_status > 90)
						index = 5;
					else if (last_bat_status > 70)
						index = 4;
					else if (last_bat_status > 50)
						index = 3;
					else if (last_bat_status > 30)
						index = 2;
					else if (last_bat_status > 10)
						index = 1;
					((ImageView) findViewById(R.id.iv_main_status))
							.setImageResource(_imgs.getResourceId(index, 0));
				} catch (Exception e) {
					_toast("Internal Error. Contact NorthwindLabs for help.");
				}
			}
			if (status_main == 2)
				insertQuickSettings((RelativeLayout) findViewById(R.id.rl_main_radcontainer));
			if (status_main == 1) {
				((ImageView) findViewById(R.id.iv_main_status))
						.setImageResource(R.drawable.iv_empty);
				insertBrightnessController((RelativeLayout) findViewById(R.id.rl_main_radcontainer));
			}
			_imgs.recycle();
			
			if(charging)
				((ImageView) findViewById(R.id.iv_main_stimpak)).setImageResource(R.drawable.stimpak_large);
			else
				((ImageView) findViewById(R.id.iv_main_stimpak)).setImageResource(R.drawable.iv_empty);
			
		}
	}

	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			// The level is shown out of 100 and kept for the status image; then the plug type sets
			// the charge label and the charging flag, and the stats screen is redrawn.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			tv_top1.setText("HP " + String.valueOf(level) + "/100");
			last_bat_status = level;
			int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			switch (status) {
				case BatteryManager.BATTERY_PLUGGED_AC:
					tv_top3.setText("CHG/AC");
					charging = true;
					break;
				case BatteryManager.BATTERY_PLUGGED_USB:
					tv_top3.setText("CHG/USB");
					charging = true;
					break;
				case BatteryManager.BATTERY_PLUGGED_WIRELESS:
					tv_top3.setText("BAT");
					charging = false;
					break;
				default:
					tv_top3.setText("BAT");
					charging = false;
					break;
			}
			updateMainStatus();
		}
	};

	private BroadcastReceiver musicReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cmd = intent.getStringExtra("command");
			Log.v("tag ", action + " / " + cmd);
			// The track extra is stored even when the radio screen isn't shown, so insertRadio can
			// show it later.
			last_music_title = intent.getStringExtra("track");
			// the title view only exists on the radio screen
			if (menu_main == 3 && menu_sub == 5)
				((TextView) findViewById(R.id.tv_media_title))
						.setText(last_music_title);
		}
	};

	/**
	 * Stops receivers and timers, then copies the live tab and status state into SM before saving
	 * everything.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		_stop();
		myHandler.removeCallbacks(myRunnable);
		visualHandler.removeCallbacks(visualRunnable);
		SM.menu_main = menu_main;
		SM.menu_sub = menu_sub;
		SM.status_main = status_main;
		SM.saveSettings(SettingsManager.SETTINGS_ALL);
	}

	/**
	 * Unregisters the receivers and saves the current tab state; onResume registers them again and
	 * reloads.
	 */
	@Override
	public void onPause() {
		super.onPause();
		_stop();
		SM.menu_main = menu_main;
		SM.menu_sub = menu_sub;
		SM.status_main = status_main;
		SM.saveSettings(SettingsManager.SETTINGS_ALL);
	}

	/**
	 * The tab fields are reloaded from SM but the screen isn't rebuilt here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		_start();
		SM.loadSettings(SettingsManager.SETTINGS_ALL);
		menu_main = SM.menu_main;
		menu_sub = SM.menu_sub;
	}

	/**
	 * Both calls share one try, so an exception from the first skips the second; either way the
	 * failure is only logged.
	 */
	public void _stop() {
		try {
			unregisterReceiver(mBatInfoReceiver);
			unregisterReceiver(musicReceiver);
		} catch (Exception e) {
			Log.w("unreg error", e.toString());
		}
	}

	/**
	 * Registers the battery receiver for ACTION_BATTERY_CHANGED and the music receiver with
	 * music_if, which has to be built first.
	 */
	public void _start() {
		try {
			registerReceiver(mBatInfoReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
			registerReceiver(musicReceiver, music_if);
		} catch (Exception e) {
			Log.w("reg error", e.toString());
		}
	}

	/**
	 * Inflates a layout and adds it to _parent, filling it and centred. The callers here pass
	 * false, because updateUI has already cleared rl_content.
	 */
	public void inflateViewIntoRL(ViewGroup _parent, int _viewResID,
			boolean _clearBefore) {
		View _v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(_viewResID, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT,
				RelativeLayout.CENTER_IN_PARENT);
		if (_clearBefore)
			_parent.removeAllViews();
		_parent.addView(_v, params);
	}

	/**
	 * Does nothing when sounds are off. Each sound stops and releases the previous player, so
	 * effects never overlap. MediaPlayer.create returns null on failure, and then nothing plays.
	 */
	public void playSound(int _id) {
		if (SM.playsounds) {
			try {
				if (FXPlayer != null) {
					FXPlayer.stop();
					FXPlayer.release();
				}
				FXPlayer = MediaPlayer.create(this, _id);
				if (FXPlayer != null)
					FXPlayer.start();
			} catch (Exception e) {
				_toast("sound fx overflow.");
			}
		}
	}

	/**
	 * Each launcher activity adds its package's ApplicationInfo, so a package with several
	 * launcher activities appears once per activity. Packages that can't be resolved show a toast
	 * and are skipped, and each list is then sorted by display label.
	 */
	public void updateAppsList() {
		_PM = getPackageManager();
		appslist = new ArrayList<ApplicationInfo>();
		musicApps = new ArrayList<ApplicationInfo>();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> availableActivities = _PM.queryIntentActivities(
				mainIntent, 0);
		for (ResolveInfo ri : availableActivities) {
			try {
				appslist.add(_PM.getApplicationInfo(ri.activityInfo.packageName,
						0));
			} catch (NameNotFoundException e) {
				_toast("err");
			}
		}
		Collections.sort(appslist,
				new ApplicationInfo.DisplayNameComparator(_PM));
		Intent musicIntent = new Intent(Intent.ACTION_MAIN, null);
		musicIntent.addCategory(Intent.CATEGORY_APP_MUSIC);
		availableActivities = _PM.queryIntentActivities(musicIntent, 0);
		for (ResolveInfo ri : availableActivities) {
			try {
				musicApps.add(_PM.getApplicationInfo(ri.activityInfo.packageName,
						0));
			} catch (NameNotFoundException e) {
				_toast("err");
			}
		}
		Collections.sort(musicApps,
				new ApplicationInfo.DisplayNameComparator(_PM));
	}

	/**
	 * In global mode it writes system settings: auto-rotate off and a user rotation of 270 degrees
	 * when reversed, or 0 otherwise. _reset forces rotation 0 without touching auto-rotate.
	 * Otherwise it only requests landscape or reverse landscape for this activity.
	 */
	public void orientationManager(boolean _reset) {
		if (SM.orientation_global) {
			int _flag = Surface.ROTATION_0;
			if(_reset)
				_flag = Surface.ROTATION_0;
			else
				if (SM.orientation_reverse) {
					Settings.System.putInt(getContentResolver(),
							Settings.System.ACCELEROMETER_ROTATION, 0);
					_flag = Surface.ROTATION_270;
				} else {
					Settings.System.putInt(getContentResolver(),
							Settings.System.ACCELEROMETER_ROTATION, 0);
					_flag = Surface.ROTATION_0;
				}
			Settings.System.putInt(getContentResolver(),
					Settings.System.USER_ROTATION, _flag);
		} else {
			int _flag = 0;
			if (SM.orientation_reverse)
				_flag = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			else
				_flag = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			setRequestedOrientation(_flag);
		}
	}

	/**
	 * Sets or clears the fullscreen window flag, so the status bar hides or shows at once.
	 */
	public void fullscreenManager(boolean _fullscreen) {
		if (_fullscreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Saves everything before finish; onPause and onDestroy will save again as the activity
	 * closes.
	 */
	public void exit() {
		SM.saveSettings(SettingsManager.SETTINGS_ALL);
		finish();
	}
	
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    // Scales by horizontal dpi over the 160 dpi baseline rather than by the display density;
	    // for example, with an xdpi of 320, 80 dp becomes 160 px.
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return px;
	}
}
