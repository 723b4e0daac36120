/*
 * Collects the static methods a native C++ game layer can reach on the Android side, and declares
 * the native methods that call back into that layer. All shared state is three static references:
 * the main activity, a plain Handler and a Cocos2dxHandler, each filled in by its setter. Methods
 * without a null check need these set before they run. Queries such as manifest meta-data, storage
 * directories, device identifiers and network state are answered directly from the activity.
 * Downloads, installs, web pages, login and sharing are posted as Messages to the Handler, while
 * payment, install notices, update results and picture notices go to the Cocos2dxHandler.
 */
package com.evtarix.mtFightLand;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.evtarix.utils.common.FileUtils;
import com.gmogame.sdk.ServerConfig;

import java.io.File;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHandler;

public class mtAndroidNativeBright {

	/**
	 * Receives the MT_MAINACTIVITY_* and portrait-download messages. It stays null until
	 * setHandler runs, and every method that posts to it dereferences it without a check.
	 */
	private static Handler m_pkHandler=null;
	/**
	 * Receives the payment, install-notice, update-result and picture-downloaded messages. It
	 * stays null until setCocos2dxHandler runs.
	 */
	private static Cocos2dxHandler m_pkCocos2dxHandler=null;
	/**
	 * Supplies the context, package info and delegated calls. Getters that guard against null
	 * return a fallback; the other methods require this to be set first.
	 */
	private static mtAndroidMainActivity m_pkMainActivity=null;
	private static final String Tag="mtAndroidNativeBright";
	
	
	/**
	 * Payment result codes, all negative, running from -1 for success down to -6 for a cancelled
	 * SMS-billing confirmation.
	 */
	public static final int  MT_PAYBACK_SUCCESS	    =	-1;										
	public static final int  MT_PAYBACK_NOSERVICE		=	-2; 
	public static final int  MT_PAYBACK_NOSIM = -3;
	public static final int  MT_PAYBACK_ERROR	= -4;			
	public static final int  MT_PAYBACK_DETERMINE_ERROR	= -5;//短代确认支付失败	
	public static final int  MT_PAYBACK_DETERMINE_CANCEL	= -6;//短代确认支付取消

	/**
	 * 获得应用数据目录下“download_pics_BLUE”文件夹路径，不存在则创建
	 * @return 文件夹路径
	 */
	public static String GetPictureDownloadDir()
	{
		// With an activity, the result is the download_pics_BLUE folder under the app's data
		// directory, with a trailing separator so callers can append a file name. For example, a
		// dataDir of D gives D/download_pics_BLUE/.
		String inerDir = null;
		if (mtAndroidNativeBright.m_pkMainActivity != null)
		{
			ApplicationInfo appInfo = mtAndroidNativeBright.m_pkMainActivity.getApplicationInfo();
			inerDir = appInfo.dataDir;
			File picDir = new File(inerDir, "download_pics_BLUE");
			if (!picDir.exists()) {
				// mkdir creates only the last path level, which is enough because dataDir already
				// exists. Its result is not checked, so the path is returned even if creation
				// failed.
				picDir.mkdir();
			}
			inerDir = picDir.getAbsolutePath();
			if (!inerDir.endsWith(File.separator)) {
				inerDir = inerDir + File.separator;
			}
		}
		else
		{
			// This branch runs only when the activity is null, and getOutDir then sees no activity
			// either, so the result here is null.
			inerDir = mtAndroidNativeBright.getOutDir();
		}
		Log.i(Tag, "mtAndroidNativeBright:GetPictureDownloadDir = " + inerDir );
		return inerDir; 
	}
	
	/**
	 * 获取网关的IP和PORT C++回调接口
	 * @param nip IP
	 * @param nport 端口
	 */
	public static native int GetServerIPAndPortCallBack(long nip, int nport);
	
	/**
	 * 初始化 C++接口
	 */
	public static native int Init(long lParam, int iParam);
	
