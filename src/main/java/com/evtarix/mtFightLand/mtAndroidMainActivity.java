/*
 * Runs the Cocos2d-x game inside an Android activity and answers its requests for server address
 * lookup, settings storage, update downloads, battery level, web pages and WeChat sharing.
 * onCreate creates m_pkHandler on the main thread and hands it to mtAndroidNativeBright and
 * Cocos2dxHelper, so requests posted under the message codes below reach
 * activityHandler.handleMessage and run on the UI thread. A server lookup runs getIPFromHTTP, then
 * getZoneLinkInfo on a worker thread, then getLinkInfo's HTTP POST; the result comes back through
 * the handler to getInfo, which caches the address and calls notifyPort, or goes straight to
 * notifyPort(0, 0) on failure. The battery listener is registered in onResume and dropped in
 * onPause, and updateManager and api exist only after checkUpdate and regToWx have run.
 */
package com.evtarix.mtFightLand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import com.evtarix.utils.common.WebActivity;
import com.evtarix.utils.upgrade.mtAndroidUpdateManager;
import com.gmogame.common.DDZSharedPreferences;
import com.gmogame.common.DebugLog;
import com.gmogame.common.NetworkType;
import com.gmogame.common.SdkInit;
import com.gmogame.inf.PayInf;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHandler;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class mtAndroidMainActivity extends Cocos2dxActivity {

	static {
		// The native game library must be loaded before any Cocos2dxActivity code calls into it,
		// so it is loaded when the class is first loaded.
		System.loadLibrary("cocos2dcpp");
	}

	private static final String Tag = "mtAndroidMainActivity";
	public static final int MT_DOWNLOAD_PORTRAIT_PICTURE = 0x402; // 下载头像

	// handler
	private static final int MT_MAINACTIVITY_LINKINFO = 0x507;

	/**
	 * Message codes that activityHandler dispatches on; the public ones are sent by code outside
	 * this class, and the LINKINFO pair is sent from the lookup thread back to the UI thread.
	 */
	private static final int MT_MAINACTIVITY_LINKINFO_ERROR = 0x508;
	public static final int MT_MAINACTIVITY_STARTDOWN = 0x510;
	public static final int MT_MAINACTIVITY_INSTALL = 0x511;
	public static final int MT_MAINACTIVITY_CHECKUPDATEINFO = 0x509;
	public static final int MT_MAINACTIVITY_STOPDOWN = 0x512;
	public static final int MT_MAINACTIVITY_EXIT = 0x703;

	/**
	 * Used as both the connect timeout and the socket read timeout in getLinkInfo, i.e. 45 seconds
	 * each.
	 */
	private static final int MT_HTTP_CONNECT_TIMEOUT = 1000 * 45;

	public static final int MT_MAINACTIVITY_SENDWX = 0x601;
	public static final int MT_MAINACTIVITY_SENDWX_FRIENDS = 0x602;
	public static final int MT_MAINACTIVITY_REGISTERWX = 0x603;
	public static final int MT_MAINACTIVITY_OPENWEB = 0x702;

	private IWXAPI api;
	private Context mContext;
	/**
	 * Set only by the MT_MAINACTIVITY_REGISTERWX case and read by getIsSupportWX and onDestroy.
	 */
	boolean mIsSupportWX;

	public Handler m_pkHandler;
	mtAndroidUpdateManager updateManager = null;

	private BroadcastReceiver mBatteryListener = null;
	/**
	 * Both stay -1 until the first battery broadcast arrives; getBatteryLevel divides one by the
	 * other.
	 */
	int mBatteryLevel = -1;
	int mBatteryScale = -1;

	// 关闭窗口
	final void closeWin() {
		Log.i("mtAndroidMainActivity",
				"mtAndroidMainActivity:closeWin");
		// Any running update download is stopped before the activity finishes.
		if (updateManager != null) {
			updateManager.stopDownLoad();
		}
		this.finish();
	}

	private int convertIP2Long(String ip) {
		int[] ipnum = new int[4];

		String[] sipArray = ip.split("\\.");

		if (sipArray == null || sipArray.length != 4)
			return 0;
		for (int i = 0; i < 4; i++)
			ipnum[i] = Integer.parseInt(sipArray[i]);
		return (ipnum[3] << 24) + (ipnum[2] << 16) + (ipnum[1] << 8)
				+ ipnum[0];
	}

	// 处理返回值
	final void getInfo(String reponse, int isFirst) {
		// Called on the UI thread with the body fetched by getLinkInfo; the body is expected to be
		// JSON with "ip" and "port" fields.
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:getInfo -> isFirst = "
				+ isFirst + ", reponse = " + reponse);
		if (reponse == null) {
			Log.i("mtAndroidMainActivity",
					"mtAndroidMainActivity:getInfo -> get link ip no respone");
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("ISFIRST", isFirst);
			msg.setData(bundle);
			msg.what = MT_MAINACTIVITY_LINKINFO_ERROR;
			m_pkHandler.sendMessage(msg);
		}
		try {
			JSONObject jsonObject = new JSONObject(reponse);

			String sAddrIP = jsonObject.getString("ip");
			long addrIp = 0;
			if (sAddrIP != null && sAddrIP.length() > 0)
				addrIp = convertIP2Long(sAddrIP);

			int port = jsonObject.getInt("port");
			// A zero or negative port falls back to 10052.
			if (port <= 0)
				port = 10052;

			mtAndroidUtil.setLongValuebyKey(mContext, "SEVET_IP", addrIp);
			mtAndroidUtil.setIntValuebyKey(mContext, "SEVER_PORT", port);
			// Records whether this build uses the test server together with the cached address, so
			// getSettingValue can ignore an address cached by a build with the other setting.
			mtAndroidUtil.setIntValuebyKey(mContext, "SAVE_POTY_TEST", appIsTest());

			Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:getInfo -> ip = " + addrIp + "; port = "+ port);
			// The packed IP and port go on to the Cocos handler through notifyPort.
			notifyPort(addrIp, port);
		} catch (JSONException e) {
			// Missing or malformed JSON fields are reported the same way as a failed request, and
			// the handler then sends notifyPort(0, 0).
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("ISFIRST", isFirst);
			msg.setData(bundle);
			msg.what = MT_MAINACTIVITY_LINKINFO_ERROR;
			m_pkHandler.sendMessage(msg);
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when the string does not parse as an int, including null.
	 */
	private int getIntFromString(String num) {
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:getIntFromString -> str = " + num);
		int val = 0;
		try {
			val = Integer.parseInt(num);
		} catch (Exception e) {
			Log.e("mtAndroidMainActivity", "mtAndroidMainActivitygetIntFromString -> Exception");
		}
		return val;
	}

	/**
	 * Runs on the lookup thread and blocks for up to the timeouts. The loop body ends in break, so
	 * each call sends one request. The result is the body with lines joined and newlines removed,
	 * or null on a status other than 200 or 206 or on any exception. isFirst is not used here.
	 */
	final String getLinkInfo(String url, List params, int isFirst) {
		String respone = null;
		boolean bTry = true;
		for (int i = 1; i >= 0 && bTry; i--) {
			bTry = false;
			try {
				int con_type = NetworkType.getConnectionType(this);
				HttpClient client = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(client.getParams(),
						MT_HTTP_CONNECT_TIMEOUT);
				HttpConnectionParams.setSoTimeout(client.getParams(),
						MT_HTTP_CONNECT_TIMEOUT);
				// Redirects are not followed, so a 3xx reply yields a null result.
				client.getParams().setParameter("http.protocol.handle-redirects",
						false);
				URL urlObj = new URL(url);
				String host = urlObj.getHost();
				int port = urlObj.getPort();
				String host_port = "";

				if (port != -1) {
					host_port = ":" + String.valueOf(port);
				}
				String path = urlObj.getPath();
				String querystr = urlObj.getQuery();
				String params_url = querystr == null ? "" : ("?" + querystr);
				// The URL is rebuilt as plain http with host, optional port, path and query; any
				// other scheme, user info or fragment is dropped.
				String url_ex = "http://" + host + host_port + path + params_url;

				// connection type 1 goes through the carrier proxy
				if (con_type == 1) {
					DDZSharedPreferences settings = DDZSharedPreferences.getInstance(this);
					// Connection type 1 sends the request to a fixed proxy address, picked by the
					// isCtwap preference flag, and keeps only the path and query of the target.
					String net_wifi_host = settings.isCtwap ? "10.0.0.200:80" : "10.0.0.172:80";

					url_ex = "http://" + net_wifi_host + path + params_url;
				}

				DebugLog.log("DDZ", "con_type=" + con_type + ";url=" + url_ex);
				HttpPost hpost = new HttpPost(url_ex);
				// The phone parameters are sent form-encoded in UTF-8 as the POST body.
				hpost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				hpost.setHeader("C_C_TP", String.valueOf(con_type));
				if (con_type == 1) {
					// Through the proxy, the real host and port travel in X-Online-Host, because
					// url_ex no longer contains them.
					hpost.setHeader("X-Online-Host", host + host_port);
				}

				HttpResponse httpresponse = client.execute(hpost);

				int status_code = httpresponse.getStatusLine().getStatusCode();

				DebugLog.log("DDZ", "status_code=" + status_code);

				if (status_code == 200 || status_code == 206) {
					InputStream is = httpresponse.getEntity().getContent();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(is));
					StringBuilder strBuilder = new StringBuilder();
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						strBuilder.append(line);
					}
					respone = strBuilder.toString();
					bufferedReader.close();
				}
				// The client is shut down after every completed request, whether or not the body
				// was read.
				client.getConnectionManager().shutdown();

			} catch (Exception e) {
				e.printStackTrace();
				if (i < 0) {
					bTry = true;
				}
			}
			break;
		}
		return respone;
	}

	/**
	 * Moves the blocking HTTP call off the UI thread and posts its outcome back through
	 * m_pkHandler with ISFIRST attached. A body, even an empty one, becomes
	 * MT_MAINACTIVITY_LINKINFO; null becomes MT_MAINACTIVITY_LINKINFO_ERROR.
	 */
	private void getZoneLinkInfo(final String url, final List params, final int isFirst) {
		new Thread() {
			public void run() {
				String respone = getLinkInfo(url, params, isFirst);
				if (respone != null) {
					Log.i("mtAndroidMainActivity",
							"mtAndroidMainActivity:getZoneLinkInfo -> handler:MT_MAINACTIVITY_LINKINFO");
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("LINK_INFO", respone);
					bundle.putInt("ISFIRST", isFirst);
					msg.setData(bundle);
					msg.what = MT_MAINACTIVITY_LINKINFO;
					m_pkHandler.sendMessage(msg);
				} else {
					Log.i("mtAndroidMainActivity",
							"mtAndroidMainActivity:getZoneLinkInfo -> handler:MT_MAINACTIVITY_LINKINFO_ERROR");
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putInt("ISFIRST", isFirst);
					msg.setData(bundle);
					msg.what = MT_MAINACTIVITY_LINKINFO_ERROR;
					m_pkHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	// 通知port
	final void notifyPort(long btip, int port) {
		// Forwards the packed IP and port to the handler returned by
		// mtAndroidNativeBright.getCocosHandler(), under Cocos2dxHandler.MT_SERVER_IP_PORT; 0 and
		// 0 are sent to signal a failed lookup.
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:notifyPort -> ip = "
				+ btip + ",  port = " + port);
		Bundle bd = new Bundle();
		bd.putLong("ip", btip);
		bd.putInt("port", port);
		Message msg = new Message();
		msg.what = Cocos2dxHandler.MT_SERVER_IP_PORT;
		msg.setData(bd);
		mtAndroidNativeBright.getCocosHandler().sendMessage(msg);
	}

	private void registerBatteryListener() {
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:registerBatteryListener.");
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
		// right after registration instead of waiting for the next change.
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// The receiver object is created only when none exists; unregisterBatteryListener clears
		// it, so each onResume after an onPause builds a new one.
		if (mBatteryListener == null) {
			mBatteryListener = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					mBatteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				}
			};
		}

		registerReceiver(mBatteryListener, filter);
	}

	private void startRunningService(String action, final Bundle bundle) {
		// A null action returns without starting the service.
		if (action == null || action.length() < 0) {
			return;
		}

		// The action string tells mtAndroidRunningService which job to do, and the optional bundle
		// carries its arguments as extras.
		Intent intent = new Intent(this, mtAndroidRunningService.class);
		intent.setAction(action);
		if (bundle != null) {
			intent.putExtras(bundle);
		}

		startService(intent);
	}

	private void stopRunningService() {
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:stopRunningService");
		Intent intent = new Intent(this, mtAndroidRunningService.class);
		stopService(intent);
	}

	private void unregisterBatteryListener() {
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:unregisterBatteryListener");
		if (mBatteryListener != null) {
			// Guarded by the null check and cleared afterwards, so calling this twice does not
			// unregister a receiver that is no longer registered.
			unregisterReceiver(mBatteryListener);
			mBatteryListener = null;
		}
	}

	/**
	 * 跳转网页
	 * 
	 * @param Url
	 *            跳转网址
	 */
	public void StartWebActivity(String Url) {
		// The target page is passed as the "url" extra and WebActivity is asked for landscape
		// layout through "screenType".
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:StartWebActivity -> Url = " + Url);
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra("url", Url);
		i.putExtra("screenType", "landscape");
		startActivity(i);
	}

	public int appIsTest() {
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:appIsTest.");
		// Returns 1 only when the manifest meta-data integer SERVER equals 1, and 0 in every other
		// case, including when the package lookup fails.
		int serverFee = 0;
		ApplicationInfo appInfo = null;
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

		} catch (NameNotFoundException e) {
			Log.e("mtAndroidMainActivity", "mtAndroidMainActivity:appIsTest -> get server type fail!!!");
			e.printStackTrace();
			appInfo = null;
		}

		if (appInfo != null) {
			int type = appInfo.metaData.getInt("SERVER");
			if (type == 1) {
				serverFee = 1;
			}
		}
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:appIsTest -> server type = "
				+ serverFee);
		return serverFee;
	}

	public void checkUpdate(int iSelecttype, int iUserid) {
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:checkUpdate -> iUserid = "
				+ iUserid + "; iSelecttype = " + iSelecttype);
		// Each call builds a new update manager and replaces the one that startDownLoad,
		// stopDownLoad, install and getCurDownProgress work on.
		updateManager = new mtAndroidUpdateManager(this);
		if (updateManager != null) {
			updateManager.checkUpdate(iSelecttype, iUserid);
		}
	}

	public void downloadPortraitPicture(Bundle bundle) {
		if (bundle == null) {
			Log.e("mtAndroidMainActivity", "mtAndroidMainActivity:downloadPortraitPicture : bundle is null");
		} else {
			// The caller's bundle is changed in place to mark where the request came from, then
			// sent as extras with the "get_portrait_picture" action.
			bundle.putInt("PORTRAIT_GET_FROM", 1);
			// startService
			startRunningService("get_portrait_picture", bundle);
		}
	}

	// 获取电量
	public int getBatteryLevel() {
		// Integer percentage: level 37 on scale 100 gives 37, and level 7 on scale 10 gives 70.
		// Before any broadcast both fields are -1, which gives 100.
		return mBatteryLevel * 100 / mBatteryScale;
	}

	// 获取当前进度
	public int getCurDownProgress() {
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:getCurDownProgress.");
		if (updateManager != null) {
			// Reports whatever getDownloadSize returns; -1 means checkUpdate has not created a
			// manager yet.
			return updateManager.getDownloadSize();
		}
		return -1;
	}

	// 获取ip
	public void getIPFromHTTP(String ipUrl, int isFirst) {
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:getIPFromHTTP -> isFirst = "+ isFirst + ", url = " + ipUrl);
		// With no phone parameters, no request is sent and the error message is posted at once, so
		// the caller still receives notifyPort(0, 0).
		List params = mtAndroidUtil.getPhoneParameters(this);
		if (params != null && !params.isEmpty()) {
			getZoneLinkInfo(ipUrl, params, isFirst);
		} else {
			Log.e("mtAndroidMainActivity", "mtAndroidMainActivity: getIPFromHTTP -> get IP from HTTP fail!!!");
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("ISFIRST", isFirst);
			msg.setData(bundle);
			msg.what = MT_MAINACTIVITY_LINKINFO_ERROR;
			m_pkHandler.sendMessage(msg);
		}
	}

	public boolean getIsSupportWX() {
		return mIsSupportWX;
	}

	// 文件存储根目录
	public String getNewFilesDir() {
		// Uses the external storage root when it is mounted, and the app's private cache directory
		// otherwise, so the returned location can change between calls.
		String rootPath = "";
		// 得到当前外部存储设备的目录
		String SDCARDPATH = "";
		// 判断存储卡是否可用
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			SDCARDPATH = Environment.getExternalStorageDirectory().getPath();
			rootPath = SDCARDPATH;
		} else {
			File filesDir = getCacheDir();
			rootPath = filesDir.getPath();
		}
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:getNewFilesDir -> path = "
				+ rootPath);
		return rootPath;
	}

	/**
	 * 获取存储的设置中的数据
	 */
	public int getSettingValue(int settingType) {
		// Setting types 14 and 15 read the cached server IP and port, and only when the saved test
		// flag matches appIsTest(); otherwise they return 0. All other types read
		// "setting_BLUE_<type>" from the "shortcut" preferences, which returns -1 when the key is
		// unset. The long is cast to int on return.
		long settingValue = 0;
		SharedPreferences shortCutPreferences = getSharedPreferences(
				"shortcut", Context.MODE_PRIVATE);
		if (settingType == 14) {
			if(mtAndroidUtil.getIntValuebyKey(mContext, "SAVE_POTY_TEST") == appIsTest())
			{
				settingValue = mtAndroidUtil.getLongValuebyKey(mContext, "SEVET_IP");
			}
		} else if (settingType == 15) {
			if(mtAndroidUtil.getIntValuebyKey(mContext, "SAVE_POTY_TEST") == appIsTest())
			{
				settingValue = mtAndroidUtil.getIntValuebyKey(mContext, "SEVER_PORT");
			}
		}
		else
		{
			settingValue = shortCutPreferences.getInt("setting_BLUE_"+ settingType, -1);
		}
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:getSettingValue -> settingKey = "
				+ settingType + ", value = " + settingValue);
		return (int) settingValue;
	}

	public String mtGetCFG_FILE(int index) {
		// The directory and name are joined with no separator in between: version code 12 and
		// index 2 give getInerDir() + "fee_cfg_12_2".
		String filepath = mtAndroidNativeBright.getInerDir();
		String cfgName = "fee_cfg" + "_" + mtGetVersionCode() + "_" + index;

		return filepath + cfgName;
	}

	public int mtGetVersionCode() {
		return mtAndroidUtil.getVersionCode(this);
	}

	public String mtGetVersionName() {
		return mtAndroidUtil.getVersionName(this);
	}

	/**
	 * Copies the assets fee_cfg_0 to fee_cfg_2 to version-tagged names, skipping files that
	 * already exist. A new version code therefore gets fresh copies. Returns 0 if any copy threw;
	 * that file is deleted, so the next start copies it again.
	 */
	public int mtInitCFGFile() {
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:mtInitCFGFile.");
		mtAndroidUtil.getVersionCode(this);
		mtAndroidUtil.getVersionName(this);
		int result = 1;
		for (int i = 0; i < 3; i++) {
			String fee_cfg_name = mtGetCFG_FILE(i);
			File fee_file = new File(fee_cfg_name);

			// An existing file is kept as it is, so a copy made earlier under the same version
			// code is reused.
			if (!fee_file.exists()) {
				Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:mtInitCFGFile -> fee_cfg_name = "+ fee_cfg_name + "not exist!!!");
				String apkFee_cfg_name = "fee_cfg" + "_" + i;
				Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:mtInitCFGFile -> fee_cfg_name_default = "
						+ apkFee_cfg_name);
				try {
					fee_file.createNewFile();
					AssetManager asset_manager = getResources().getAssets();
					InputStream apgFee_cfg_in = asset_manager
							.open(apkFee_cfg_name);
					// The buffer is sized from available() on the asset stream, and readFully
					// fills exactly that many bytes.
					int size = apgFee_cfg_in.available();
					byte[] buffer = new byte[size];
					new DataInputStream(apgFee_cfg_in).readFully(buffer);
					apgFee_cfg_in.close();
					FileOutputStream newFee_cfg = new FileOutputStream(fee_file);
					newFee_cfg.write(buffer);
					newFee_cfg.close();
				} catch (IOException e) {
					Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:mtInitCFGFile -> IOException");
					e.printStackTrace();
					// The empty or partial file is removed, so the exists() check will retry the
					// copy on a later call.
					fee_file.delete();
					result = 0;
				}
			}
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Debug logging follows the same SERVER meta-data value that appIsTest reads; a failed
		// lookup leaves the logging setting unchanged.
		super.onCreate(savedInstanceState);
		try {
			Log.setDebug(getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA).metaData.getInt("SERVER"));
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		PayInf.init(this);
		SdkInit.init(this);
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:onCreate");
		// The handler must exist before it is given to mtAndroidNativeBright and Cocos2dxHelper
		// below, and it is created here on the main thread, so the messages it handles run on the
		// UI thread.
		m_pkHandler = new activityHandler();
		mtAndroidNativeBright.setMainActivity(this);
		// mContext is used by getInfo and getSettingValue for preference access, so it has to be
		// set before any lookup result arrives.
		mContext = this;

		// 保持屏幕常亮
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ShortCutUtil.createShortCutIcon(this);
		mtAndroidNativeBright.setHandler(m_pkHandler);
		mtAndroidNativeBright.setCocos2dxHandler(new Cocos2dxHandler(this));
		Cocos2dxHelper.setHandler(m_pkHandler);

		mtAndroidUtil.checkCFGFile(this);
		startRunningService("open_notification", null);
		// The fee config copies are made after checkCFGFile and after the notification service has
		// been started.
		mtInitCFGFile();
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:onCreateView.");
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// mtFightLandAndroid should create stencil buffer

		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

	@Override
	protected void onDestroy() {
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:onDestroy.");
		// The running service and the payment SDK are shut down before the WeChat API is detached.
		stopRunningService();

		PayInf.exit();

		// api.detach() is only called when registration set mIsSupportWX.
		if (api != null && mIsSupportWX) {
			api.detach();
		}
		super.onDestroy();
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:end");
		// The whole process ends here after the activity is torn down, so no state in this class
		// or its statics outlives the activity.
		System.exit(0);
	}

	@Override
	protected void onPause() {
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:onPause.");
		super.onPause();
		// Unregistered on pause and registered again in onResume, so mBatteryLevel keeps the last
		// value seen before the pause.
		unregisterBatteryListener();
	}

	/**
	 * onReq and onResp show the same short toast and do not look at the request or response.
	 */
	public void onReq(BaseReq req) {
		Toast.makeText(getApplicationContext(), "消息发送成功", Toast.LENGTH_SHORT)
				.show();
	}

	public void onResp(BaseResp resp) {
		Toast.makeText(getApplicationContext(), "消息发送成功", Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	protected void onResume() {
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:onResume.");
		super.onResume();
		registerBatteryListener();
	}

	public boolean regToWx(String activityId)  {
		// When api.isWXAppInstalled() is false nothing is registered and true is still returned. A
		// null or empty id gives false without calling api.registerApp, and so does any exception.
		boolean ret = true;
		try {
			// api is replaced on every registration attempt, and it is assigned before the install
			// check, so the send methods can use it even when WeChat is not installed.
			api = WXAPIFactory.createWXAPI(this, activityId, true);
			if(!api.isWXAppInstalled()) {
				Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:regToWx -> weixin not install!!!");
			} else {
				Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:regToWx -> registerApp.registerId = " + activityId);
				ret = activityId != null && activityId.length() > 0 ? api.registerApp(activityId) : false;
			}
		} catch (Exception e) {
			ret = false;
			Log.e("mtAndroidMainActivity", "mtAndroidMainActivity:regToWx -> Exception");
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 存储设置中的数据
	 * 
	 * @param settingValue
	 *            值
	 */
	public void saveSettingValue(int settingType, int settingValue) {
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:saveSettingValue -> settingValue = "
				+ settingValue + ", settingKey = " + settingType);
		if (settingType == 14) {
			mtAndroidUtil.setLongValuebyKey(this, "SEVET_IP", settingValue);
		} else if (settingType == 15) {
			mtAndroidUtil.setIntValuebyKey(this, "SEVER_PORT", settingValue);
		}
		else {
			SharedPreferences shortCutPreferences = getSharedPreferences(
					"shortcut", Context.MODE_PRIVATE);
			SharedPreferences.Editor shortCutEditor = shortCutPreferences.edit();
			shortCutEditor.putInt("setting_BLUE_" + settingType, settingValue);
			shortCutEditor.commit();
		}

	}

	public boolean sendMsgToWXByHandle(String desc) {
		// Requires regToWx to have set api first. Returns true only when api.sendReq(req) accepts
		// the request.
		boolean rv = false;
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:sendMsgToWXByHandle -> desc = "
				+ desc);

		// 名字对应编译后的包名
		String strPackage = getPackageName();
		Resources res = getResources();
		// The checks run in order: not installed, then API unsupported; each shows a toast and
		// returns false without sending.
		if (!api.isWXAppInstalled()) {
			try {
				Toast.makeText(this, R.string.error_uninstall, Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "对不起，微信分享失败",
						Toast.LENGTH_SHORT).show();
			}
		} else if (!api.isWXAppSupportAPI()) {
			try {

				Toast.makeText(this, R.string.error_nosupport, Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
			WXMediaMessage msg = new WXMediaMessage();
			// 分享链接
			String strUrl = "http://www.share.example/app/index.jsp?from=singlemessage&isappinstalled=1";
			webpage.webpageUrl = strUrl;
			// The title is the app_name string resource, looked up by name in this package.
			String strTitle = getResources().getString(res.getIdentifier(
					"app_name", "string", strPackage));
			msg.title = strTitle;
			msg.mediaObject = webpage;
			msg.description = desc;
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds gives each request a transaction tag.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			if (!api.sendReq(req)) {
				rv = false;
				Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:sendMsgToWXByHandle. sendReq fail.");
			} else {
				rv = true;
				Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:sendMsgToWXByHandle. sendReq succ.");
			}
		}

		return rv;
	}

	public boolean sendWxToFriends(String desc) {
		// Works like sendMsgToWXByHandle, but also requires api.getWXAppSupportAPI() to be at least
		// 0x21020001 and sets req.scene to 1. Below that value, error_nosupport_friends is shown
		// and false is returned.
		boolean bRet = false;
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:sendWxToFriends -> desc = "
				+ desc);

		// 名字对应编译后的包名
		String strPackage = getPackageName();
		Resources res = getResources();
		if (!api.isWXAppInstalled()) {
			try {
				Toast.makeText(this, R.string.error_uninstall, Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (!api.isWXAppSupportAPI()) {
			try {

				Toast.makeText(this, R.string.error_nosupport, Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (api.getWXAppSupportAPI() < 0x21020001) {

			try {

				Toast.makeText(this, R.string.error_nosupport_friends,
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
			WXMediaMessage msg = new WXMediaMessage();

			// 分享连接
			String strUrl = "http://www.share.example/app/index.jsp?from=singlemessage&isappinstalled=1";
			webpage.webpageUrl = strUrl;
			String strTitle = getResources().getString(res.getIdentifier(
					"app_name", "string", strPackage));
			msg.title = strTitle;
			msg.mediaObject = webpage;
			msg.description = desc;
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			// Scene 1 targets the friends feed, where sendMsgToWXByHandle leaves the scene at its
			// default.
			req.scene = 1;
			req.message = msg;
			if (!api.sendReq(req)) {
				bRet = false;
				Log.e("mtAndroidMainActivity", "mtAndroidMainActivity:sendWxToFriends -> sendReq fail!!!");
			} else {
				bRet = true;
				Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:sendWxToFriends -> sendReq succ");
			}
		}
		return bRet;
	}

	public boolean startDownLoad() {
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:startDownLoad.");
		if (updateManager != null) {
			// Returns false and only logs an error when checkUpdate has not created a manager yet.
			return updateManager.startDownLoad();
		} else {
			Log.e("mtAndroidMainActivity", "mtAndroidMainActivity:startDownLoad -> updateManager = null!!!");
		}
		return false;
	}

	public void stopDownLoad() {
		Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:stopDownLoad.");
		if (updateManager != null) {
			updateManager.stopDownLoad();
		} else {
			Log.e("mtAndroidMainActivity", "mtAndroidMainActivity:startDownLoad -> updateManager = null!!!");
		}
	}

	class activityHandler extends Handler {

		/**
		 * Each case maps one message code to a method of the activity. Bundles are read without
		 * null checks except in the WeChat cases, so senders of the other data-carrying codes must
		 * attach one.
		 */
		@Override
		public void handleMessage(Message msg) {
			Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:handleMessage -> msg = " + msg.what);
			switch (msg.what) {
			case MT_DOWNLOAD_PORTRAIT_PICTURE:
				downloadPortraitPicture(msg.getData());
				break;
			case MT_MAINACTIVITY_LINKINFO:
				getInfo(msg.getData().getString("LINK_INFO"), msg.getData().getInt("ISFIRST"));
				break;
			case MT_MAINACTIVITY_LINKINFO_ERROR:
				// The ISFIRST value sent with an error is not read; every failure becomes the same
				// 0 and 0 signal to the game.
				notifyPort(0, 0);
				break;
			case MT_MAINACTIVITY_CHECKUPDATEINFO: {
				Bundle bd = msg.getData();
				int iSelecttype = bd.getInt("selecttype", 0);
				// Missing selecttype or userid values default to 0.
				int iUserid = bd.getInt("userid", 0);
				checkUpdate(iSelecttype, iUserid);
				Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:handleMessage -> msg:MT_MAINACTIVITY_CHECKUPDATEINFO -> iUserid = " + iUserid);
				break;
			}
			case MT_MAINACTIVITY_INSTALL:
				// Without a prior checkUpdate there is no manager, and the install request is
				// ignored.
				if (updateManager != null) {
					updateManager.install();
				}
				break;
			case MT_MAINACTIVITY_STARTDOWN: {
				startDownLoad();
				break;
			}
			case MT_MAINACTIVITY_STOPDOWN:
				stopDownLoad();
				break;
			case MT_MAINACTIVITY_EXIT:
				Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:handleMessage -> msg:MT_MAINACTIVITY_EXIT");
				closeWin();
				break;
			case MT_MAINACTIVITY_SENDWX: {
				Bundle bd = msg.getData();
				if (bd != null) {
					String desc = bd.getString("WXSTRING");
					sendMsgToWXByHandle(desc);
				}
				break;
			}
			case MT_MAINACTIVITY_SENDWX_FRIENDS: {
				Bundle bd = msg.getData();
				if (bd != null) {
					String desc = bd.getString("WXSTRING");
					sendWxToFriends(desc);
				}
				break;
			}
			case MT_MAINACTIVITY_REGISTERWX: {
				Bundle bd = msg.getData();
				if (bd != null) {
					String activityId = bd.getString("WXID");
					// The result is kept so that onDestroy knows whether to call api.detach().
					mIsSupportWX = regToWx(activityId);
					Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:handleMessage -> msg:MT_MAINACTIVITY_REGISTERWX -> register WX:" + activityId + "result" + mIsSupportWX);
				}

				break;
			}
			case MT_MAINACTIVITY_OPENWEB: {
				String webUrl = msg.getData().getString("netUrl");
				StartWebActivity(webUrl);
				Log.i("mtAndroidMainActivity", "mtAndroidMainActivity:handleMessage -> msg:MT_MAINACTIVITY_OPENWEB -> OPENWEB webUrl:" + webUrl);
				break;
			}
			default:
				break;
			}
		}

	}
}
