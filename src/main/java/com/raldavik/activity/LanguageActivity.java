/*
 * Lets the user pick one of two interface languages from a list of flag images and names, then
 * applies and stores the choice. A row tap passes that row's Locale to switchLanguage, which
 * updates this app's resource configuration, saves a language tag under "locale" in the
 * "com.raldavik" preferences, and shows a confirmation dialog. Its OK button relaunches the
 * package's launch activity with CLEAR_TOP and sends message 1002 to the main handler. The refresh
 * image only closes the screen.
 */
package com.raldavik.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.raldavik.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LanguageActivity extends BaseActivity {
	
	private ImageView refresh;
	private ListView languagelist;
	/**
	 * image, text and customlocale are parallel arrays read at the same index; initview loops over
	 * image.length, so the other two need at least as many entries.
	 */
	private int[] image = new int[] {R.drawable.language_en,R.drawable.language_zh};
	private String[] text = new String[] {"English","繁體中文"};
	private Locale[] customlocale = new Locale[] {Locale.ENGLISH,Locale.TRADITIONAL_CHINESE};
	SimpleAdapter adapter;
	ArrayList<HashMap<String, Object>> listitem;
	Locale locale;
	
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.layout_language_activity);
	// initview has to run before the listener is set, because initview is what assigns refresh.
	initview();
	refresh.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	});
	}

	public void initview(){
		
		refresh = (ImageView)findViewById(R.id.language_refresh);
		languagelist = (ListView)findViewById(R.id.language_list);
		
		listitem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < image.length; i++) {
			// Each row also keeps its Locale under "locale"; the adapter binds only "image" and
			// "text", and the click handler reads the Locale back by position.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("image", image[i]);
			map.put("text", text[i]);
			map.put("locale", customlocale[i]);
			listitem .add(map);
		}
		adapter = new SimpleAdapter(getApplicationContext(), listitem,
				R.layout.item_language, new String[] { "image", "text" },
				new int[] { R.id.languageimage, R.id.languagetext });
		
		languagelist.setAdapter(adapter);
		languagelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped row, which is also the index into listitem because the
				// adapter shows listitem in order; for example, row 1 gives TRADITIONAL_CHINESE.
				switchLanguage((Locale)(listitem.get(arg2).get("locale")));
			}
		});
	
	
	}
	public void switchLanguage(Locale locale){
		Configuration config = getResources().getConfiguration();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The Configuration object returned by getResources is changed in place and then pushed
		// back with updateConfiguration, so later resource lookups use the new locale.
		config.locale = locale;
		getResources().updateConfiguration(config,dm);
		
		SharedPreferences sharedPreferences = getSharedPreferences("com.raldavik",MODE_PRIVATE);
		// keepLanguage stays null for any locale other than the three checked below.
		String keepLanguage=null;
		if(locale.equals(Locale.ENGLISH)){
			keepLanguage="english";
		}else if(locale.equals(Locale.SIMPLIFIED_CHINESE)){
			keepLanguage="simplechinese";
		}else if(locale.equals(Locale.TRADITIONAL_CHINESE)){
			keepLanguage="traditionalchinese";
				
		}
		
		// commit writes synchronously, so the tag is stored before the dialog can trigger the
		// restart.
		sharedPreferences.edit().putString("locale", keepLanguage).commit();
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
		.setTitle(" ")
		.setMessage((getResources().getString(R.string.Success)+"\r\n"+getResources().getString(R.string.Message)))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.OK),
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    		dialog.dismiss();
		                    		
		                    		try{
		                    			// Any exception in this block, including a null launch
		                    			// intent reaching addFlags, is caught and only printed;
		                    			// the dialog is already dismissed by then.
		                    			Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		                    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                    			startActivity(intent);
		                    			// Sent only after the launch activity has been started.
		                    			getMainHandler().sendEmptyMessage(1002);
		                    	    }
		                    		
		                    		catch (Exception e){
		                    			
		                    			e.printStackTrace();
		                    			
		                    		}
		                    }
		                });
		alertDialog.create();
		alertDialog.show();
	}
	/**
	 * The BaseActivity hooks that follow have no work to do on this screen.
	 */
	@Override
	protected void onInitEnd() {
		
	}
	@Override
	public void onVisible() {
		
	
	}
	@Override
	public void onInvisible() {
		
	}
}