	/**
	 * 获取VTNAME
	 * @return VTNAME
	 */
	public static String GetVTNAME()
	{
		// Reads the PARAM_VTNAME manifest meta-data string. The result is null when the activity
		// is unset, when the package lookup fails, or when the key is absent.
		String sVTNAME = null;

		if(mtAndroidNativeBright.m_pkMainActivity != null) {
			ApplicationInfo ai;
			try {
				ai = mtAndroidNativeBright.m_pkMainActivity.getPackageManager().getApplicationInfo(
						mtAndroidNativeBright.m_pkMainActivity.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return sVTNAME;
			}
			sVTNAME = ai.metaData.getString("PARAM_VTNAME");
		}
		Log.i("DDZ", "Bright. GetVTNAME = " + sVTNAME);
		return sVTNAME;
	}
	
	/**
	 * 获取SVID
	 * @return SVID
	 */
	public static int getSVID(){
		// Reads PARAM_SVID from manifest meta-data. The result stays 0 when the activity is unset
		// or the lookup fails, and Bundle.getInt also yields 0 when the key is missing or holds no
		// int.
		int iSVId = 0;
		
		if (mtAndroidNativeBright.m_pkMainActivity != null)
		{
			ApplicationInfo ai;
			try {
				ai = mtAndroidNativeBright.m_pkMainActivity.getPackageManager().getApplicationInfo(
						mtAndroidNativeBright.m_pkMainActivity.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return iSVId;
			}
			iSVId = ai.metaData.getInt("PARAM_SVID");	
		}
		Log.i(Tag, "mtAndroidNativeBright:getSVID = " + iSVId);
		return iSVId;
	}
	
	/**
	 * 获取VTID
	 * @return VTID
	 */
	public static int getVTID(){
		// Same lookup as getSVID but for PARAM_VTID, with the same 0 fallbacks.
		int iVTId = 0;
		
		if (mtAndroidNativeBright.m_pkMainActivity != null)
		{
			ApplicationInfo ai;
			try {
				ai = mtAndroidNativeBright.m_pkMainActivity.getPackageManager().getApplicationInfo(
						mtAndroidNativeBright.m_pkMainActivity.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return iVTId;
			}
			iVTId = ai.metaData.getInt("PARAM_VTID");	
		}
		Log.i(Tag, "mtAndroidNativeBright:getVTID = " + iVTId);
		return iVTId;
	}
    
    /**
     * 获取下载升级包位置（内部存储）
     * @return 目录地址
     */
    public static String getInerDir() {
    	// Returns the app's internal files directory with a trailing slash, so a file name can be
    	// appended directly. It returns null when no activity is set.
    	String inerDir = null;
		if (mtAndroidNativeBright.m_pkMainActivity != null) {
			inerDir = mtAndroidNativeBright.m_pkMainActivity.getFilesDir().toString();
			if (!inerDir.endsWith("/")) {
				inerDir = inerDir + "/";
			}
		}
    	Log.i(Tag,"mtAndroidNativeBright:getInerDir -> inerDir =  "+inerDir);
    	return inerDir;    	
    }
    
    /**
     * 获取下载升级包位置（外部存储）
     * @return 路径
     */
    public static String getOutDir() {
    	// The base path comes from the activity's getNewFilesDir. After ensuring a trailing slash,
    	// it appends mtLandlord/, so a base of B gives B/mtLandlord/.
    	String dir = null;
    	if (mtAndroidNativeBright.m_pkMainActivity != null) {
    		dir = mtAndroidNativeBright.m_pkMainActivity.getNewFilesDir();

    		if (!dir.endsWith("/")) {
    			dir = dir + "/";
    		}
    		dir = dir + "mtLandlord/";

    		File fileTmp = new File(dir);
    		if (!fileTmp.exists()) {
    			// A failed mkdir is only logged; the path is returned either way, so callers may
    			// get a directory that does not exist. Without an activity the result is null.
    			if (fileTmp.mkdir()) {
    				Log.i(Tag, "mtAndroidNativeBright:getOutDir make dir succ.");
    			} else {
    				Log.i(Tag, "mtAndroidNativeBright:getOutDir make dir fail");
    			}
    		}
    	}
    	Log.i(Tag, "mtAndroidNativeBright:getOutDir = " + dir);
    	return dir;    	
    }
    //-------------------------------------------------------    
    public static String mtGetCFG_FILE(int iID){
    	// Delegates to the activity, with no null check on it.
    	return mtAndroidNativeBright.m_pkMainActivity.mtGetCFG_FILE(iID);
    }    
    //-------------------------------------------------------
    public static int mtGetVersionCode(){
    	return mtAndroidNativeBright.m_pkMainActivity. mtGetVersionCode();
    }
    //-------------------------------------------------------
    public static String mtGetVersionName(){
    	return mtAndroidNativeBright.m_pkMainActivity.mtGetVersionName();
    }
    //-------------------------------------------------------
    public static int mtCreateDefaultFile(){
    	//先定位文件，删除可能已经存在的
    	 for(int i = 0;i<3;i++){
    		 // Deletes the config files for ids 0, 1 and 2. A missing file simply makes delete
    		 // return false, so the loop never fails.
    		 new File(mtGetCFG_FILE(i)).delete();
    	 }
    	 
    	 // Recreates the default config after the deletions and passes the activity's result
    	 // straight through.
    	 return mtAndroidNativeBright.m_pkMainActivity.mtInitCFGFile();
    	
    }

	/**
     * 获取apk包名
     * 
     * @return 包名
     */
    public static String getPackageName() {
    	String PackageName=null;
    	
    	if(mtAndroidNativeBright.m_pkMainActivity!=null){
    		PackageName = mtAndroidNativeBright.m_pkMainActivity.getPackageName();
    	}
    	
    	Log.i(Tag,"mtAndroidNativeBright:getPackageName = "+PackageName);
    	return PackageName;
    }
    
    /**
     * 获取Android平台版本  
     * 
     * @return android平台 版本号
     */
    public static String getPlatformVer() {
    	String pl = null;
    	if (pl == null) {
    		pl = android.os.Build.VERSION.RELEASE;
    	}
    	Log.i(Tag,"mtAndroidNativeBright:getPlatformVer -> android version =  "+pl);
    	return pl;
    }
    
    /**
     * 获取网络连接状态
     * 
     * @return 1-4 对应连接类型，未识别返回 9，Activity未设置返回 0
     */
    public static int getConnectState() {
    	// Starts at 9, which is the value for any unrecognised connection code.
    	int state = 9;
    	if (mtAndroidNativeBright.m_pkMainActivity != null) {
    		// Maps the utility's codes 10, 20, 30 and 40 to 1 through 4. For example, 30 becomes
    		// 3, any other code stays 9, and a missing activity gives 0.
    		switch (mtAndroidUtil.getCurrentConnection(m_pkMainActivity)) {
    		case 10:
    			state = 1;
    			break;
    		case 20:
    			state = 2;
    			break;
    		case 30:
    			state = 3;
    			break;
    		case 40:
    			state = 4;
    			break;
    		default:
    			break;
    		}
    	} else {
    		state = 0;
    	}
    	Log.i(Tag, "mtAndroidNativeBright:getConnectState = " + state);
    	return state;
    }
    
    /**
     * 获取SIM卡IMSI
     * 
     * @return imsi，获取失败返回 "0"
     */
    public static String getImsi() {
    	// The default is "0". It is kept when the activity is unset or the ServerConfig
    	// deviceParams map is null or empty.
    	String imsi = "0";
    	if (mtAndroidNativeBright.m_pkMainActivity != null){
    		Map<String, String> info = ServerConfig.getInstance(m_pkMainActivity).deviceParams;
    		try {
				if (info != null && !info.isEmpty()) {
					// If the map is non-empty but has no imsi key, Map.get returns null, so the
					// result is null rather than "0".
					imsi = info.get("imsi");
				}
			} catch (Exception e) {
				e.printStackTrace();
				imsi = "0";
			}
    	}
    	Log.i(Tag, "mtAndroidNativeBright:getImsi = " + imsi);
    	return imsi;
    }
    
	/**
     * 获取IMEI
     * 
     * @return imei，获取失败返回 "0"
     */
    public static String getImei() {
    
    	String imei = "0";
    	if (mtAndroidNativeBright.m_pkMainActivity != null) {
    		Map<String, String> info = ServerConfig.getInstance(m_pkMainActivity).deviceParams;
    		try {
				if (info != null && !info.isEmpty()) {
					// Same pattern as getImsi with the imei key; a missing key yields null.
					imei = info.get("imei");
				}
			} catch (Exception e) {
				e.printStackTrace();
				imei = "0";
			}
    	}
    	Log.i(Tag, "mtAndroidNativeBright:getImei = " + imei);
    	return imei;
    }
    
    /**
     * 获取设备标识
     * 
     * @return 设备标识
     */
    public static String getDeviceID(){
    	String szDeviceID = "0";
    	if (mtAndroidNativeBright.m_pkMainActivity != null) {
    		Map<String, String> info = ServerConfig.getInstance(m_pkMainActivity).deviceParams;
    		try {
				if (info != null && !info.isEmpty()) {
					// Same pattern with the deviceId key; a missing key yields null.
					szDeviceID = info.get("deviceId");
				}
			} catch (Exception e) {
				e.printStackTrace();
				szDeviceID = "0";
			}
    	}
    	Log.i(Tag, "mtAndroidNativeBright:getDeviceID = " + szDeviceID);
    	return szDeviceID;
    }
    
    /**
     * 通过http获取服务器IP
     * 
     * @param url 请求地址
     * @param isFirst 是否首次获取
     */
    public static void getIPFromHTTP(String url, int isFirst) {
    	// Delegates to the activity with no null check, then logs the request.
    	m_pkMainActivity.getIPFromHTTP(url, isFirst);
    	Log.i(Tag, "mtAndroidNativeBright:getIPFromHTTP = " + url + "; isFirst = " + isFirst);
    }
    
    /**
     * 下载线程事件处理
     */
    public static boolean startDownLoad() {
    	Log.i(Tag,"mtAndroidNativeBright:startDownLoad. send msg MT_MAINACTIVITY_STARTDOWN");
    	// Only queues the start request on the Handler; the download runs wherever that message is
    	// handled. The return value is always true, whatever happens afterwards.
    	m_pkHandler.sendEmptyMessage(mtAndroidMainActivity.MT_MAINACTIVITY_STARTDOWN);
        return true;
    }
    
    /**
     * 升级包安装
     */
    public static void install() {
    	Log.i(Tag,"mtAndroidNativeBright:install.");
    	// Queues the install request on the Handler; nothing is returned or awaited.
    	m_pkHandler.sendEmptyMessage(mtAndroidMainActivity.MT_MAINACTIVITY_INSTALL);    	
    }
    
    /**
     * 停止下载
     */
    public static void stopDownLoad() {
    	Log.i(Tag,"mtAndroidNativeBright:stopDownLoad. send msg MT_MAINACTIVITY_STOPDOWN");
    	// Queues the stop request; the running download is not touched directly here.
    	m_pkHandler.sendEmptyMessage(mtAndroidMainActivity.MT_MAINACTIVITY_STOPDOWN);
    }
    
    /**
     * 获取Activity
     * 
     * @return Activity
     */
    public static mtAndroidMainActivity getMainActivity(){
    	return m_pkMainActivity;
    }
    
    public static void setMainActivity(mtAndroidMainActivity m_pkMainActivity) {
    	// Stores the activity reference that most other methods read. Passing null makes the
    	// guarded getters fall back to their defaults.
    	mtAndroidNativeBright.m_pkMainActivity = m_pkMainActivity;
    }
    
    public static void setHandler(Handler m_pkHandler) {
    	// Stores the Handler used by every MT_MAINACTIVITY_* and portrait-download poster.
    	mtAndroidNativeBright.m_pkHandler = m_pkHandler;
    }
    
    public static void setCocos2dxHandler(Cocos2dxHandler m_pkCocos2dxHandler) {
    	// Stores the Cocos2dxHandler used by the payment, install, update and picture notices.
    	mtAndroidNativeBright.m_pkCocos2dxHandler = m_pkCocos2dxHandler;
    }
    
    /**
     * 获取AssetManager
     * 
     * @return AssetManager
     */
    public static AssetManager getAssetMgr() {
    	// Requires the activity to be set, since the result comes from its getAssets.
    	return m_pkMainActivity.getAssets();
    }
    
    /**
     * 获取Cocos2dxHandler
     * 
     * @return Cocos2dxHandler
     */
    public static Cocos2dxHandler getCocosHandler() {
    	return m_pkCocos2dxHandler;
    }
    
    /**
     * 跳转新闻页
     * 
     * @param url 新闻网址
     */
    public static void StartWebActivity(String url) {
    	Log.i(Tag, "mtAndroidNativeBright:StartWebActivity. url = " + url);
        // Carries the URL under the key netUrl in the message bundle.
        Message msg = new Message();
        msg.what = mtAndroidMainActivity.MT_MAINACTIVITY_OPENWEB;
        Bundle parm = new Bundle();
        parm.putString("netUrl", url);
        msg.setData(parm);
        m_pkHandler.sendMessage(msg);
    }
    
    /**
     * 拨打电话
     * 
     * @param inum 电话号码
     */
    public static void makeTelePhoneCalls(String inum){
    	Log.i(Tag,"mtAndroidNativeBright:makeTelePhoneCalls. inum = "+inum);
    	// A null number is replaced by a fixed fallback number before the tel: URI is built.
    	if(inum==null) inum="4000000000";
    	try{
		    // ACTION_DIAL opens the dialer with the number filled in rather than placing the call,
		    // so no call permission is involved.
		    Intent phoneIntent=new Intent("android.intent.action.DIAL",Uri.parse("tel:"+inum));
		    m_pkMainActivity.startActivity(phoneIntent);	
    	} catch(Exception e){
    		e.printStackTrace();
    		// The toast uses the activity's application context, so this path also needs the
    		// activity to be set.
    		Toast.makeText(mtAndroidNativeBright.m_pkMainActivity.getApplicationContext(), "对不起，拨打电话失败",Toast.LENGTH_SHORT).show();
    	}
     }
    
    /**
     * 发送短信
     * 
     * @param SMSPhoneNum 目的手机号
     * @param info 短信内容
     */
    public static void mtSendMessage(String SMSPhoneNum,String info){
    	Log.i(Tag,"mtAndroidNativeBright:mtSendMessage. SMSPhoneNum = "+SMSPhoneNum);
    	try{
    		// A smsto: URI with ACTION_SENDTO opens a messaging app with the recipient and
    		// sms_body text filled in. The user still has to send it.
    		Uri smsUri=Uri.parse("smsto:"+ SMSPhoneNum);
    		Intent smsIntent=new Intent("android.intent.action.SENDTO",smsUri);
    		smsIntent.putExtra("sms_body",info);
    		m_pkMainActivity.startActivity(smsIntent);   		
    	}catch(Exception e){
    		Toast.makeText(mtAndroidNativeBright.m_pkMainActivity.getApplicationContext(), "对不起，短信发送失败",Toast.LENGTH_SHORT).show();
    		e.printStackTrace();
    	}
    }
    
    /**
     * 发短信功能使用
     */
    public static void sendSMS() {
    	Log.i(Tag, "mtAndroidNativeBright: sendSMS.");
    	if (mtAndroidNativeBright.m_pkMainActivity != null) {
    		try {
    			// An empty smsto: recipient lets the user pick the contact, and the body is a
    			// fixed invitation text with a link appended.
    			Uri smsUri = Uri.parse("smsto:");
    			Intent smsIntent = new Intent("android.intent.action.SENDTO", smsUri);
    			smsIntent.putExtra("sms_body", "我最近玩的这个斗地主感觉不错呢，还能赢话费，你要和我一起玩吗"
    					+ "http://www.promo.example");
    			mtAndroidNativeBright.m_pkMainActivity.startActivity(smsIntent);
    		} catch (Exception e) {
    			Toast.makeText(mtAndroidNativeBright.m_pkMainActivity.getApplicationContext(), 
						"对不起，短信发送失败", Toast.LENGTH_SHORT).show();
    			e.printStackTrace();
    		}
    	}
    }
    	
   /**
    * 支付入口
    * 
    * @return 1
    */
    public static int PayEntry(int iUserId,int iMoney,int iPayPoint,int iChargeType,int iChargeEntrance,int iServerid){
    	Log.i(Tag,"mtAndroidNativeBright:PayEntry. iUserId = "+iUserId+",iMoney = "+iMoney+",iPayPoint = "+iPayPoint+",iChargeType = "+iChargeType+
    			",iChargeEntrance = "+iChargeEntrance+",serverid = "+iServerid);
    	
    	//应该注意线程同步问题
    	    	
    	Bundle dataBundle = new Bundle();
		// Packs all six payment arguments into the bundle under fixed keys for the
		// Cocos2dxHandler. The payment outcome is not returned here, and the method always returns
		// 1.
		dataBundle.putInt("money", iMoney);	
		dataBundle.putInt("paypoint", iPayPoint);		
        dataBundle.putInt("userid", iUserId);	
        dataBundle.putInt("chargetype", iChargeType);	
        dataBundle.putInt("chargeentrance", iChargeEntrance);	
        dataBundle.putInt("serverid", iServerid);		
    	
    	Message pay_message = new Message();
    	pay_message.what = Cocos2dxHandler.MT_PAYENTRY;
    	pay_message.setData(dataBundle);    	
    	m_pkCocos2dxHandler.sendMessage(pay_message);
    
    	Log.i(Tag,"mtAndroidNativeBright:PayEntry. send handle msg MT_MAINACTIVITY_PAYENTRY to Cocos2dxHandler");
    	return 1;
    }

    /**
     * 充值回调
     *
     * @param money 充值钱数
     * @param paypoint 计费点
     * @param iUserId 用户ID
     * @param iResult 支付结果
     * @param ChargeType 充值类型
     * @param iServerid 服务器ID
     */
    public static native int PayCallback(int money,int paypoint,int iUserId,int iResult,int ChargeType,int iServerid);

    /**通知安装java包*/     
	public static void notifiInstallJava(boolean bforce){
		Log.i(Tag,"mtAndroidNativeBright:notifiInstallJava. bforce = "+bforce);
    	//应该注意线程同步问题
    	Bundle dataBundle = new Bundle();
		// Passes the force flag under the key isforce.
		dataBundle.putBoolean("isforce", bforce);		
    	Message msg = new Message();
    	msg.what = Cocos2dxHandler.MT_NOTIFY_INSTALL;
    	msg.setData(dataBundle);
    	m_pkCocos2dxHandler.sendMessage(msg);
	}
	/**通知安装java包回调*/
	public static native int notifyInstall(boolean bforce);
	/**通知升级结果安装java包*/	
	public static void updateResult(String mid_content,int itype,int iresult){
	    //应该注意线程同步问题
	    Log.i(Tag,"mtAndroidNativeBright:updateResult. content = "+mid_content+"; selecttype = "+itype+"; iresult = "+iresult);
	    Bundle dataBundle = new Bundle();
		// Packs the content, select type and result under the keys content, selecttype and
		// iresult.
		dataBundle.putString("content", mid_content);		
		dataBundle.putInt("selecttype", itype);	
		dataBundle.putInt("iresult", iresult);
		
	    Message msg = new Message();
	    msg.what = Cocos2dxHandler.MT_UPDATE_RESULT;
	    msg.setData(dataBundle);
	    m_pkCocos2dxHandler.sendMessage(msg);
	}
	/**通知升级结果安装java包回调*/
	public static native int updateInfo(String mid_content,int selecttype,int iresult);
	/**头像下载完成 C++回调接口*/
	public static native int PictureDownloaded(int iPictureNo, int iGetFrom);
	/**
	 * 从http服务器下载头像回调
	 * @param iPictureNo 图像序号
	 * @param iGetFrom 从哪获取头像
	 */
	public static void pictureDownloaded(int iPictureNo, int iGetFrom){
		// This Java method differs from the native PictureDownloaded above only in letter case.
		// Rather than calling native code itself, it posts picID and getFrom to the
		// Cocos2dxHandler.
		Log.i(Tag,"mtAndroidNativeBright:downPicByHTTP. picID = "+iPictureNo +", getFrom = "+iGetFrom);		
		//应该注意线程同步问题
		Bundle dataBundle = new Bundle();
		dataBundle.putInt("picID", iPictureNo);	
		dataBundle.putInt("getFrom", iGetFrom);			
		Message msg = new Message();
		msg.what = Cocos2dxHandler.MT_PICTURE_DOWNLOADED;
		msg.setData(dataBundle);
		m_pkCocos2dxHandler.sendMessage(msg);
	}
    
    /**
     * 下载头像
     * 
     * @param downLoadUrl 下载路径
     * @param downFileName 下载的文件名字
     * @param downFilePath 文件大路径
     * @param md5 文件MD5值
     * @param picID 图像序号
     * 
     */
    public static void downPicByHTTP(String downLoadUrl,String downFileName,String downFilePath, String md5, int picID){
    	Log.i(Tag,"mtAndroidNativeBright:downPicByHTTP. url=" + downLoadUrl +",downFileName="+downFileName+",downFilePath="+downFilePath +",md5="+md5 +",picID="+picID);	
    	
    	//应该注意线程同步问题
    	Bundle dataBundle = new Bundle();
		// PAGE_NO is fixed at 1 and PICTURE_COST at 5000, and the display name reuses the file
		// name. Only the URL, file name, path, MD5 and id come from the caller.
		dataBundle.putInt("PAGE_NO", 1);
		dataBundle.putInt("PICTURE_ID", picID);	
		dataBundle.putString("PICTURE_URL", downLoadUrl);			
		dataBundle.putString("PICTURE_FILENAME", downFileName);		
		dataBundle.putString("PICTURE_MD5", md5);
		dataBundle.putString("PICTURE_SHOW_NAME", downFileName);
		dataBundle.putString("PICTURE_PATH", downFilePath);
		dataBundle.putInt("PICTURE_COST", 5000);
    	 	
    	// obtainMessage takes a pooled Message already targeted at this handler, unlike the new
    	// Message instances used by the other posters.
    	Message msg = m_pkHandler.obtainMessage();
    	msg.what = mtAndroidMainActivity.MT_DOWNLOAD_PORTRAIT_PICTURE;
		Log.i(Tag,"mtAndroidNativeBright:downPicByHTTP. send MT_DOWNLOAD_PORTRAIT_PICTURE");
		msg.setData(dataBundle);
        m_pkHandler.sendMessage(msg);    
    }
    /**
     * 获取当前下载进度
     * 
     * @return 下载进度 
     */
    public static int getCurDownProgress(){
    	// Progress is read twice, once for the log and once for the result, so the logged value
    	// can differ from the returned one if the download advances in between.
    	Log.i(Tag,"mtAndroidNativeBright:getCurDownProgress = "+m_pkMainActivity.getCurDownProgress());
    	return m_pkMainActivity.getCurDownProgress();
    }
    
    /**
     *检测图片MD5是否相同
     *
     *@param md5 检测的MD5
     *@param iphoto 存放的路径
     *@return 1或0 
     */
    public  static int  checkMD5ByFilePath(String md5,String iphoto){
    	// Returns 1 only when the file exists and its MD5 equals the given one, ignoring case. For
    	// example, an upper-case hex digest matches its lower-case form; a missing file or any
    	// other digest gives 0.
    	File fileTmp = new File(iphoto);
    	Log.i(Tag,"mtAndroidNativeBright:checkMD5ByFilePath. filePath = " + iphoto + " md5 = "+md5);
    	if (fileTmp.exists()) {
    		String md5Target= FileUtils.getMd5ByFile(fileTmp);
    		if(md5.equalsIgnoreCase(md5Target)){
    			Log.i(Tag,"mtAndroidNativeBright:checkMD5ByFilePath = ok");
    			return 1;
    		}else{			
    			Log.i(Tag,"mtAndroidNativeBright:checkMD5ByFilePath = error");
    			return 0;
    		}
    	}
    	Log.i(Tag,"mtAndroidNativeBright:checkMD5ByFilePath = error");
    	return 0;
    }
    
     /*
     *  查询手机信号强度和电量
     *  int[] result 需要生成一个3个int的数组
     */
    public static int getSignalAndBattory(int[] result)
    {  
    	Log.i(Tag,"mtAndroidNativeBright:getSignalAndBattory.");
        // The caller must pass an array of at least three ints. Slot 0 gets the battery level, and
        // slots 1 and 2 get the two values filled in by getSignalStrength. The method always
        // returns 1.
        result[0] = mtAndroidNativeBright.m_pkMainActivity.getBatteryLevel();
        
        int[] info = new int[2];
        mtAndroidUtil.getSignalStrength(m_pkMainActivity,info);
  
        result[1] = info[0];
        result[2] = info[1];

        return 1;
    }

    /*
     *  保存两个int数据到Cache
     *  index 第一个INT 的值
     *  index1 第二个INT 的值 
     */
    public static void saveSettingValue(int index,int index1)
    {
    	Log.i(Tag,"mtAndroidNativeBright:saveSettingValue.");
    	// Delegates the pair to the activity, which decides where the values are stored.
    	mtAndroidNativeBright.m_pkMainActivity.saveSettingValue(index, index1);
    }
    
    /*
     *  从Cache拿两个Int数据
     *  index 第一个INT 的值
     */
    public static int getSettingValue(int index)
    {
    	Log.i(Tag,"mtAndroidNativeBright:getSettingValue.");
    	// Delegates the read to the activity using the given index.
    	return mtAndroidNativeBright.m_pkMainActivity.getSettingValue(index);
    }

    
    /*
     * 检测版本更新
     * iSelecttype 选择类型
     * iUserid 用户ID
     */
    public static void checkUpdate(int iSelecttype, int iUserid){	
    	Log.i(Tag,"mtAndroidNativeBright:checkUpdate. iSelecttype = " + iSelecttype + "; iUserid = " + iUserid);
    	
    	Bundle dataBundle = new Bundle();
		// Posts the select type and user id to the Handler under the keys selecttype and userid.
		dataBundle.putInt("selecttype", iSelecttype);	
		dataBundle.putInt("userid", iUserid);	
		Message msg = new Message();
		msg.what = mtAndroidMainActivity.MT_MAINACTIVITY_CHECKUPDATEINFO;
		msg.setData(dataBundle);    
        m_pkHandler.sendMessage(msg);    	
    }

	/*
     * 是否支持微信
     * return 是否支持微信登陆及微信分享
     */
    public static boolean getSupportWx(){
    	// Returns false when no activity is set; otherwise the activity's own flag decides.
    	if(mtAndroidNativeBright.m_pkMainActivity != null){
    		return mtAndroidNativeBright.m_pkMainActivity.getIsSupportWX();
    	}
    	return false;
    	
    }

	/*
     * 是否支持支付宝
     * return 是否支持支付宝支付
     */
    public static boolean isSupportAlipay(){	
    	// Defaults to true, and that default is kept only when no activity is set.
    	boolean retVal = true;
    	if(mtAndroidNativeBright.m_pkMainActivity != null) {
    		ApplicationInfo ai = null;
    		try {
    			ai = mtAndroidNativeBright.m_pkMainActivity.getPackageManager().getApplicationInfo(
    					mtAndroidNativeBright.m_pkMainActivity.getPackageName(), PackageManager.GET_META_DATA);
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}
    		// Reads the ALIPAY boolean meta-data, and Bundle.getBoolean gives false when the key
    		// is absent.
    		retVal = ai.metaData.getBoolean("ALIPAY");
    	}
		Log.i(Tag,"mtAndroidNativeBright:isSupportAlipay = " + retVal);
    	return retVal; 
    }

 	/*
     * 发微信登陆请求
     * wxID 微信登陆时的状态值
     */
    public static void registerWX(String wxID){	
		Log.i(Tag,"mtAndroidNativeBright:registerWx = " + wxID);
    	// Posts the given state string under the key WXID.
    	Message msg = new Message();
		msg.what = mtAndroidMainActivity.MT_MAINACTIVITY_REGISTERWX;
		Bundle parm = new Bundle();
		parm.putString("WXID", wxID);		
		msg.setData(parm);  
    	m_pkHandler.sendMessage(msg);     	
    }
	
	 	
 	/*
     * 邀请微信好友
     */
    public static void inviteToWx(){	
    	// Uses the same fixed invitation text as sendWxToFriends; the two differ only in the
    	// message code they post.
    	String content = "我最近玩的这个斗地主感觉不错呢，还能赢话费，你要和我一起玩吗";
		Log.i(Tag,"mtAndroidNativeBright:inviteToWx. content = " + content);
    	Message msg = new Message();
		msg.what = mtAndroidMainActivity.MT_MAINACTIVITY_SENDWX;
		Bundle parm = new Bundle();
		parm.putString("WXSTRING", content);		
		msg.setData(parm);  
    	m_pkHandler.sendMessage(msg);     	
    }
	
	
	/*
     * 分享给微信好友
     */
    public static void sendWxToFriends(){	
    	String content = "我最近玩的这个斗地主感觉不错呢，还能赢话费，你要和我一起玩吗";
		Log.i(Tag,"mtAndroidNativeBright:sendWxToFriends. content = " + content);
    	Message msg = new Message();
		msg.what = mtAndroidMainActivity.MT_MAINACTIVITY_SENDWX_FRIENDS;
		Bundle parm = new Bundle();
		parm.putString("WXSTRING", content);		
		msg.setData(parm);  
    	m_pkHandler.sendMessage(msg);     	
    }

     /**
      * 用户登录成功后，由JAVA层将用户数据写到C++
      * token 登录凭证
      * userID 用户ID
      */
  public static native int updateLoginInfo(String token,long userId);

  /**
   * 设置金币数据 C++接口
   * userID 用户ID
   * gold 金币
   * outtime 离开时间
   * judge 判断值
   */
 public static native int setGoldNum(long userId,long gold,long outtime,long judge);
  
}
