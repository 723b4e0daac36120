/*
 * Gathers device and network facts for an Android app and keeps small values in SharedPreferences.
 * The network queries read the active NetworkInfo and map its type to numeric codes.
 * getPhoneParameters and getPhoneParametersInStr combine those codes with manifest meta-data and
 * the device map from ServerConfig into request parameters, either as name/value pairs or as an
 * encoded query fragment. Portrait records are stored field by field in the
 * "PORTRAIT_CATEGORY_BLUE" preferences file, keyed by picture ID, with a ';'-separated ID list per
 * page that savePortrait extends and getPortrait and getPortraitIdsForPageNo read back. Plain int,
 * long and string values share the "shortcut" file, which checkCFGFile uses to reset a stored
 * server address and port when the month changes.
 */
package com.evtarix.mtFightLand;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.text.format.Time;

import com.gmogame.sdk.ServerConfig;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Every member is static and the class keeps no mutable state of its own, so callers must pass a
 * Context to each method.
 */
public class mtAndroidUtil {
	private static final String Tag = "mtAndroidUtil";
	
	/**
	 * Plain holder for one picture record: savePortrait writes these fields to preferences, and
	 * getPortrait rebuilds an instance from them.
	 */
	public static class Portrait
	{
        /**
         * Page whose ID list in preferences holds this picture; getPortrait treats a negative
         * stored value as "no record".
         */
        int    mBelongToPageNo;
        int 	mPicID;
        /**
         * Cost of the picture; a stored value below zero makes getPortrait return null.
         */
        int 	mPicCost;
        String  mPicMD5;
        String  mPicShowName;
        String  mPicUrl;
        String  mPicFileName;
		public int getBelongToPageNo() {
			return mBelongToPageNo;
		}
		public int getPicCost() {
			return mPicCost;
		}
		public String getPicFileName() {
			return mPicFileName;
		}
		public int getPicID() {
			return mPicID;
		}
		public String getPicMD5() {
			return mPicMD5;
		}
		public String getPicShowName() {
			return mPicShowName;
		}
		public String getPicUrl() {
			return mPicUrl;
		}

		public void setBelongToPageNo(int mBelongToPageNo) {
			this.mBelongToPageNo = mBelongToPageNo;
		}

		public void setPicCost(int mPicCost) {
			this.mPicCost = mPicCost;
		}
		public void setPicFileName(String mPicFileName) {
			this.mPicFileName = mPicFileName;
		}
		// 图片ID
		public void setPicID(int mPicID) {
			this.mPicID = mPicID;
		}
		public void setPicMD5(String mPicMD5) {
			this.mPicMD5 = mPicMD5;
		}
		public void setPicShowName(String mPicShowName) {
			this.mPicShowName = mPicShowName;
		}
		public void setPicUrl(String mPicUrl) {
			this.mPicUrl = mPicUrl;
		}
		@Override
		public String toString() {
			return "Portrait [mPicID=" + mPicID + ", mBelongToPageNo="
					+ mBelongToPageNo + ", mPicShowName=" + mPicShowName
					+ ", mPicUrl=" + mPicUrl + ", mPicMD5=" + mPicMD5
					+ ", mPicFileName=" + mPicFileName + ", mPicCost="
					+ mPicCost + "]";
		}
	}
	
	/**
	 * Lower RSSI bound in dBm; any reading at or below it maps to 0 percent.
	 */
	private static final int MIN_RSSI = -100;
	/**
	 * Upper RSSI bound in dBm; any reading at or above it maps to 100 percent.
	 */
	private static final int MAX_RSSI = -55;
	
