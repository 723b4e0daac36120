package com.evtarix.mtFightLand;

import static com.evtarix.mtFightLand.TestSupport.HOST;
import static com.evtarix.mtFightLand.TestSupport.answer;
import static com.evtarix.mtFightLand.TestSupport.launch;
import static com.evtarix.mtFightLand.TestSupport.logged;
import static com.evtarix.mtFightLand.TestSupport.nativeCalls;
import static com.evtarix.mtFightLand.TestSupport.waitFor;
import static com.evtarix.mtFightLand.TestSupport.waitForNative;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.evtarix.utils.common.WebActivity;
import com.gmogame.inf.PayInf;
import com.gmogame.sdk.ServerConfig;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class mtAndroidMainActivityTest {

	/**
	 * Reads a whole file as UTF-8, for comparing a copied config file with its asset.
	 */
	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Reads an asset fully as UTF-8. The try block closes the stream before the text is returned.
	 */
	private static String asset(Context context, String name) throws Exception {
		try (InputStream in = context.getAssets().open(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Registers a package named com.tencent.mm whose versionCode is taken as its supported API
	 * level. Tests install it again with another value to move between the share branches: 0
	 * shares nothing, 0x21020000 allows chat sharing only, and 0x21020001 also allows the friends
	 * share.
	 */
	private static void installWeChat(Context context, int apiLevel) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		info.versionCode = apiLevel;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	/**
	 * Counts exact matching lines, so repeated identical callbacks can be told apart by number.
	 */
	private static long countNative(String line) {
		return nativeCalls().stream().filter(line::equals).count();
	}

	@Test
	public void launch_setsUpEverythingAndRunsTheNotificationService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A nonzero saved address before launch; the check further down reads 0 afterwards,
		// showing that startup clears it.
		mtAndroidUtil.setLongValuebyKey(app, "SEVET_IP", 5);
		mtAndroidMainActivity a = launch().get();

		assertTrue(logged("mtAndroidMainActivity", "onResume"));
		assertTrue(logged("PayInf", "init"));
		assertTrue(logged("SdkInit", "init"));
		assertEquals(a, mtAndroidNativeBright.getMainActivity());
		assertNotNull(mtAndroidNativeBright.getCocosHandler());
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(0L, (long) mtAndroidUtil.getLongValuebyKey(a, "SEVET_IP"));
		// Each of the three fee_cfg assets is copied to the files directory as fee_cfg_1_<i>,
		// where 1 is the version code that mtGetVersionCode reports.
		for (int i = 0; i < 3; i++) {
			assertEquals(asset(a, "fee_cfg_" + i), read(a.getFilesDir() + "/fee_cfg_1_" + i));
		}
		ViewGroup content = a.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// Exactly one battery receiver is expected, so launch registers it only once.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());

		// Robolectric only records the started service, so it is built here with that intent and
		// given a start command. This shows that it goes to the foreground with the status layout.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("open_notification", service.getAction());
		mtAndroidRunningService s = Robolectric.buildService(mtAndroidRunningService.class, service).create()
				.startCommand(0, 1).get();
		Notification n = shadowOf(s).getLastForegroundNotification();
		assertEquals(R.layout.status, n.contentView.getLayoutId());

		// the launcher shortcut is added once, however often the game starts
		Robolectric.buildActivity(mtAndroidMainActivity.class).setup();
		// Counts install-shortcut broadcasts over both launches. The second launch finds the
		// SHORTCUT_CREATED preference already set and sends none.
		long shortcuts = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
		assertEquals(1, shortcuts);
	}

	@Test
	public void exit_finishesStopsTheServiceAndEndsTheProcess() throws Exception {
		ActivityController<mtAndroidMainActivity> controller = launch();
		mtAndroidMainActivity a = controller.get();
		installWeChat(a, 0x21020001);
		// WeChat is installed and registered first, so the exit path has a registered API to
		// detach on destroy.
		mtAndroidNativeBright.registerWX("wx_app");
		a.updateManager = new com.evtarix.utils.upgrade.mtAndroidUpdateManager(a);
		// The update state is 3 before exit; the exit handling is expected to leave it at 2.
		a.updateManager.mUpdateState = 3;

		// The exit request goes through the activity's handler, so waitFor must run the main
		// looper before finishing is seen.
		a.m_pkHandler.sendEmptyMessage(mtAndroidMainActivity.MT_MAINACTIVITY_EXIT);
		waitFor(() -> a.isFinishing());
		assertEquals(2, a.updateManager.mUpdateState);
		assertTrue(mtAndroidNativeBright.getSupportWx());

		// Destroy ends in System.exit. Running the teardown inside exitStatusOf catches status 0
		// instead of ending the test JVM.
		Integer status = TestSupport.exitStatusOf(() -> controller.pause().stop().destroy());
		assertEquals(Integer.valueOf(0), status);
		assertEquals(mtAndroidRunningService.class.getName(),
				shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
		// Both the payment SDK's exit and the WeChat detach are expected in the log once the
		// activity is destroyed.
		assertTrue(logged("PayInf", "exit"));
		assertTrue(logged("WXApi", "detach"));
	}

	@Test
	public void serverAddress_isPostedSavedAndHandedToTheGame() throws Exception {
		mtAndroidMainActivity a = launch().get();
		answer("/ip", "{\"ip\":\"1.2.3.4\",\"port\":8001}");

		// The second argument, 1, is expected to be stored as SAVE_POTY_TEST once the answer
		// arrives.
		mtAndroidNativeBright.getIPFromHTTP(HOST + "/ip", 1);

		waitForNative("GetServerIPAndPortCallBack ip=67305985 port=8001");
		TestSupport.Request request = TestSupport.requests("/ip").get(0);
		assertTrue(request.body.contains("package_name=com.evtarix.mtFightLand"));
		// The request posts the device parameters as a form and sends the connection type in the
		// C_C_TP header, expected to be 2 here.
		assertEquals("2", request.connectionType);
		assertEquals(67305985L, (long) mtAndroidUtil.getLongValuebyKey(a, "SEVET_IP"));
		assertEquals(8001, mtAndroidUtil.getIntValuebyKey(a, "SEVER_PORT"));
		assertEquals(1, mtAndroidUtil.getIntValuebyKey(a, "SAVE_POTY_TEST"));
	}

	@Test
	public void serverAddress_withoutFourPartsIsZeroAndPortDefaults() throws Exception {
		launch();
		// Three dotted parts instead of four give ip 0, and port 0 is replaced by the default
		// 10052.
		answer("/ip", "{\"ip\":\"1.2.3\",\"port\":0}");

		mtAndroidNativeBright.getIPFromHTTP(HOST + "/ip", 0);

		waitForNative("GetServerIPAndPortCallBack ip=0 port=10052");
	}

	@Test
	public void serverAddress_failuresGiveZeroAndZero() throws Exception {
		mtAndroidMainActivity a = launch().get();
		String failed = "GetServerIPAndPortCallBack ip=0 port=0";
		// A reply that is not JSON.
		answer("/ip", "<html>busy</html>");

		mtAndroidNativeBright.getIPFromHTTP(HOST + "/ip", 1);
		waitFor(() -> countNative(failed) == 1);

		// Nothing listens on local port 1, so the connection itself fails.
		mtAndroidNativeBright.getIPFromHTTP("http://127.0.0.1:1/ip", 1);
		waitFor(() -> countNative(failed) == 2);

		// With no device parameters, no request is sent at all, yet the game still gets the zero
		// callback.
		ServerConfig.getInstance(a).deviceParams.clear();
		mtAndroidNativeBright.getIPFromHTTP(HOST + "/ip", 1);
		waitFor(() -> countNative(failed) == 3);
		// Only the first of the three calls reached the local server: the second went to port 1
		// and the third never sent anything.
		assertEquals(1, TestSupport.requests("/ip").size());
	}

	@Test
	public void settings_areSavedAndReadBack() throws Exception {
		mtAndroidMainActivity a = launch().get();
		// SAVE_POTY_TEST is 1 here; this is the flag under which keys 14 and 15 are answered.
		mtAndroidUtil.setIntValuebyKey(a, "SAVE_POTY_TEST", 1);

		mtAndroidNativeBright.saveSettingValue(3, 7);
		mtAndroidNativeBright.saveSettingValue(14, 123456);
		mtAndroidNativeBright.saveSettingValue(15, 8001);

		assertEquals(7, mtAndroidNativeBright.getSettingValue(3));
		// Key 4 was never saved, so the default -1 comes back.
		assertEquals(-1, mtAndroidNativeBright.getSettingValue(4));
		assertEquals(123456, mtAndroidNativeBright.getSettingValue(14));
		assertEquals(8001, mtAndroidNativeBright.getSettingValue(15));
	}

	@Test
	public void settings_serverAddressSavedUnderAnotherServerFlagIsNotAnswered() throws Exception {
		mtAndroidMainActivity a = launch().get();
		mtAndroidNativeBright.saveSettingValue(14, 123456);
		mtAndroidNativeBright.saveSettingValue(15, 8001);
		// Setting the flag to 0 after saving makes both address keys read as 0.
		mtAndroidUtil.setIntValuebyKey(a, "SAVE_POTY_TEST", 0);

		assertEquals(0, mtAndroidNativeBright.getSettingValue(14));
		assertEquals(0, mtAndroidNativeBright.getSettingValue(15));
	}

	@Test
	public void feeConfig_filesAreVersionTaggedAndCopiedAgain() throws Exception {
		mtAndroidMainActivity a = launch().get();
		// The path joins the files directory with the version code 1 and the index 0.
		String path = mtAndroidNativeBright.mtGetCFG_FILE(0);
		assertEquals(a.getFilesDir() + "/fee_cfg_1_0", path);
		assertEquals(1, mtAndroidNativeBright.mtGetVersionCode());
		assertEquals("1.0", mtAndroidNativeBright.mtGetVersionName());
		// Overwrites the copied file so the next call can be seen replacing it.
		Files.write(new File(path).toPath(), "changed".getBytes(StandardCharsets.UTF_8));

		// mtCreateDefaultFile returns 1 and copies every asset again, replacing edited copies.
		assertEquals(1, mtAndroidNativeBright.mtCreateDefaultFile());

		assertEquals(asset(a, "fee_cfg_0"), read(path));
	}

	@Test
	public void feeConfig_initKeepsExistingFilesAndCopiesMissingOnes() throws Exception {
		mtAndroidMainActivity a = launch().get();
		String kept = mtAndroidNativeBright.mtGetCFG_FILE(0);
		String missing = mtAndroidNativeBright.mtGetCFG_FILE(1);
		Files.write(new File(kept).toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		assertTrue(new File(missing).delete());

		// mtInitCFGFile copies only files that are absent. The edited file keeps its text and the
		// deleted one is restored from its asset.
		assertEquals(1, a.mtInitCFGFile());

		assertEquals("kept", read(kept));
		assertEquals(asset(a, "fee_cfg_1"), read(missing));
	}

	@Test
	public void appAndDeviceInfo_comeFromTheManifestAndTheDevice() throws Exception {
		mtAndroidMainActivity a = launch().get();
		TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(tm).setSubscriberId("460000000000002");
		// Wi-Fi as the active network, which getConnectState reports as 1.
		TestSupport.setNetwork(a, ConnectivityManager.TYPE_WIFI, null);

		// Name, SVID and VTID are the values the test manifest declares.
		assertEquals("evtarix", mtAndroidNativeBright.GetVTNAME());
		assertEquals(2001, mtAndroidNativeBright.getSVID());
		assertEquals(1001, mtAndroidNativeBright.getVTID());
		assertEquals("com.evtarix.mtFightLand", mtAndroidNativeBright.getPackageName());
		assertEquals(Build.VERSION.RELEASE, mtAndroidNativeBright.getPlatformVer());
		assertEquals(1, mtAndroidNativeBright.getConnectState());
		assertEquals("460000000000002", mtAndroidNativeBright.getImsi());
		assertEquals("860000000000001", mtAndroidNativeBright.getImei());
		// The device ID is the same value as the IMEI set on the telephony shadow.
		assertEquals("860000000000001", mtAndroidNativeBright.getDeviceID());
		assertTrue(mtAndroidNativeBright.isSupportAlipay());
		assertEquals(asset(a, "fee_cfg_0"),
				new String(mtAndroidNativeBright.getAssetMgr().open("fee_cfg_0").readAllBytes(), StandardCharsets.UTF_8));
		assertEquals(a, mtAndroidNativeBright.getMainActivity());
	}

	@Test
	public void directories_areCreatedAndEndInASeparator() throws Exception {
		mtAndroidMainActivity a = launch().get();

		// Both directories are created on demand and returned with a trailing slash. Pictures go
		// under the data directory and outDir under the cache directory.
		String pictures = mtAndroidNativeBright.GetPictureDownloadDir();
		String outDir = mtAndroidNativeBright.getOutDir();

		assertEquals(a.getApplicationInfo().dataDir + "/download_pics_BLUE/", pictures);
		assertTrue(new File(pictures).isDirectory());
		assertEquals(a.getFilesDir() + "/", mtAndroidNativeBright.getInerDir());
		assertEquals(a.getCacheDir() + "/mtLandlord/", outDir);
		assertTrue(new File(outDir).isDirectory());
	}

	@Test
	public void signalAndBattery_reportBatteryPercentNetworkAndSignal() throws Exception {
		mtAndroidMainActivity a = launch().get();
		// Level 45 on scale 100 is expected back as 45 percent.
		a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
		TestSupport.setNetwork(a, ConnectivityManager.TYPE_WIFI, null);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setRssi(-70);
		shadowOf((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// settle delivers the sticky battery broadcast to the registered receiver before the
		// values are read.
		TestSupport.settle();

		int[] result = new int[3];
		// The call fills the array and returns 1.
		assertEquals(1, mtAndroidNativeBright.getSignalAndBattory(result));

		assertEquals(45, result[0]);
		// 1 stands for the Wi-Fi network set above, and 66 is the signal value the activity
		// derives from an RSSI of -70.
		assertEquals(1, result[1]);
		assertEquals(66, result[2]);
	}

	@Test
	public void weChat_registersAndSharesThroughTheHandler() throws Exception {
		mtAndroidMainActivity a = launch().get();
		// Level 0x21020001 allows both the chat share and the friends share.
		installWeChat(a, 0x21020001);

		mtAndroidNativeBright.registerWX("wx_app");
		mtAndroidNativeBright.inviteToWx();
		mtAndroidNativeBright.sendWxToFriends();
		// Both shares go through the activity's handler, so settle runs the looper before the
		// WXApi log is checked for scene 0 and scene 1.
		TestSupport.settle();

		assertTrue(mtAndroidNativeBright.getSupportWx());
		assertTrue(logged("WXApi", "scene=0 -> true"));
		assertTrue(logged("WXApi", "scene=1 -> true"));
	}

	@Test
	public void weChat_eachBranchByWhatIsInstalled() throws Exception {
		mtAndroidMainActivity a = launch().get();

		// missing: nothing is registered, yet true comes back; sharing tells the user
		assertTrue(a.regToWx("wx_app"));
		assertFalse(a.sendMsgToWXByHandle("hi"));
		assertEquals(a.getString(R.string.error_uninstall), ShadowToast.getTextOfLatestToast());

		// Level 0 counts as installed but too old for any sharing.
		installWeChat(a, 0);
		assertFalse(a.sendMsgToWXByHandle("hi"));
		assertEquals(a.getString(R.string.error_nosupport), ShadowToast.getTextOfLatestToast());

		// 0x21020000 allows the chat share but not the friends share. A null or empty app id is
		// refused before registering.
		installWeChat(a, 0x21020000);
		assertFalse(a.regToWx(null));
		assertFalse(a.regToWx(""));
		assertTrue(a.regToWx("wx_app"));
		assertFalse(a.sendWxToFriends("hi"));
		assertEquals(a.getString(R.string.error_nosupport_friends), ShadowToast.getTextOfLatestToast());
		assertTrue(a.sendMsgToWXByHandle("hi"));

		// 0x21020001, one above, is enough for the friends share.
		installWeChat(a, 0x21020001);
		assertTrue(a.sendWxToFriends("hi"));
	}

	@Test
	public void phoneAndSms_openTheDialerAndMessagingOrToast() throws Exception {
		mtAndroidMainActivity a = launch().get();

		mtAndroidNativeBright.makeTelePhoneCalls("10086");
		// Each started intent is taken in order, so the three reads match the three calls above.
		Intent dial = shadowOf(a).getNextStartedActivity();
		mtAndroidNativeBright.mtSendMessage("10086", "hello");
		Intent sms = shadowOf(a).getNextStartedActivity();
		mtAndroidNativeBright.sendSMS();
		Intent invite = shadowOf(a).getNextStartedActivity();

		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:10086", sms.getDataString());
		assertEquals("hello", sms.getStringExtra("sms_body"));
		// sendSMS opens messaging with an empty recipient.
		assertEquals("smsto:", invite.getDataString());

		// checkActivities(true) makes startActivity fail when nothing resolves the intent, so both
		// calls fall back to their error toasts.
		shadowOf(a.getApplication()).checkActivities(true);
		mtAndroidNativeBright.makeTelePhoneCalls("10086");
		assertEquals("对不起，拨打电话失败", ShadowToast.getTextOfLatestToast());
		mtAndroidNativeBright.mtSendMessage("10086", "hello");
		assertEquals("对不起，短信发送失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webPage_opensWebActivityLandscape() throws Exception {
		mtAndroidMainActivity a = launch().get();
		String url = "http://www.news.example/today.html";

		mtAndroidNativeBright.StartWebActivity(url);
		// The web page is opened through the handler, so settle runs the looper before the started
		// intent is read.
		TestSupport.settle();

		Intent intent = shadowOf(a).getNextStartedActivity();
		// The captured intent is launched as its own activity, to show that it carries both the
		// url and the landscape screenType.
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, web.getRequestedOrientation());
	}

	@Test
	public void payment_isAnsweredUnpaidUnlessTheTestSetsPaid() throws Exception {
		launch();

		// PayEntry returns 1 at once, and the payment runs later on the handler. The callback
		// echoes userid 11, money 600, paypoint 3, chargetype 1 and serverid 9; the fifth
		// argument, 2, does not appear.
		assertEquals(1, mtAndroidNativeBright.PayEntry(11, 600, 3, 1, 2, 9));
		// result -4 is the error code sent for an unpaid answer.
		waitForNative("PayCallback money=600 paypoint=3 userid=11 result=-4 chargetype=1 serverid=9");

		// The paid flag is static, so finally resets it for later tests. With it set, the callback
		// carries -1, the success code.
		PayInf.setPaidForTest(true);
		try {
			mtAndroidNativeBright.PayEntry(11, 600, 3, 1, 2, 9);
			waitForNative("PayCallback money=600 paypoint=3 userid=11 result=-1 chargetype=1 serverid=9");
		} finally {
			PayInf.setPaidForTest(false);
		}
	}
}
