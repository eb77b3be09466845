package app.ui.writer;

import app.browser.util.AppPrefs;

import java.util.prefs.Preferences;

// The bank editor's settings (MainW), kept in their own preferences node.
public class AppPreferences 
	extends AppPrefs
{
	public static AppPreferences instance = new AppPreferences();
	
	private AppPreferences()
	{
		super();
		prefs = Preferences.userNodeForPackage(AppPreferences.class);
	}
	
	public static AppPreferences getInstance()
	{
		return instance;
	}
}
