/*
 * Reads and writes ints and strings in a private preferences file through one instance per
 * process, created by the first getInstance call. Each setter commits synchronously before
 * returning. Free-trial values are read lazily and cached in static fields, where -1 or null means
 * not yet loaded, and each setter refreshes its cache before committing. isFreeTrialExpired and
 * getFtTimeLeft both work from the stored next-allowed timestamp in dateFormat's pattern.
 */
package com.al.obvilix.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Single holder of the "fpcpref" preferences file; several static fields double as in-memory
 * caches of stored values, and others hold the game thread's screen state and drawing flags.
 */
public class AppPreferences {
	
	private static AppPreferences instance;	
	private Context context;
	public SharedPreferences prefs;
	
	private AppPreferences(Context ctx) {
		prefs = ctx.getSharedPreferences("fpcpref",Context.MODE_PRIVATE);
		context = ctx;
	}
	
	/**
	 * Later calls ignore their context and return the first instance.
	 */
	public static AppPreferences getInstance(Context ctx){
		if (instance==null){
			instance=new AppPreferences(ctx);
		}
		return instance;

	}
	
	public static boolean adsDisabled=false;
	public static boolean firstRun=false;
	public static int screenState=-1;
	public int getLocale(){
		return prefs.getInt("localepref", -1);
	}
	public void setLocale(int locale){
		Editor editor=prefs.edit();
		editor.putInt("localepref", locale);
		editor.commit();
	}
	
	public static int singleCache=-1;
	public int getSinglePref(){
		return prefs.getInt("singlepref", 0);
	}
	public void setSinglePref(int result){
		Editor editor=prefs.edit();
		editor.putInt("singlepref", result);
		editor.commit();
	}
	
	public static boolean frameCurrent=false;
	public String getMultiPref(){
		return prefs.getString("multipref", "");
	}
	public void setMultiPref(String result){
		Editor editor=prefs.edit();
		editor.putString("multipref", result);
		editor.commit();
	}

	public static boolean skipIdleFrames=false;
	public static int ftTimeCache=-1;
	public int getFtTime(){
		// A stored -1 looks the same as the not-loaded marker, so it is re-read on each call.
		if (ftTimeCache==-1)
			ftTimeCache=prefs.getInt("fttimepref", 15*60*1000);
		return ftTimeCache;
	}
	public void setFtTime(int msec){
		Editor editor=prefs.edit();
		ftTimeCache=msec;
		editor.putInt("fttimepref", msec);
		editor.commit();
	}
	
	public static int ftStatusCache=-1;
	public int getFtStatus(){
		if (ftStatusCache==-1)
			ftStatusCache=prefs.getInt("ftstatuspref", 0);
		return ftStatusCache;
	}
	public void setFtStatus(int status){
		Editor editor=prefs.edit();
		ftStatusCache=status;
		editor.putInt("ftstatuspref", status);
		editor.commit();
	}

	public SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public boolean isFreeTrialExpired(){
		boolean result=false;
		if (ftNextCache==null)
			ftNextCache=getFtNext();
		Calendar local=Calendar.getInstance();
		String next=dateFormat.format(local.getTime());	

		// Plain string comparison works because the pattern is fixed-width, zero-padded and
		// ordered from year to second; reaching the stored moment exactly counts as expired.
		result=next.compareTo(ftNextCache)>-1;
		if (result)
		{
			// Expiry immediately sets the next allowed moment to one day from now, so a second
			// call soon after returns false.
			local.add(Calendar.DAY_OF_MONTH, 1);
			setFtNext(dateFormat.format(local.getTime()));
		}
		return result;		
	}
	
	public static String ftNextCache=null;
	public String getFtNext(){
		return prefs.getString("ftnpref", "");
	}
	/**
	 * Milliseconds until the stored moment; negative once it has passed, or -1 if the stored text
	 * does not parse.
	 */
	public long getFtTimeLeft(){
		Calendar next=Calendar.getInstance();
		Calendar now=Calendar.getInstance();
		long result=-1;
		try {
			next.setTime(dateFormat.parse(getFtNext()));
			
			result=next.getTimeInMillis()-now.getTimeInMillis();
			Log.d("GameProperty", "next:"+dateFormat.format(next.getTime()));
			Log.d("GameProperty", "now:"+dateFormat.format(now.getTime()));
			Log.d("GameProperty", "getNextFreeTrialTimeLeft:"+result);
		} catch (ParseException e) {
			Log.e("GameProperty", e.getMessage());
		}		
		return result;
	}
	public void setFtNext(String date){
		Editor editor=prefs.edit();
		ftNextCache=date;
		editor.putString("ftnpref", date);
		editor.commit();
	}

	public static boolean soundOn=true;
	public static boolean vibrateOn=false;
}