	/**
	 * Writes the network kind to valueList[0] and a signal percentage to valueList[1], so the
	 * array needs at least two slots. Kinds are 9 for no network, 1 for Wi-Fi, 3 or 2 for mobile,
	 * and 0 when no branch matches. Returns 1 when the lookup finished and 0 when an exception was
	 * caught.
	 */
	static public int getSignalStrength(Context curContext, int[] valueList) {
		// Both slots are reset first, so a caught exception or an unmatched network type leaves 0
		// and 0 rather than stale values.
		valueList[0] = 0;
		valueList[1] = 0;		
		ConnectivityManager connectMag =(ConnectivityManager) curContext.getSystemService(
				Context.CONNECTIVITY_SERVICE);		
		int ret = 0;
		try {
			// The call sits inside the try, so a null ConnectivityManager surfaces as a caught
			// exception and the method returns 0.
			NetworkInfo info = connectMag.getActiveNetworkInfo();
			if (info == null || !info.isAvailable()) {
				valueList[0] = 9;//没有可用网络
			}
			else if(info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected())
			{
				valueList[0] = 1;//WIFI网络
				// A null WifiManager or WifiInfo leaves the percentage at 0 while the kind stays
				// 1.
				android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager)curContext.getSystemService(Context.WIFI_SERVICE);
		        if(wifiManager != null){
		        	WifiInfo curWifiInfo = wifiManager.getConnectionInfo();
		        	if(curWifiInfo != null){
		        		int wifi_level = 0;
		        		int rssi = curWifiInfo.getRssi();
		        		if (rssi <= MIN_RSSI) {
		        			wifi_level = 0;
		        		} else if (rssi >= MAX_RSSI) {
		        			wifi_level = 100;
		        		} else {
		        			int inputRange = (MAX_RSSI - MIN_RSSI);
		        			int outputRange = (100 - 0);
		        			// Linear map of the 45 dB span onto 0..100, done in float and then
		        			// truncated. For example, rssi -70 gives (30 * 100) / 45 = 66.67,
		        			// which becomes 66.
		        			wifi_level = (int)((float)(rssi - MIN_RSSI) * outputRange / inputRange);
		        		}
		        		valueList[1] = wifi_level;//信号百分比
		        	}
		        }
			}
			else if(info.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				// Mobile networks without extra info keep kind 0 and percentage 0, because both
				// assignments sit inside this null check.
				String networkName = info.getExtraInfo();
				if (networkName != null) {
					// The match is case-sensitive on the lowercase "3g"; every other non-null
					// name, including a 4G one, is reported as 2.
					if (networkName.contains("3g")) {	
						valueList[0] = 3;//3G网络
					}
					else 
					{
						valueList[0] = 2;//2G网络
					}
					// Mobile connections get a fixed 70 percent; no radio signal level is read
					// here.
					valueList[1] = 70;//信号百分比
				}
			}
			// Reached only when no exception occurred, whichever branch ran.
			ret = 1;
		} catch (Exception e) {
			Log.i("DDZ", "[Android]getConnectivityState : Exception");
			e.printStackTrace();
		}
		return ret;
	}
	
	
	/**
	 * Classifies the active connection as 0 (none), 10 (Wi-Fi), 20 (mobile), 30 (mobile whose
	 * extra info contains "3g") or 40 (contains "4g"). Wi-Fi that is available but not connected,
	 * and any other network type, give 0.
	 */
	static public int getCurrentConnection(Context curContext) {
		int ret = 0; //0, no available connection, 10: connect by WIFI, 20: connect by GPRS, 30, 3G, 40, 4G
		ConnectivityManager connectMag =(ConnectivityManager) curContext.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		
		try {
			NetworkInfo info = connectMag.getActiveNetworkInfo();
			if(info == null || !info.isAvailable())
			{
				Log.i("DDZ", "getConnectivityState : ret = MT_CONNECTIVITY_NOTOPEN");
			}
			else if(info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected())
			{
				Log.i("DDZ", "getConnectivityState : ret = MT_CONNECTIVITY_WIFI");
				ret = 10;
			}
			else if(info.getType() == ConnectivityManager.TYPE_MOBILE)
			{				
				Log.i("DDZ", "getConnectivityState : ret = MT_CONNECTIVITY_GPRS");
				ret = 20;
				// The "3g" test runs before "4g", so a name containing both yields 30.
				if (info.getExtraInfo() != null) {
					Log.i("SJK++", info.getExtraInfo() + "");
					if (info.getExtraInfo().contains("3g")) {
						ret = 30;
					}
					else if (info.getExtraInfo().contains("4g")) {
						ret = 40;
					}
				}
			}
		} catch (Exception e) {
			Log.i("DDZ", "[Android]getConnectivityState : Exception");
			e.printStackTrace();
			// Any failure is reported as having no connection.
			ret = 0;
		}
		return ret;
	}

	/**
	 * Returns the installed versionCode, or 0 when the package manager cannot find this package.
	 */
	static public int getVersionCode(Context context) {
		
		Log.i(Tag, "mtAndroidUtil:getVersionCode");
		
		int versionCode = 0;
		
		// 获取packagemanager的实例
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			Log.i(Tag, "mtAndroidUtil:getVersionCode -> versionCode = " + packInfo.versionCode);
			
			versionCode = packInfo.versionCode;
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(Tag, "mtAndroidUtil:getVersionCode -> error!!!");
			e.printStackTrace();
		}
		
		return versionCode;
	}
	
    
    /**
     * Same lookup as getVersionCode, but returns versionName and gives null on failure.
     */
    static public String getVersionName(Context context) {
    	
    	Log.i(Tag, "mtAndroidUtil:getVersionName");
    	
        String versionName = null;
        
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			Log.i(Tag, "mtAndroidUtil:getVersionName -> versionName = " + packInfo.versionName);
			
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(Tag, "mtAndroidUtil:getVersionName -> error!!!");
			e.printStackTrace();
		}

        return versionName;
    }


    /**
     * Builds the ordered name/value list sent to the server. Returns null when ServerConfig's
     * device map is null or empty, or when the package lookup fails. The meta-data bundle is read
     * without a null check, and only NameNotFoundException is caught.
     */
    static public List getPhoneParameters(Context curContext)
    {
        List<NameValuePair> phoneParameters = null;

        // The device map provides the versionCode, imei, imsi, deviceId, lcdw, lcdh and pkm values
        // used below; a missing key yields a null value in its pair.
        Map<String, String> stMap = ServerConfig.getInstance(curContext).deviceParams;

        if(stMap != null && !stMap.isEmpty())
        {
            try {
                ApplicationInfo info = curContext.getPackageManager().getApplicationInfo(
                        curContext.getPackageName(), PackageManager.GET_META_DATA);

                if(info != null)
                {
                    phoneParameters = new ArrayList<NameValuePair>();
                    phoneParameters.add(new BasicNameValuePair("package_name", curContext.getPackageName()));
                    // The vendor and patch IDs use Bundle.getInt, so an absent meta-data key is
                    // sent as "0".
                    phoneParameters.add(new BasicNameValuePair("company_name", info.metaData.getString("PARAM_VTNAME")));
                    phoneParameters.add(new BasicNameValuePair("vendor_id", String.valueOf(info.metaData.getInt("PARAM_VTID"))));
                    phoneParameters.add(new BasicNameValuePair("pacth_id", String.valueOf(info.metaData.getInt("PARAM_SVID"))));
                    // A missing or zero SERVER meta-data value selects the first host; any other
                    // integer selects the second.
                    if (info.metaData.getInt("SERVER") == 0) {
                        phoneParameters.add(new BasicNameValuePair("domain_name", "www.gameserver.example"));
					}
                    else {
                        phoneParameters.add(new BasicNameValuePair("domain_name", "test.gameserver.example"));
					}
                    // The user ID is always sent as "0" from here.
                    phoneParameters.add(new BasicNameValuePair("user_id", "0"));
                    phoneParameters.add(new BasicNameValuePair("old_version", stMap.get("versionCode")));
                    phoneParameters.add(new BasicNameValuePair("IMEI", stMap.get("imei")));
                    phoneParameters.add(new BasicNameValuePair("IMSI", stMap.get("imsi")));
                    phoneParameters.add(new BasicNameValuePair("device_id", stMap.get("deviceId")));
                    phoneParameters.add(new BasicNameValuePair("screen_width", stMap.get("lcdw")));
                    phoneParameters.add(new BasicNameValuePair("screen_height", stMap.get("lcdh")));
                    phoneParameters.add(new BasicNameValuePair("android_ver", mtAndroidNativeBright.getPlatformVer()));
                    phoneParameters.add(new BasicNameValuePair("pkm", stMap.get("pkm")));
                    // Only codes 10, 20 and 30 get their own value. Code 40 (4G) therefore falls
                    // to "0", the same as no connection.
                    int connectState = getCurrentConnection(curContext);
                    if (connectState == 10) {
                        phoneParameters.add(new BasicNameValuePair("connectivity", "1"));
					}
                    else if (connectState == 20){
                        phoneParameters.add(new BasicNameValuePair("connectivity", "2"));
					}
                    else if (connectState == 30){
                        phoneParameters.add(new BasicNameValuePair("connectivity", "3"));
					}
                    else {
                        phoneParameters.add(new BasicNameValuePair("connectivity", "0"));
					}
                }

                // When the lookup succeeds, this logs every collected value, including the device
                // identifiers.
                Log.i(Tag, "mtAndroidUtil:getPhoneParameters -> PhoneParameters = " + phoneParameters);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(Tag, "mtAndroidUtil:getPhoneParameters -> get parameters fail!!!");
                e.printStackTrace();
            }
        }

        return phoneParameters;
    }
    
    
    /**
     * Produces the parameters as a URL-encoded query fragment, for example
     * "&company_name=X&vendor_id=12&pacth_id=3&imei=...&connectivity=1". Every pair starts with
     * '&', so callers append the fragment to a URL that already has a query. Returns null in the
     * same cases as getPhoneParameters.
     */
    static public String getPhoneParametersInStr(Context curContext)
    {
        String phoneParameters = null;

        Map<String, String> stMap = ServerConfig.getInstance(curContext).deviceParams;

        if(stMap != null && !stMap.isEmpty())
        {
            try {
                ApplicationInfo info = curContext.getPackageManager().getApplicationInfo(
                        curContext.getPackageName(), PackageManager.GET_META_DATA);

                if(info != null)
                {
                	phoneParameters = new String();
                    // Keys and values go through URLEncoder with UTF-8, so spaces become '+' and
                    // reserved characters become %XX escapes.
                    phoneParameters += "&";
                    phoneParameters += URLEncoder.encode("company_name", "UTF-8"); 
                    phoneParameters += "=";
                    phoneParameters += URLEncoder.encode(info.metaData.getString("PARAM_VTNAME"), "UTF-8");
                    
                    
                    phoneParameters += "&";
                    phoneParameters += URLEncoder.encode("vendor_id", "UTF-8");
                    phoneParameters += "=";
                    phoneParameters += URLEncoder.encode(String.valueOf(info.metaData.getInt("PARAM_VTID")), "UTF-8");

                    phoneParameters += "&";
                    phoneParameters += URLEncoder.encode("pacth_id", "UTF-8");
                    phoneParameters += "=";
                    phoneParameters += URLEncoder.encode(String.valueOf(info.metaData.getInt("PARAM_SVID")), "UTF-8");

                    
                    // Unlike getPhoneParameters, this sends every entry of the device map under
                    // its own key. The order follows the map's iteration order.
                    Set<Map.Entry<String, String>> mapSet = stMap.entrySet(); 
                    for (Map.Entry<String, String> entry : mapSet) {
                    	if (entry != null) {
                	        phoneParameters += "&";
                	        phoneParameters += URLEncoder.encode(entry.getKey(), "UTF-8");
                	        phoneParameters += "=";
                	        // A null map value is sent as an empty string rather than skipped.
                	        phoneParameters += URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8");
						}
					}

                    // Uses the same code-to-value mapping as getPhoneParameters, so 4G is again
                    // sent as "0".
                    int connectState = getCurrentConnection(curContext);
                    phoneParameters += "&";
                    phoneParameters += URLEncoder.encode("connectivity", "UTF-8");
                    phoneParameters += "=";
                    if (connectState == 10) {
                    	phoneParameters += URLEncoder.encode("1", "UTF-8");
					}
                    else if (connectState == 20){
                    	phoneParameters += URLEncoder.encode("2", "UTF-8");
					}
                    else if (connectState == 30){
                    	phoneParameters += URLEncoder.encode("3", "UTF-8");
					}
                    else {
                    	phoneParameters += URLEncoder.encode("0", "UTF-8");
					}
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }

        return phoneParameters;
    }  
    
    /**
     * Adds the picture's ID to its page list and writes all of its fields, keyed by ID, in one
     * commit. IDs are never removed from any page list here: saving an existing ID under a new
     * page also leaves it in the old page's list.
     */
    static public void savePortrait(Context context, Portrait curPortrait)
    {
    	// String literals are interned, so every call locks the same object. This serialises the
    	// read-append-write of a page list across threads; readers such as getPortrait do not take
    	// this lock.
    	synchronized ("mtAndroidUtil.savePortrait") {
    		int tmpPageNo = curPortrait.getBelongToPageNo();
    		int tmpPicID = curPortrait.getPicID();
    		String tmpPicUrl = curPortrait.getPicUrl();
    		String tmpPicFileName = curPortrait.getPicFileName();
    		String tmpPicMD5 = curPortrait.getPicMD5();
    		String tmpPicShowName = curPortrait.getPicShowName();
    		int tmpPicCost = curPortrait.getPicCost();
    		
    		String newPicIDString = String.valueOf(tmpPicID);
    		
    		String orgPicIDString = getPortraitIdsForPageNo(context, tmpPageNo);
    		
    		// An absent or empty list is replaced by the new ID alone.
    		if(orgPicIDString != null 
    				&& orgPicIDString.length() > 0 )
    		{
    			// IDs are ';'-separated, so compare whole entries
    			if(!(";" + orgPicIDString + ";").contains(";" + newPicIDString + ";"))
    			{
    				// For example, list "3;112" and new ID 12: ";3;112;" does not contain ";12;",
    				// so the list becomes "3;112;12". Re-saving ID 3 leaves it unchanged.
    				orgPicIDString += ";";
        			orgPicIDString += newPicIDString;	
    			}
    		}
    		else
    		{
    			orgPicIDString = newPicIDString;
    		}
    		
    		SharedPreferences sharedPref = null;
    		sharedPref = context.getSharedPreferences("PORTRAIT_CATEGORY_BLUE", Context.MODE_PRIVATE);
    		
    		String key = "PORTRAIT_PAGE_NO:" + String.valueOf(tmpPageNo);
    		SharedPreferences.Editor editor = sharedPref.edit();
    		editor.putString(key, orgPicIDString);
    		
    		// Per-picture keys are "<FIELD>:<id>", so saving the same ID again overwrites that
    		// picture's fields.
    		editor.putInt("PICTURE_BELONG_TO_PAGENO:" + tmpPicID, tmpPageNo);
    		editor.putInt("PICTURE_ID:" + String.valueOf(tmpPicID), tmpPicID);
    		editor.putString("PICTURE_URL:" + tmpPicID, tmpPicUrl);
    		editor.putString("PICTURE_FILENAME:" + tmpPicID, tmpPicFileName);
    		editor.putString("PICTURE_MD5:" + tmpPicID, tmpPicMD5);
    		editor.putString("PICTURE_SHOW_NAME:" + tmpPicID, tmpPicShowName);
    		editor.putInt("PICTURE_COST:" + tmpPicID, tmpPicCost);
    		// commit writes synchronously before the lock is released, so the next caller reads
    		// the updated list.
    		editor.commit();
		}
    }
    
    /**
     * Rebuilds a Portrait from the per-ID keys, or returns null when the record is incomplete. The
     * stored "PICTURE_ID" entry is not read; the argument supplies the ID.
     */
    static public Portrait getPortrait(Context context, int curPicID)
    {
    	Portrait curPortrait = null;
    	
    	SharedPreferences sharedPref = null;
    	sharedPref = context.getSharedPreferences("PORTRAIT_CATEGORY_BLUE", Context.MODE_PRIVATE);
    	
    	// A -1 default marks a missing page or cost, and the check below rejects any negative
    	// value.
    	int tmpPageNo = sharedPref.getInt("PICTURE_BELONG_TO_PAGENO:" + curPicID, -1);
    	String tmpPicUrl = sharedPref.getString("PICTURE_URL:" + curPicID, null);
    	String tmpPicFileName = sharedPref.getString("PICTURE_FILENAME:" + curPicID, null);
    	String tmpPicMD5 = sharedPref.getString("PICTURE_MD5:" + curPicID, null);
    	String tmpPicShowName = sharedPref.getString("PICTURE_SHOW_NAME:" + curPicID, null);
    	int tmpPicCost = sharedPref.getInt("PICTURE_COST:" + curPicID, -1);
    	
    	// File name, MD5 and show name must all be present; the URL may be null and is copied as
    	// is.
    	if(tmpPageNo >= 0 && tmpPicCost >= 0
    			&& tmpPicFileName != null && tmpPicMD5 != null && tmpPicShowName != null)
    	{
    		curPortrait = new Portrait();
    		curPortrait.setBelongToPageNo(tmpPageNo);
    		curPortrait.setPicID(curPicID);
    		curPortrait.setPicCost(tmpPicCost);
    		curPortrait.setPicFileName(tmpPicFileName);
    		curPortrait.setPicMD5(tmpPicMD5);
    		curPortrait.setPicShowName(tmpPicShowName);
    		curPortrait.setPicUrl(tmpPicUrl);
    		
    		Log.i(Tag, "mtAndroidUtil:getPortrait -> " + curPortrait.toString());
    	}
    	
    	return curPortrait;
    }
    
    /**
     * Returns the ';'-separated ID string for the page, or null if nothing was saved for it.
     */
    static public String getPortraitIdsForPageNo(Context context, int curPageNo) {
    	String key = "PORTRAIT_PAGE_NO:" + String.valueOf(curPageNo);
    	
    	SharedPreferences sharedPref = null;
        
        sharedPref = context.getSharedPreferences("PORTRAIT_CATEGORY_BLUE", Context.MODE_PRIVATE);
		
        return sharedPref.getString(key, null);
	}

    /**
     * Reads from the shared "shortcut" file; an absent key yields the string "0", not null.
     */
    static public String getStringValuebyKey(Context curContext, String key)
    {

    	SharedPreferences sharedPref = null;
	    
		sharedPref = curContext.getSharedPreferences("shortcut", Context.MODE_PRIVATE);
		
		String strValue =  sharedPref.getString(key, "0");
		
		Log.i("DDZ--", "setIntValuebyKey" + key + "=" + strValue);
		
		return strValue;
    }
    
    /**
     * An absent key yields 0, which checkCFGFile relies on for its first-run comparison.
     */
    static public int getIntValuebyKey(Context curContext, String key)
    {

    	SharedPreferences sharedPref = null;
	    
		sharedPref = curContext.getSharedPreferences("shortcut", Context.MODE_PRIVATE);
		
		int curValue = sharedPref.getInt(key, 0);
		
		Log.i("DDZ--", "getIntValuebyKey" + key + "=" + curValue);
		
		return curValue;
    }
    
    /**
     * The primitive is autoboxed on return, so the result is never null; an absent key yields 0.
     */
    static public Long getLongValuebyKey(Context curContext, String key)
    {

    	SharedPreferences sharedPref = null;
	    
		sharedPref = curContext.getSharedPreferences("shortcut", Context.MODE_PRIVATE);
		
		long curValue = sharedPref.getLong(key, 0);
		
		Log.i(Tag, "mtAndroidUtil:getLongValuebyKey" + key + "=" + curValue);
        

		return curValue;
    }

    
    /**
     * commit writes synchronously, so a following getIntValuebyKey sees the new value.
     */
    static public void setIntValuebyKey(Context curContext, String key, int curValue)
    {
    	Log.i("DDZ--", "setIntValuebyKey" + key + "=" + curValue);
    	
    	SharedPreferences sharedPref = null;
	    
		sharedPref = curContext.getSharedPreferences("shortcut", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(key, curValue);
		
		Log.i("DDZ--", "setIntValuebyKey2" + key + "=" + curValue);
		
		editor.commit();
    }
    
    static public void setLongValuebyKey(Context curContext, String key, long curValue)
    {
    	Log.i(Tag, "mtAndroidUtil:setLongValuebyKey" + key + "=" + curValue);
    	
    	SharedPreferences sharedPref = null;
	    
		sharedPref = curContext.getSharedPreferences("shortcut", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong(key, curValue);
		
		Log.i(Tag, "mtAndroidUtil:setLongValuebyKey2" + key + "=" + curValue);
		
		editor.commit();
    }

    /**
     * Stores a string in the "shortcut" file and commits synchronously; getStringValuebyKey reads
     * it back.
     */
    static public void setStingValuebyKey(Context curContext, String key, String curValue)
    {
    	Log.i("DDZ--", "setIntValuebyKey" + key + "=" + curValue);
    	
    	SharedPreferences sharedPref = null;
	    
		sharedPref = curContext.getSharedPreferences("shortcut", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(key, curValue);
		
		Log.i("DDZ--", "setIntValuebyKey2" + key + "=" + curValue);
		
		editor.commit();
    } 

    /**
     * Clears the stored "SEVET_IP" and "SEVER_PORT" once per calendar month, then records the
     * current month in "SAVE_MOUTH".
     */
    static public void checkCFGFile(Context curContext) {
		Log.i(Tag, "mtAndroidUtil:checkCFGFile");
		boolean is_month_change = false;
		// The month is taken in the fixed "GMT+8" zone, not the device zone, so the rollover
		// follows that offset.
		Time curTime = new Time("GMT+8");
		curTime.setToNow();
		// Time.month is zero-based, so adding 1 gives 1..12. This can never equal the default 0,
		// so the first run always resets.
		int nCurMonth = curTime.month + 1;
		
		Log.i(Tag, "mtAndroidUtil:checkCFGFile -> month_now = " + nCurMonth);
		Log.i(Tag, "mtAndroidUtil:checkCFGFile -> month_save = " + getIntValuebyKey(curContext, "SAVE_MOUTH"));
		
		// Only the month is compared. For example, saved 3 and now 4 triggers a reset, but the
		// same month a year later does not.
		if (getIntValuebyKey(curContext, "SAVE_MOUTH") != nCurMonth) {
			is_month_change = true;
		}
	
		if (is_month_change) {
			
			setLongValuebyKey(curContext, "SEVET_IP", 0);
			
			setIntValuebyKey(curContext, "SEVER_PORT", 0);
	
			// The month is written last, after the address and port have been cleared.
			setIntValuebyKey(curContext, "SAVE_MOUTH", nCurMonth);
		}
	}

    /**
     * Returns an HTTP proxy built from the system default host and port on a mobile connection
     * that has a default host. It returns null on Wi-Fi, when no network is available, for other
     * network types, or when no host is set.
     */
    public static Proxy detectProxy(Context context) {
		
		// 获得连接管理器
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// 获得活动的网络信息
		NetworkInfo ni = connManager.getActiveNetworkInfo();
		
		// 是否连接
		if (ni != null && ni.isAvailable()) {
		
			// 获得网络类型
			int type = ni.getType();
			
			// 判断类型是否为WIFI
			if (type == ConnectivityManager.TYPE_WIFI) {
				// Wi-Fi connections are used without a proxy.
				return null;
			}
			
			// 判断是否为GPRS移动网络
			if (type == ConnectivityManager.TYPE_MOBILE) {
				
				// 获得默认主机
				String host = android.net.Proxy.getDefaultHost();
				
				// 获得默认端口
				int port = android.net.Proxy.getDefaultPort();
				
				// 如果主机存在
				if (host != null) {
					// 创建主机地址对象
					InetSocketAddress isa = new InetSocketAddress(host, port);
					
					// 获得代理对象
					Proxy proxy = new Proxy(Proxy.Type.HTTP, isa);
					
					// 返回代理对象
					return proxy;
				}
			}
		}
		
		// 不存在代理，返回空
		
		return null;
	}
}
