/*
 * Exercises the picture-download service under Robolectric, with every test calling launch()
 * first. Each test starts the service, either with an intent from pictureRequest or with the one
 * mtAndroidNativeBright.downPicByHTTP starts, and lets the TestSupport HTTP stub answer the
 * picture URL. It then checks the final file, the absence of its "_tmp" twin, the page index kept
 * by mtAndroidUtil, and the "PictureDownloaded" messages recorded as native calls. Follow-up
 * commands go to the same service instance through onStartCommand, so state such as
 * mDownloadingPics carries over between them.
 */
package com.evtarix.mtFightLand;

import static com.evtarix.mtFightLand.TestSupport.HOST;
import static com.evtarix.mtFightLand.TestSupport.answer;
import static com.evtarix.mtFightLand.TestSupport.launch;
import static com.evtarix.mtFightLand.TestSupport.md5;
import static com.evtarix.mtFightLand.TestSupport.nativeCalls;
import static com.evtarix.mtFightLand.TestSupport.requests;
import static com.evtarix.mtFightLand.TestSupport.settle;
import static com.evtarix.mtFightLand.TestSupport.waitFor;
import static com.evtarix.mtFightLand.TestSupport.waitForNative;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class mtAndroidRunningServiceTest {
	/**
	 * Served as the picture body; tests pass md5(PICTURE) as the expected checksum for a match,
	 * and md5 of empty bytes to force a mismatch.
	 */
	private static final byte[] PICTURE = "portrait picture bytes".getBytes(StandardCharsets.UTF_8);

	private static mtAndroidRunningService start(Intent intent) {
		// Creates the service and delivers one start command with startId 1; callers keep the
		// returned instance so later commands see the same state.
		return Robolectric.buildService(mtAndroidRunningService.class, intent).create().startCommand(0, 1).get();
	}

	/**
	 * PAGE_NO and PORTRAIT_GET_FROM are both fixed at 1, which is why every expected native
	 * message from these requests ends in getFrom=1; a null md5 leaves PICTURE_MD5 null.
	 */
	private static Intent pictureRequest(String action, int picId, String url, String fileName, String md5) {
		Bundle extras = new Bundle();
		extras.putInt("PAGE_NO", 1);
		extras.putInt("PICTURE_ID", picId);
		extras.putString("PICTURE_URL", url);
		extras.putString("PICTURE_FILENAME", fileName);
		extras.putString("PICTURE_MD5", md5);
		extras.putString("PICTURE_SHOW_NAME", fileName);
		extras.putInt("PICTURE_COST", 5000);
		extras.putInt("PORTRAIT_GET_FROM", 1);
		return new Intent(action).putExtras(extras);
	}

	private static File picture(String name) {
		// Looks in the folder the native bridge reports, so assertions inspect the same place
		// whatever that folder is.
		return new File(mtAndroidNativeBright.GetPictureDownloadDir(), name);
	}

	@Test
	public void portrait_isDownloadedCheckedRenamedAndReported() throws Exception {
		mtAndroidMainActivity a = launch().get();
		answer("/pic/7.png", 200, PICTURE);
		// Drops services started during launch, so the next started service is the one caused by
		// the downPicByHTTP call below.
		shadowOf(a.getApplication()).clearStartedServices();

		// Robolectric does not run a started service by itself, so the test captures the intent
		// the bridge starts and replays it through start.
		mtAndroidNativeBright.downPicByHTTP(HOST + "/pic/7.png", "7.png", "portraits", md5(PICTURE), 7);
		waitFor(() -> shadowOf(a.getApplication()).peekNextStartedService() != null);
		Intent request = shadowOf(a.getApplication()).getNextStartedService();
		assertEquals("get_portrait_picture", request.getAction());
		start(request);

		waitForNative("PictureDownloaded picID=7 getFrom=1");
		assertArrayEquals(PICTURE, Files.readAllBytes(picture("7.png").toPath()));
		// The download is written to name + "_tmp" first; its absence shows it was renamed to the
		// final name.
		assertFalse(picture("7.png_tmp").exists());
		assertEquals("7", mtAndroidUtil.getPortraitIdsForPageNo(a, 1));
		// The digest comparison ignores case, so the upper-cased digest still gives 1, while the
		// digest of empty bytes gives 0 for the same file.
		assertEquals(1, mtAndroidNativeBright.checkMD5ByFilePath(md5(PICTURE).toUpperCase(), picture("7.png").getPath()));
		assertEquals(0, mtAndroidNativeBright.checkMD5ByFilePath(md5(new byte[0]), picture("7.png").getPath()));
	}

	@Test
	public void portraitNamedOtherThanItsId_reachesTheGivenName() throws Exception {
		launch();
		answer("/pic/3.png", 200, PICTURE);

		// The file name differs from the id, so the file must be stored as hero.png, not as 3.png.
		start(pictureRequest("get_portrait_picture", 3, HOST + "/pic/3.png", "hero.png", md5(PICTURE)));

		waitForNative("PictureDownloaded picID=3 getFrom=1");
		assertArrayEquals(PICTURE, Files.readAllBytes(picture("hero.png").toPath()));
		assertFalse(picture("hero.png_tmp").exists());
	}

	@Test
	public void notification_isPostedInTheForegroundAndRemoved() throws Exception {
		launch();

		// open_notification puts the service in the foreground with a notification built on the
		// status layout and logo icon, whose tap opens the main activity.
		mtAndroidRunningService service = start(new Intent("open_notification"));
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals(R.layout.status, n.contentView.getLayoutId());
		assertEquals(R.drawable.logo, n.icon);
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(mtAndroidMainActivity.class.getName(), opens.getComponent().getClassName());

		// Sent to the same instance with startId 2; the foreground state must end and the
		// notification must be removed.
		service.onStartCommand(new Intent("close_notification"), 0, 2);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).getNotificationShouldRemoved());
	}

	@Test
	public void request_missingAnExtraIsRefused() throws Exception {
		mtAndroidMainActivity a = launch().get();
		// A null md5 leaves the request one extra short, so neither a fetch nor a page entry may
		// follow.
		Intent request = pictureRequest("get_portrait_picture", 7, HOST + "/pic/7.png", "7.png", null);

		start(request);
		// Gives any background work time to run, so the checks for absence below are meaningful.
		settle();

		assertTrue(requests("/pic/7.png").isEmpty());
		assertNull(mtAndroidUtil.getPortraitIdsForPageNo(a, 1));
	}

	@Test
	public void storedValidPicture_isReportedWithoutDownloading() throws Exception {
		launch();
		// The stored file already has the expected digest, so the service can report it without
		// any HTTP request.
		Files.write(picture("9.png").toPath(), PICTURE);

		mtAndroidRunningService service = start(
				pictureRequest("load_portrait_picid", 9, HOST + "/pic/9.png", "9.png", md5(PICTURE)));
		waitForNative("PictureDownloaded picID=9 getFrom=1");

		Intent page = new Intent("load_portraits_pageno").putExtra("PAGE_NO", 99999).putExtra("PORTRAIT_GET_FROM", 2);
		// A page request with getFrom 2 reports the stored picture 9 again, this time tagged
		// getFrom=2.
		service.onStartCommand(page, 0, 2);
		waitForNative("PictureDownloaded picID=9 getFrom=2");
		assertTrue(requests("/pic/9.png").isEmpty());
	}

	@Test
	public void download_withAnotherMd5IsDeletedAndNotReported() throws Exception {
		launch();
		answer("/pic/8.png", 200, PICTURE);

		// The digest of empty bytes never matches PICTURE, so the downloaded file must be
		// discarded.
		start(pictureRequest("get_portrait_picture", 8, HOST + "/pic/8.png", "8.png", md5(new byte[0])));

		// Waits until the single request was served and the temporary file is gone; then no final
		// file and no native report may exist.
		waitFor(() -> requests("/pic/8.png").size() == 1 && !picture("8.png_tmp").exists());
		settle();
		assertFalse(picture("8.png").exists());
		assertTrue(nativeCalls().isEmpty());
	}

	@Test
	public void fileNameLeadingOutsideTheFolderIsRefused() throws Exception {
		mtAndroidMainActivity a = launch().get();
		answer("/pic/x.png", 200, PICTURE);

		// "../escape.png" would resolve above the picture folder; the request must stop before any
		// fetch, and neither escape.png nor its _tmp may appear in the data directory.
		start(pictureRequest("get_portrait_picture", 6, HOST + "/pic/x.png", "../escape.png", md5(PICTURE)));
		settle();

		assertTrue(requests("/pic/x.png").isEmpty());
		assertFalse(new File(a.getApplicationInfo().dataDir, "escape.png").exists());
		assertFalse(new File(a.getApplicationInfo().dataDir, "escape.png_tmp").exists());
	}

	@Test
	public void repeatedIdWhileDownloadingIsIgnored() throws Exception {
		launch();
		CountDownLatch release = new CountDownLatch(1);
		// The stubbed response is held until release counts down, which keeps the first download
		// in progress while the duplicate arrives.
		TestSupport.answerHeldBack("/pic/5.png", PICTURE, 1, release);
		Intent request = pictureRequest("get_portrait_picture", 5, HOST + "/pic/5.png", "5.png", md5(PICTURE));

		mtAndroidRunningService service = start(request);
		// Waiting for id 5 in mDownloadingPics ensures the second command lands during the
		// download rather than after it.
		waitFor(() -> service.mDownloadingPics.containsKey(5));
		service.onStartCommand(request, 0, 2);
		release.countDown();

		waitForNative("PictureDownloaded picID=5 getFrom=1");
		settle();
		// One request and one native call show that the repeated id was dropped, not queued.
		assertEquals(1, requests("/pic/5.png").size());
		assertEquals(1, nativeCalls().size());
	}
}
