/*
 * Menu screen with settings, about and log entries, each wired to its own click listener in
 * onCreate. The log entry is visible only when isDebugEnabled finds a settings file on external
 * storage that switches debug mode on, so the check runs once each time the screen is created.
 */
package com.garverix;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class MoreActivity
  extends Activity
{
	private RelativeLayout settingLayout;
	private RelativeLayout aboutLayout;
	private RelativeLayout logLayout;
	private static MoreActivity instance = null;
	
	public MoreActivity()
	{
		super();
		instance = this;
	}
	
	/** Debug mode is on when the settings file on external storage reads "DEBUG=ON". */
	private static boolean isDebugEnabled() 
	{
    // The settings file sits directly in the root of external storage.
    File settingFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "CoomixSetting");

		String setting = null;

		if (settingFile.exists()) {
			try {
				FileInputStream fileIn = new FileInputStream(settingFile);
				InputStreamReader inputRead = new InputStreamReader(fileIn);
				// Reads once into a 1024-character buffer, so only what that single read returns
				// is examined, and longer content is cut off.
				char[] buffer = new char[1024];
				int size = inputRead.read(buffer);
				if (size > 0) {
					setting = new String(buffer, 0, size);
				}
				inputRead.close();

			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			// The key has to be exactly the first five characters, with '=' at index 5. "DEBUG=ON"
			// (8 characters) passes, and so does "DEBUG=ON\n" because the value is trimmed, but
			// "DEBUG = ON" fails since its '=' is at index 6.
			if (setting != null 
					&& setting.length() >= 8
					&& setting.indexOf('=') == 5) {
				String key = setting.substring(0, 5);
				String value = setting.substring(setting.indexOf('=') + 1, setting.length());
				if (key.trim().equals("DEBUG")
						&& value.trim().equals("ON")) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
    setContentView(R.layout.more);
		
		settingLayout = (RelativeLayout)findViewById(R.id.more_setting);
		aboutLayout = (RelativeLayout)findViewById(R.id.more_about);
		logLayout = (RelativeLayout)findViewById(R.id.more_log);
		
		// GONE removes the log entry from the layout entirely instead of leaving a blank row.
		if (isDebugEnabled())
		{
		  logLayout.setVisibility(View.VISIBLE);
		}
		else
		{
		  logLayout.setVisibility(View.GONE);
		}
		
		settingLayout.setOnClickListener(new SettingsClickListener(this));
		aboutLayout.setOnClickListener(new MoreDialogClickListener(this));
		logLayout.setOnClickListener(new LogClickListener(this));
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
}
