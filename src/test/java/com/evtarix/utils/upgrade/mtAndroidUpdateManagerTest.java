/*
 * Tests the update flow the game drives through mtAndroidNativeBright. checkUpdate posts to CHECK
 * and answers through an updateInfo native call. startDownLoad fetches the APK into appdata on
 * external storage, posting download_state values to REPORT and ending in notifyInstall. install
 * starts the package installer and ends the process. Failures covered here, such as no network, a
 * failed check, a checksum mismatch, a missing length or a save_filename that leaves the folder,
 * come back as updateInfo with iresult -2 or -1. A broken download resumes on the next
 * startDownLoad with a Range header starting at the bytes already saved.
 */
package com.evtarix.utils.upgrade;

import static com.evtarix.mtFightLand.TestSupport.HOST;
import static com.evtarix.mtFightLand.TestSupport.answer;
import static com.evtarix.mtFightLand.TestSupport.md5;
import static com.evtarix.mtFightLand.TestSupport.nativeCalls;
import static com.evtarix.mtFightLand.TestSupport.requests;
import static com.evtarix.mtFightLand.TestSupport.waitFor;
import static com.evtarix.mtFightLand.TestSupport.waitForNative;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.evtarix.mtFightLand.TestSupport;
import com.evtarix.mtFightLand.mtAndroidMainActivity;
import com.evtarix.mtFightLand.mtAndroidNativeBright;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class mtAndroidUpdateManagerTest {
	private static final String CHECK = "/activity/d/u.jsp";
	private static final String REPORT = "/activity/d/p.jsp";
	/**
	 * Filled with varying values rather than zeros, so a resume from the wrong offset fails the
	 * content comparison.
	 */
	private static final byte[] APK = new byte[12000];
	private mtAndroidMainActivity activity;

	static {
		for (int i = 0; i < APK.length; i++) {
			APK[i] = (byte) (i * 31);
		}
	}

	/**
	 * update_type 2 and file_size equal to APK.length; with this JSON, checkFinds expects
	 * iresult=2 and the update_content text.
	 */
	private static String updateJson(String fileName, String md5) {
		return "{\"updatable\":\"1\",\"url\":\"" + HOST + "/apk/game.apk\",\"save_filename\":\"" + fileName
				+ "\",\"update_type\":\"2\",\"update_content\":\"new cards\",\"MD5\":\"" + md5
				+ "\",\"file_size\":\"" + APK.length + "\"}";
	}

	private static File downloaded(String name) {
		// Downloads land in appdata under the external storage root.
		return new File(Environment.getExternalStorageDirectory(), "appdata/" + name);
	}

	private static boolean reported(int state) {
		// States seen in these tests: 1 and 2 after a finished download, 3 after a stop, 4 after a
		// checksum mismatch.
		return requests(REPORT).stream().anyMatch(r -> r.body.contains("download_state=" + state));
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.mountStorage();
		activity = TestSupport.launch().get();
		answer(REPORT, "ok");
	}

	/** Checks for an update and waits until the game is told of it. */
	private void checkFinds(String json) {
		answer(CHECK, json);
		// The first argument comes back as selecttype=1; the second is posted as user_id.
		mtAndroidNativeBright.checkUpdate(1, 42);
		waitForNative("updateInfo content=new cards selecttype=1 iresult=2");
	}

	@Test
	public void update_isCheckedDownloadedAndInstalled() throws Exception {
		answer("/apk/game.apk", 200, APK);
		checkFinds(updateJson("game.apk", md5(APK)));
		assertTrue(requests(CHECK).get(0).body.contains("user_id=42"));

		mtAndroidNativeBright.startDownLoad();

		waitForNative("notifyInstall isforce=0");
		// A finished download reports progress 100, and the file holds exactly the served bytes.
		assertEquals(100, mtAndroidNativeBright.getCurDownProgress());
		assertArrayEquals(APK, Files.readAllBytes(downloaded("game.apk").toPath()));
		waitFor(() -> reported(1) && reported(2));

		// install ends the process with status 0; the endless wait keeps the block alive until the
		// exit is captured.
		Integer status = TestSupport.exitStatusOf(() -> {
			mtAndroidNativeBright.install();
			TestSupport.waitFor(() -> false);
		});
		assertEquals(Integer.valueOf(0), status);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + downloaded("game.apk").getAbsolutePath(), install.getDataString());
	}

	@Test
	public void apkChangedAfterTheDownload_isNotInstalled() throws Exception {
		answer("/apk/game.apk", 200, APK);
		checkFinds(updateJson("game.apk", md5(APK)));
		mtAndroidNativeBright.startDownLoad();
		waitForNative("notifyInstall isforce=0");
		// The file is overwritten after notifyInstall, so install must check the digest again: no
		// exit and no started activity.
		Files.write(downloaded("game.apk").toPath(), new byte[] {1, 2, 3});

		assertNull(TestSupport.exitStatusOf(() -> {
			mtAndroidNativeBright.install();
			TestSupport.settle();
		}));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void nothingNew_givesZero() {
		answer(CHECK, "{\"updatable\":\"0\"}");

		mtAndroidNativeBright.checkUpdate(1, 42);

		waitForNative("updateInfo content=0 selecttype=1 iresult=0");
	}

	@Test
	public void noNetworkOrFailedCheck_givesMinusTwo() {
		String failed = "updateInfo content=-1 selecttype=1 iresult=-2";
		// Type -1 means no network: the result is -2 and no request is sent.
		TestSupport.setNetwork(activity, -1, null);
		mtAndroidNativeBright.checkUpdate(1, 42);
		waitForNative(failed);
		assertTrue(requests(CHECK).isEmpty());

		// Mobile with no APN still sends the check, and since CHECK has no answer in this test,
		// the same -2 result arrives a second time.
		TestSupport.setNetwork(activity, ConnectivityManager.TYPE_MOBILE, null);
		mtAndroidNativeBright.checkUpdate(1, 42);
		waitFor(() -> nativeCalls().stream().filter(failed::equals).count() == 2);
		assertEquals(2, requests(CHECK).size());
	}

	@Test
	public void downloadWithAnotherMd5_endsInMinusOne() throws Exception {
		answer("/apk/game.apk", 200, APK);
		// A mismatching digest ends the download with iresult -1 and download_state 4.
		checkFinds(updateJson("game.apk", md5(new byte[0])));

		mtAndroidNativeBright.startDownLoad();

		waitForNative("updateInfo content=-1 selecttype=1 iresult=-1");
		waitFor(() -> reported(4));
	}

	@Test
	public void interruptedDownload_isSavedAndResumedFromTheSavedSize() throws Exception {
		int half = APK.length / 2;
		TestSupport.ANSWERS.put("/apk/game.apk", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			// Parses "bytes=N-" by cutting the prefix and the trailing dash; with 12000 bytes,
			// half is 6000, so the resumed request must ask from byte 6000.
			int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
			OutputStream out = exchange.getResponseBody();
			if (from == 0) {
				// The first request announces the full length, writes half, then throws to break
				// the connection midway.
				exchange.sendResponseHeaders(200, APK.length);
				out.write(APK, 0, half);
				out.flush();
				throw new java.io.IOException("connection broken");
			}
			// A resumed request gets 206 with only the rest of the bytes, from the requested
			// offset to the end.
			exchange.sendResponseHeaders(206, APK.length - from);
			out.write(APK, from, APK.length - from);
			out.close();
		});
		checkFinds(updateJson("game.apk", md5(APK)));

		mtAndroidNativeBright.startDownLoad();
		waitForNative("updateInfo content=-1 selecttype=1 iresult=-1");
		// After the broken first attempt reported -1, a second call must resume rather than
		// restart.
		mtAndroidNativeBright.startDownLoad();

		waitForNative("notifyInstall isforce=0");
		assertEquals("bytes=" + half + "-", requests("/apk/game.apk").get(1).range);
		assertArrayEquals(APK, Files.readAllBytes(downloaded("game.apk").toPath()));
	}

	@Test
	public void progress_staysWithinZeroAndHundredWithoutALength() throws Exception {
		TestSupport.ANSWERS.put("/apk/game.apk", exchange -> {
			// A length of 0 makes HttpServer send the body chunked with no Content-Length; the
			// download then fails with -1, and progress stays at 0 instead of going outside 0 to
			// 100.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(APK);
			out.close();
		});
		checkFinds(updateJson("game.apk", md5(APK)));

		mtAndroidNativeBright.startDownLoad();

		waitForNative("updateInfo content=-1 selecttype=1 iresult=-1");
		assertEquals(0, mtAndroidNativeBright.getCurDownProgress());
	}

	@Test
	public void saveFileNameLeadingOutsideTheFolder_isRefused() throws Exception {
		answer("/apk/game.apk", 200, APK);
		// "../../escape.apk" would climb two levels out of appdata; it is refused with -1, and no
		// file appears in the storage root or its parent.
		checkFinds(updateJson("../../escape.apk", md5(APK)));

		mtAndroidNativeBright.startDownLoad();

		waitForNative("updateInfo content=-1 selecttype=1 iresult=-1");
		File storage = Environment.getExternalStorageDirectory();
		assertFalse(new File(storage.getParentFile(), "escape.apk").exists());
		assertFalse(new File(storage, "escape.apk").exists());
	}

	@Test
	public void stoppedDownload_isReportedStoppedAndNotAsInterrupted() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		TestSupport.answerHeldBack("/apk/game.apk", APK, 1000, release);
		checkFinds(updateJson("game.apk", md5(APK)));
		mtAndroidNativeBright.startDownLoad();
		// Waiting for progress above 0 makes the stop land mid-download.
		waitFor(() -> mtAndroidNativeBright.getCurDownProgress() > 0);

		mtAndroidNativeBright.stopDownLoad();
		// Runs work the stop posted to the main looper before the held response is released.
		shadowOf(Looper.getMainLooper()).idle();
		release.countDown();

		waitFor(() -> reported(3));
		TestSupport.settle();
		// A stop reports state 3 but sends no failure updateInfo, so the only native call remains
		// the one from the check.
		assertEquals(Arrays.asList("updateInfo content=new cards selecttype=1 iresult=2"), nativeCalls());
	}
}
