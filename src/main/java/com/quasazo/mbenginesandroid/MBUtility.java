/*
 * Static helpers called from Unity. They read UTF-16LE text from assets or an expansion zip, list
 * folder entries, and answer locale, device, version and Play services questions. They also copy
 * media into shared folders and add it to the media store, open an email chooser, and schedule
 * local notifications through a lazily created controller. The static block captures the activity,
 * asset manager and package manager from UnityPlayer.currentActivity when the class loads, so
 * Unity's activity must exist before any method is called.
 */
package com.quasazo.mbenginesandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.provider.Settings.Secure;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quasazo.mbenginesandroid.notifications.MBLNController;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;

public class MBUtility 
{
	/**
	 * Both folder paths are fixed at class load from the external storage root; GetAlbumPath and
	 * GetVideoPath create the folders when they are missing.
	 */
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/Photo/Screenshots/";
	private static final String VIDEO_PATH = Environment.getExternalStorageDirectory() + "/Video/";

	private static Activity mContext;
	private static AssetManager mAsset;
	private static PackageManager mPm;
	/**
	 * Created with the application context on the first notification call and then reused.
	 */
	private static MBLNController mLN;
	
	static {
		mContext = UnityPlayer.currentActivity;
		mAsset = UnityPlayer.currentActivity.getAssets();
		mPm = UnityPlayer.currentActivity.getPackageManager();
		mLN = null;
	}
	
	//Local Notifications 
	public static void InvokeDelayedNotification(long seconds, String title, String content, boolean isRTL)
    {
    	if( mLN == null )
    	{
    		mLN = new MBLNController(mContext.getApplicationContext());
    	}
    	mLN.invokeDelayedNotification(seconds, title, content, isRTL);
    }

