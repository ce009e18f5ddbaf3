/*
 * Loads and saves the app's state in a private SharedPreferences file named "settings", split into
 * sections chosen by an int flag. Callers read and write the public fields, call saveSettings to
 * persist them and loadSettings to refresh them. Both methods use the same keys and flag checks,
 * so a section is read back with the flag it was saved under. App lists and int arrays are stored
 * as strings joined by "|". The apps section of saveSettings expects loadSettings to have created
 * each list first.
 */
package fentabex.pipboyv2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SettingsManager {
	
	/**
	 * SETTINGS_ALL selects every section; each other flag selects exactly one, and an unmatched
	 * value selects none.
	 */
	static public int SETTINGS_ALL = 0;
	static public int SETTINGS_STATUS = 1;
	static public int SETTINGS_APPS = 2;
	static public int SETTINGS_DATA = 3;
	static public int SETTINGS_APP_SETTINGS = 4;
	
	
	public int menu_main;
	public int menu_sub;
	public int status_main;
	public boolean pone;
	public boolean showMediaControls;
	/**
	 * One list per slot, persisted under the keys "apps0" to "apps3".
	 */
	public List<ApplicationInfo>[] apps_container;
	public boolean playsounds;
	public boolean bright_global;
	public boolean orientation_reverse;
	public boolean orientation_global;
	public boolean fullscreen;
	public boolean visuals;
	public boolean allowBackKey;
	public boolean useOldMusicControl;
	
	/**
	 * Persisted as "|"-joined strings, so {5,3} is stored as "5|3".
	 */
	public int[] values_special;
	public int[] values_skills;
	
	public String name;
	public int level;
	
	private Context context;
	
	public SettingsManager(Context _ctx) {
		context = _ctx;
		
		// The array length of 4 fixes the number of "apps" keys; the lists themselves are created
		// in loadSettings.
		apps_container = new ArrayList[4];
	}
	
	public void loadSettings(int _flag) {
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		if(_flag == SETTINGS_ALL || _flag == SETTINGS_STATUS) {
			menu_main = settings.getInt("menu_main", 1);
			menu_sub = settings.getInt("menu_sub", 1);
			status_main = settings.getInt("status_main", 0);
			pone = settings.getBoolean("pone", false);
			showMediaControls = settings.getBoolean("showMediaControls", true);
		}
		
		if(_flag == SETTINGS_ALL || _flag == SETTINGS_APPS) {
			String tmp;
			PackageManager _PM = context.getPackageManager();
			
			for(int i = 0; i < apps_container.length; ++i) {
				// Each load replaces the list, so entries added since the last save are dropped.
				apps_container[i] = new ArrayList<ApplicationInfo>();
				
				// package names are stored joined by "|"
				tmp = settings.getString("apps" + String.valueOf(i), "");
				if(!tmp.equals("")) {
					String[] tmp2 = tmp.split(Pattern.quote("|"));
					
					for(int j = 0; j < tmp2.length; ++j) {
						try {
							// A package that is no longer installed is logged and skipped, so the
							// list can be shorter than what was stored, and the next save drops it
							// for good.
							apps_container[i].add(_PM.getApplicationInfo(tmp2[j], 0));
						} catch(PackageManager.NameNotFoundException e) {
							Log.v("App not found error", e.toString());
						}
					}
				}
			}
		}
		
		if(_flag == SETTINGS_ALL || _flag == SETTINGS_DATA) {
			name = settings.getString("name", "User");
			level = settings.getInt("level", 3);
			// With no stored value, "" splits into one empty entry that fails to parse, so the
			// array becomes {0}.
			values_special = getArrayFromString(settings.getString("values_special", ""));
			values_skills = getArrayFromString(settings.getString("values_skills", ""));
		}
		
		if(_flag == SETTINGS_ALL || _flag == SETTINGS_APP_SETTINGS) {
			playsounds = settings.getBoolean("playsounds", true);
			bright_global = settings.getBoolean("bright_global", true);
			orientation_reverse = settings.getBoolean("orientation_reverse", false);
			orientation_global = settings.getBoolean("orientation_global", false);
			fullscreen = settings.getBoolean("fullscreen", true);
			visuals = settings.getBoolean("visuals", true);
			allowBackKey = settings.getBoolean("allowBackKey", true);
			// Defaults to true only on API levels below ICE_CREAM_SANDWICH.
			useOldMusicControl = settings.getBoolean("useOldMusicControl", Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH);
		}
	}
	
	public void saveSettings(int _flag) {
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// All puts collect in one editor and are written together by the commit at the end.
		SharedPreferences.Editor es = settings.edit();
		
		if(_flag == SETTINGS_ALL || _flag == SETTINGS_STATUS) {
			es.putInt("menu_main", menu_main);
			es.putInt("menu_sub", menu_sub);
			es.putInt("status_main", status_main);
			es.putBoolean("pone", pone);
			es.putBoolean("showMediaControls", showMediaControls);
		}
		
		if(_flag == SETTINGS_ALL || _flag == SETTINGS_APPS) {
			String tmp;
			
			for(int i = 0; i < apps_container.length; ++i) {
				tmp = "";
				// Packages "a" and "b" join to "a|b"; an empty list stores "", which loadSettings
				// skips.
				for(int j = 0; j < apps_container[i].size(); ++j) {
					tmp += apps_container[i].get(j).packageName;
					if(j < apps_container[i].size() - 1) {
						tmp += "|";
					}
				}
				es.putString("apps" + String.valueOf(i), tmp);
			}
		}
		
		if(_flag == SETTINGS_ALL || _flag == SETTINGS_DATA) {
			es.putString("name", name);
			es.putInt("level", level);
			es.putString("values_special", makeArrayToString(values_special));
			es.putString("values_skills", makeArrayToString(values_skills));
		}
		
		if(_flag == SETTINGS_ALL || _flag == SETTINGS_APP_SETTINGS) {
			es.putBoolean("playsounds", playsounds);
			es.putBoolean("bright_global", bright_global);
			es.putBoolean("orientation_reverse", orientation_reverse);
			es.putBoolean("orientation_global", orientation_global);
			es.putBoolean("fullscreen", fullscreen);
			es.putBoolean("visuals", visuals);
			es.putBoolean("allowBackKey", allowBackKey);
			es.putBoolean("useOldMusicControl", useOldMusicControl);
		}
		
		// commit writes synchronously, so the values are stored when this method returns.
		es.commit();
	}
	
	private int[] getArrayFromString(String _str) {
		// The bar is quoted because it is regex alternation. split drops trailing empty entries,
		// so "7|" yields one value.
		String[] tmp = _str.split(Pattern.quote("|"));
		int[] output = new int[tmp.length];
		
		for(int i = 0; i < tmp.length; ++i) {
			try {
				// Any entry that fails to parse becomes 0, so "7|x|2" gives {7,0,2}.
				output[i] = Integer.valueOf(tmp[i]);
			} catch(Exception e) {
				output[i] = 0;
			}
		}
		
		return output;
	}
	
	/**
	 * An empty array gives "", which getArrayFromString reads back as {0} rather than as an empty
	 * array.
	 */
	private String makeArrayToString(int[] _arr) {
		String output = "";
		for(int i = 0; i < _arr.length; ++ i) {
			output += String.valueOf(_arr[i]);
			if(i < _arr.length - 1) {
				output += "|";
			}
		}
		return output;
	}
}
