/*
 * Drives UpdateManager.checkAppUpdate end to end against the TestSupport HTTP stub. CHECK answers
 * with JSON from updateJson, an AlertDialog notice appears, and its buttons lead to a download and
 * install, a toast or a web page, depending on update_type. Progress states are posted to REPORT
 * together with check_id c1. setUp mounts storage, launches the activity and stubs REPORT and the
 * APK, so each test only stubs CHECK. Further tests pin the throttling: no background notice when
 * updateTime is today, and no background check within a few hours of the last one.
 */
package com.evtarix.utils.upgrade;

import static com.evtarix.mtFightLand.TestSupport.HOST;
import static com.evtarix.mtFightLand.TestSupport.answer;
import static com.evtarix.mtFightLand.TestSupport.md5;
import static com.evtarix.mtFightLand.TestSupport.requests;
import static com.evtarix.mtFightLand.TestSupport.settle;
import static com.evtarix.mtFightLand.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.evtarix.mtFightLand.R;
import com.evtarix.mtFightLand.TestSupport;
import com.evtarix.mtFightLand.mtAndroidMainActivity;
import com.evtarix.utils.common.DateUtil;
import com.evtarix.utils.common.WebActivity;
import com.evtarix.utils.data.UpdateData;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	private static final String CHECK = "/activity/d/u.jsp";
	private static final String REPORT = "/activity/d/p.jsp";
	private static final byte[] APK = "a newer game".getBytes();
	private mtAndroidMainActivity activity;

	/**
	 * Every value is a quoted string; type picks what the buttons do, md5 is compared with the
	 * downloaded APK, and upload sets is_upload.
	 */
	private static String updateJson(int type, String md5, int upload) {
		return "{\"updatable\":\"1\",\"check_id\":\"c1\",\"version_code\":\"2\",\"version_name\":\"2.0\",\"url\":\""
				+ HOST + "/apk/dr.apk\",\"save_filename\":\"game\",\"title\":\"New version\",\"update_content\":\"log\","
				+ "\"update_type\":\"" + type + "\",\"down_net\":\"0\",\"MD5\":\"" + md5 + "\",\"is_upload\":\"" + upload
				+ "\",\"left_btn_txt\":\"Update\",\"right_btn_txt\":\"Later\"}";
	}

	private static File updateFile(String name) {
		// The saved name joins save_filename, "_" and version_name, so this JSON yields
		// game_2.0.apk, with game_2.0.tmp used during the download.
		return new File(Environment.getExternalStorageDirectory(), ".dRace/Update/" + name);
	}

	private static boolean reported(String state) {
		// A state counts as reported once any REPORT body carries both check_id=c1 and that state.
		return requests(REPORT).stream().anyMatch(r -> r.body.contains("check_id=c1") && r.body.contains("state=" + state));
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.mountStorage();
		activity = TestSupport.launch().get();
		answer(REPORT, "ok");
		answer("/apk/dr.apk", 200, APK);
	}

	/** Checks for an update of the given type and waits for the notice. */
	private AlertDialog notice(int type, int reqType) throws Exception {
		answer(CHECK, updateJson(type, md5(APK), 0));
		// Resetting first keeps the wait below from matching a dialog left by an earlier check in
		// the same test.
		ShadowAlertDialog.reset();
		new UpdateManager().checkAppUpdate(activity, false, reqType);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Button handlers post work to the main looper; idling it runs that work before the test
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForToast(int resId) {
		waitFor(() -> ShadowToast.showedToast(activity.getString(resId)));
	}

	@Test
	public void update_isNoticedDownloadedAndInstalled() throws Exception {
		answer(CHECK, updateJson(0, md5(APK), 1));

		// With true, a ProgressDialog shows while checking; the wait below ends once a
		// non-progress alert replaces it.
		new UpdateManager().checkAppUpdate(activity, true, 1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("log", ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
		assertTrue(requests(CHECK).get(0).body.contains("reqType=1"));

		// The positive button downloads, installs and ends the process with status 0; the endless
		// wait keeps the block running until that exit is captured.
		Integer status = TestSupport.exitStatusOf(() -> {
			click(notice, DialogInterface.BUTTON_POSITIVE);
			waitFor(() -> false);
		});

		assertEquals(Integer.valueOf(0), status);
		assertArrayEquals(APK, Files.readAllBytes(updateFile("game_2.0.apk").toPath()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Because is_upload is 1, states 1 and 0 must both reach REPORT.
		waitFor(() -> reported("1") && reported("0"));
	}

	@Test
	public void apkChangedBeforeTheInstall_isNotInstalled() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// The held response lets the test overwrite the APK right after it appears; the loop waits
		// up to 500 × 20 ms = 10 s for it.
		TestSupport.answerHeldBack("/apk/dr.apk", APK, 1, release);
		click(notice(0, 1), DialogInterface.BUTTON_POSITIVE);
		release.countDown();
		File apk = updateFile("game_2.0.apk");
		for (int i = 0; i < 500 && !apk.exists(); i++) {
			Thread.sleep(20);
		}
		// The new bytes no longer match the expected md5, so no exit and no install activity may
		// follow.
		Files.write(apk.toPath(), new byte[] {1, 2, 3});

		assertNull(TestSupport.exitStatusOf(TestSupport::settle));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void notice_showsOncePerDayUnlessForcedOrAskedInFront() throws Exception {
		// With updateTime set to today, a background check of type 2 still sends its request but
		// shows no notice.
		UpdateData.getAppConfig(activity).setUpdateTime(DateUtil.getCurrentDay());
		answer(CHECK, updateJson(2, md5(APK), 0));
		ShadowAlertDialog.reset();
		new UpdateManager().checkAppUpdate(activity, false, 0);
		waitFor(() -> requests(CHECK).size() == 1);
		settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Clearing the check time allows another background check; a type 1 notice shows even with
		// reqType 0, and a type 2 notice shows when reqType is 1.
		UpdateData.getAppConfig(activity).setCheckTime(0);
		assertTrue(notice(1, 0).isShowing());
		assertTrue(notice(2, 1).isShowing());
	}

	@Test
	public void backgroundCheck_runsAtMostEverySixHours() throws Exception {
		answer(CHECK, updateJson(2, md5(APK), 0));
		UpdateData data = UpdateData.getAppConfig(activity);
		// A check five hours ago blocks a background request, while seven hours ago allows one, so
		// the limit lies between the two.
		data.setCheckTime(System.currentTimeMillis() - 5 * 3600 * 1000L);
		new UpdateManager().checkAppUpdate(activity, false, 0);
		settle();
		assertTrue(requests(CHECK).isEmpty());

		data.setCheckTime(System.currentTimeMillis() - 7 * 3600 * 1000L);
		new UpdateManager().checkAppUpdate(activity, false, 0);
		waitFor(() -> requests(CHECK).size() == 1);
	}

	@Test
	public void eachUpdateType_takesItsButton() throws Exception {
		// Without the APK stub, no click in this test can complete a download.
		TestSupport.ANSWERS.remove("/apk/dr.apk");
		// Type 1 cannot be cancelled and hides its negative button; types 2 to 5 each map the
		// positive button to a different action, checked in turn below.
		AlertDialog forced = notice(1, 1);
		assertFalse(shadowOf(forced).isCancelable());
		assertEquals(android.view.View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		click(notice(2, 1), DialogInterface.BUTTON_POSITIVE);
		waitForToast(R.string.update_download_auto);

		click(notice(3, 1), DialogInterface.BUTTON_POSITIVE);
		waitForToast(R.string.update_download_next);

		click(notice(4, 1), DialogInterface.BUTTON_POSITIVE);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(HOST + "/apk/dr.apk", page.getDataString());

		click(notice(5, 1), DialogInterface.BUTTON_POSITIVE);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(HOST + "/apk/dr.apk", web.getStringExtra("url"));

		// The negative button on type 0 stores today as updateTime, which is what suppresses the
		// same-day notice.
		click(notice(0, 1), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(DateUtil.getCurrentDay(), UpdateData.getAppConfig(activity).getUpdateTime());
		settle();
	}

	@Test
	public void downloadWithAnotherMd5_isDeletedAndReportedFailed() throws Exception {
		// The digest of empty bytes never matches the APK, so the download fails with the
		// network-error toast and state 3, and both files are removed.
		answer(CHECK, updateJson(0, md5(new byte[0]), 1));
		new UpdateManager().checkAppUpdate(activity, false, 1);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

		waitForToast(R.string.update_download_net_error);
		waitFor(() -> reported("3"));
		assertFalse(updateFile("game_2.0.tmp").exists());
		assertFalse(updateFile("game_2.0.apk").exists());
	}
}