    public static void CancelAllNotifications(int total)
    {
    	if( mLN == null )
    	{
    		mLN = new MBLNController(mContext.getApplicationContext());
    	}
    	mLN.cancelAllNotifications(total);
    }

    
	/**
	 * Reads an asset into a buffer sized by available() and decodes it as UTF-16LE; an I/O error
	 * yields an empty string.
	 */
	public static String ReadAll(String filename)
	{
		String readString = "";
		
		try {
			InputStream stream = mAsset.open(filename);
			int size = stream.available();
			
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			// UTF-16LE takes two bytes per character, low byte first, so bytes 0x41 0x00 decode to
			// "A".
			readString = new String(buffer, "UTF-16LE"); 
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return readString;
	}
	
	public static String ReadAllFromObb(String filename)
	{
		String readString = "";
		
		try {
			// Opens the main expansion file for the current versionCode; the patch version 0 is
			// passed as well.
			ZipResourceFile zip = APKExpansionSupport.getAPKExpansionZipFile(mContext.getApplicationContext(), getAppVersion(), 0);
			// Both are null when there is no expansion file for this version or no such entry in it.
			InputStream stream = (zip != null) ? zip.getInputStream(filename) : null;
			if (stream == null) {
				return readString;
			}
			int size = stream.available();
			
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			readString = new String(buffer, "UTF-16LE"); 
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return readString;
	}

	/**
	 * The name argument is the zip file path and is used only when obbFile is true.
	 */
	public static String[] GetAllEntries(String name, String filePath, boolean obbFile)
	{
		if( obbFile )
		{
			return GetAllEntriesInObb(name, filePath);
		}
		else
		{
			return GetAllEntriesInAssets(filePath);
		}
	}

	/**
	 * Any entry whose name contains filePath anywhere is matched, and the text after filePath plus
	 * one separator is returned. Example: with "a/b", "x/a/b/c.png" gives "c.png", and "x/a/b" is
	 * skipped. Returns null on an I/O error.
	 */
	private static String[] GetAllEntriesInObb(String name, String filePath)
	{
		try {
			//Determine OBB file
			ZipResourceFile zip = new ZipResourceFile(name);
			//Get files in a folder
			ZipResourceFile.ZipEntryRO[] entries = zip.getAllEntries();
			Vector<String> ret = new Vector<String>();
			// The extra 1 skips the separator that follows filePath in each entry name.
			int len = filePath.length() + 1;
			for(ZipResourceFile.ZipEntryRO entry: entries)
			{
				int pos = entry.mFileName.indexOf(filePath);
				// The bound also admits an entry that ends exactly one character after filePath,
				// so "a/b/" with "a/b" yields "".
				if(pos != -1 && pos + len <= entry.mFileName.length())
				{
					ret.add(entry.mFileName.substring(pos + len));
				}
			}
			String[] result = new String[ret.size()];
			ret.toArray(result);
			return result;
		} catch (IOException e) {
			Log.d("MBUtility", "GetAllEntriesInObb failed with exception: " + e.getMessage());
			return null;
		}
	}
	
	private static String[] GetAllEntriesInAssets(String filePath)
	{
		try {
			// Returns the names inside the asset folder, or null on an I/O error.
			return mAsset.list(filePath);
		} catch (IOException e) {
			Log.d("MBUtility", "GetAllEntriesInAssets failed with exception: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Returns the default locale's language code, except for Chinese, which maps to "zh-Hans" when
	 * the country code contains "CN" and to "zh-Hant" otherwise (for example "TW"). Comparing
	 * against new Locale(...).getLanguage() means a legacy code that Locale substitutes, such as
	 * "in" for Indonesian, still matches and is returned as "id".
	 */
	public static String GetCurrentLanguage() 
	{
		String lang = Locale.getDefault().getLanguage();
		if (lang.equalsIgnoreCase((new Locale("zh")).getLanguage())) {
			// Here I am mapping android equivalent to ios zh-Hant and zh-Hans
			// 	Hans = Simplified, Hant = Traditional
			String subLang = GetCurrentLocale();
			if (subLang.contains("CN")) {
				// zh-Hans
				lang = "zh-Hans";				
			}
			else {
				// zh-Hant
				lang = "zh-Hant";				
			}
		}
		else if (lang.equalsIgnoreCase((new Locale("id")).getLanguage())) {
			// id = ID
			lang = "id";
		}
		else if (lang.equalsIgnoreCase((new Locale("vi")).getLanguage())) {
			// vi = VN
			lang = "vi";
		}
		else if (lang.equalsIgnoreCase((new Locale("th")).getLanguage())) {
			// th = TH
			lang = "th";
		}
		else if (lang.equalsIgnoreCase((new Locale("ms")).getLanguage())) {
			// ms = MY
			lang = "ms";
		}
		return lang;
	}

	public static String GetCurrentLocale()
	{
		return Locale.getDefault().getCountry();
	}
	
	public static String GetHardware()
	{
	    // Only Build.PRODUCT is reported, with a fixed prefix.
	    return "Hardware: " + Build.PRODUCT;
	}

	public static String GetModelName()
	{
	    // For example, product "p", device "d" and model "m" give "p_d_m".
	    return Build.PRODUCT + "_" + Build.DEVICE + "_" + Build.MODEL;
	}

	public static String GetUniqueDeviceId()
	{
		// Reads Secure.ANDROID_ID.
		return Secure.getString(mContext.getContentResolver(), Secure.ANDROID_ID);
	}	

	public static String GetOSVersion()
	{
		return "Android " + Build.VERSION.RELEASE;
	}

	/**
	 * Returns -1 when the lookup fails; ReadAllFromObb passes this value on as the expansion file
	 * version.
	 */
	public static int getAppVersion()
	{
		try {
			PackageInfo info = mPm.getPackageInfo(mContext.getPackageName(), 0);
			return info.versionCode;
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static String GetAppVersionName()
	{
		try {
			PackageInfo info = mPm.getPackageInfo(mContext.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "unknown";
	}

	public static ApplicationInfo GetApplicationInfo()
	{
		ApplicationInfo info = null;
		try {
			info = mPm.getApplicationInfo(mContext.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	public static boolean IsGooglePlayStoreInstalled()
	{
		// True if either store package name is installed.
		return IsPackageInstalled("com.android.vending") || IsPackageInstalled("com.google.market");
	}
	
	public static boolean IsPackageInstalled(String name) 
	{
		boolean isInstalled;
		try {
			mPm.getPackageInfo(name, 0);
			isInstalled = true;
		} catch (NameNotFoundException e) {
			isInstalled = false;
		}
		return isInstalled;
	}

	/**
	 * Returns true only when Play services reports SUCCESS. Otherwise, when willShowGamesUI is set
	 * and the error is user-resolvable, it shows the resolution dialog with request code 1, but
	 * still returns false. The version is fetched only for logging.
	 */
	public static boolean CheckGoogleApiAvailability(boolean willShowGamesUI)
	{
		boolean isReady = false;
		int version = GooglePlayServicesVersion();
		Log.d("MBUtility", "CheckGoogleApiAvailability 111: " + version);
		final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		if (apiAvailability != null) {
			Log.d("MBUtility", "CheckGoogleApiAvailability 222");
			int resultCode = apiAvailability.isGooglePlayServicesAvailable(mContext.getApplicationContext());
			if (resultCode != ConnectionResult.SUCCESS) {
				Log.d("MBUtility", "CheckGoogleApiAvailability 333");
				if (willShowGamesUI && apiAvailability.isUserResolvableError(resultCode)) {
					Log.d("MBUtility", "CheckGoogleApiAvailability 444");
					Dialog dialog = apiAvailability.getErrorDialog(mContext, resultCode, 1,
							new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Log.d("MBUtility", "CheckGoogleApiAvailability 555");
						}
					});
					dialog.show();
				}
				Log.d("MBUtility", "CheckGoogleApiAvailability 666");
			}
			else {
				Log.d("MBUtility", "CheckGoogleApiAvailability 777");
				isReady = true;
			}
		}

		return isReady;
	}
	
	/**
	 * Returns -1 when the Play services package is not installed.
	 */
	public static int GooglePlayServicesVersion()
	{
		try {
			PackageInfo info = mPm.getPackageInfo("com.google.android.gms", 0);
			return info.versionCode;
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Keeps the source file name, copies the file into the album folder and adds the copy to the
	 * media store.
	 */
	public static void SaveImageToPhotos(String filePath)
	{
		DoCopyfiles(filePath, GetAlbumPath() + new File(filePath).getName());
	}

	public static void SaveVideoToPhotos(String filePath)
	{
		DoCopyfiles(filePath, GetVideoPath() + new File(filePath).getName());
	}

	public static void SendMail(String subj, String content, String toAddress)
	{
		// ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email, and the
		// address comes from toAddress.
		Intent data=new Intent(Intent.ACTION_SENDTO);
		data.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		data.setData(Uri.parse("mailto:" + toAddress));
		data.putExtra(Intent.EXTRA_SUBJECT,subj);
		data.putExtra(Intent.EXTRA_TEXT,content);
		mContext.startActivity(Intent.createChooser(data, "Email:"));
	}
	
	/**
	 * Copies in 1 KB chunks and adds a row to the images table only when the copy completes. The
	 * row gets the current time as its capture date and a fixed image/jpeg type; on failure it
	 * only logs.
	 */
	private static void DoCopyfiles(String src, String dst)
	{
		boolean finish = false;

		try {
			int byteread = 0;
			FileInputStream input = new FileInputStream(src);
			FileOutputStream output = new FileOutputStream(dst);
			byte[] bt = new byte[1024];
			// read returns -1 at end of file, which ends the loop.
			while ((byteread = input.read(bt)) > 0) {
				output.write(bt, 0, byteread);
			}
			input.close();
			output.close();
			finish = true;
		} catch (Exception ex) {
			Log.d("MBUtility", "DoCopyfiles failed with exception: " + ex.getMessage());
		}
		
		if (finish) {
			ContentValues values = new ContentValues();
			values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
			values.put(Images.Media.MIME_TYPE, "image/jpeg");
			values.put(Images.ImageColumns.DATA, dst);
			mContext.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
		}
	}

	private static String GetAlbumPath()
	{
		File albumDir = new File(ALBUM_PATH);
		// Creates the folder and any missing parents on each call where it does not exist.
		if (!albumDir.exists()) {
			albumDir.mkdirs();
		}
		return ALBUM_PATH;
	}

	private static String GetVideoPath()
	{
		File videoDir = new File(VIDEO_PATH);
		if (!videoDir.exists()) {
			videoDir.mkdirs();
		}
		return VIDEO_PATH;
	}
}
