/*
 * Keeps per-install usage state in the app's default shared preferences: the first-install time,
 * counts of app starts and uses, and a rated flag. Building an instance loads or initialises these
 * values, and the increment and setter methods write each change straight back with commit. Day
 * counts are derived from the current clock against the stored install time or a fixed timestamp.
 */
package com.quarotro.lm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LicenceManager
{
    public static final int LicenceManagerVersion = 1;
    private SharedPreferences.Editor editor;
    public SharedPreferences myPrefs;
    public long numAppStarts;
    public long numUses;
    public boolean hasAcceptedEULA;
    public boolean hasShownEULA;
	public boolean hasAcceptedPrivacyPolicy;
    public boolean hasShownPrivacyPolicy;
    public boolean hasRated;
    public long installDate;
	// Timestamps in milliseconds since the Unix epoch.
	static final long MARCH30_2011 = 1301488571540L;
	static final long ts20110416 = 1302951506000L;
	static final long ts20110424 = 1303647619000L;
	static final long ts20110503 = 1304374128000L;
	static final long ts20110531 = 1306870102000L;
	static final long ts20110618 = 1308375179000L;
	static final long ts20110714 = 1310661370000L;
	static final long ts20110819 = 1313782781000L;
	static final long ts20111231 = 1325375999000L;
	static final long ts20120331 = 1333152000000L;
	static final long ts20130131 = 1359590400000L;
	static final long ts20131231 = 1388444400000L;
	static final long NINETY_AHEAD = 1396220400000L;
	public static final long DAY = 24*60*60*1000L;
	
	public static final long EXPIRY_DATE = ts20131231;
	
    /**
     * Whole days from now until NINETY_AHEAD; division truncates toward zero, so 2.5 days left
     * gives 2, and the result turns negative once that time has passed.
     */
    public static final int getDaysLeft() {
        long ux_now = System.currentTimeMillis();
        return (int) ((NINETY_AHEAD - ux_now)/DAY);
    }
    
    public LicenceManager(Context context)
    {
    	
        myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = myPrefs.edit();
        // Each construction records the install time if it is still unset and counts one more app
        // start, so creating several instances inflates numAppStarts.
        setInstallDate();
        incrementNumAppStarts();
        numUses = myPrefs.getLong("numUses", 0L);
        hasRated = myPrefs.getBoolean("hasRated", false);
    }
    
    public final void setInstallDate()
    {
        installDate = myPrefs.getLong("installDate", 0L);
        // A stored zero, or a missing key, means no install time was ever written, so the current
        // time becomes the install time.
        if (installDate == 0L)
        {
            installDate = System.currentTimeMillis();
            editor.putLong("installDate", installDate);
            editor.commit();
        }
    }

    public final void incrementNumUses()
    {
        // Reads the stored count rather than the field, so the increment builds on the last
        // committed value.
        numUses = 1 + myPrefs.getLong("numUses", 0L);
        editor.putLong("numUses", numUses);
        editor.commit(); 
    }

    public final void incrementNumAppStarts()
    {
        numAppStarts = 1 + myPrefs.getLong("numAppStarts", 0L);
        editor.putLong("numAppStarts", numAppStarts);
        editor.commit(); 
    }

    public final int getDaysSinceInstall()
    {
        long currentTime = System.currentTimeMillis();
        // Whole elapsed days, truncated: 47 hours since install gives 1.
        return (int) ((currentTime - installDate)/DAY);
    }
    
    public final void setHasRated(boolean data)
    {
    	// Keeps the field and the stored flag in step.
    	hasRated = data;
    	editor.putBoolean("hasRated", data);
    	editor.commit();
    }
    
}
