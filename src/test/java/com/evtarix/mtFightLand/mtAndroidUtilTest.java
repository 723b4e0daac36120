/*
 * Checks the static helpers of mtAndroidUtil against the Robolectric application: the month-based
 * reset of the stored server address and port, saving and reading portrait records by page, and
 * how connection type, APN and Wi-Fi RSSI become the codes returned by getSignalStrength,
 * getCurrentConnection and mtAndroidNativeBright.getConnectState. Network state comes from
 * TestSupport.setNetwork, and Wi-Fi RSSI from connection info set on the shadow WifiManager.
 */
package com.evtarix.mtFightLand;

import static com.evtarix.mtFightLand.TestSupport.setNetwork;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class mtAndroidUtilTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Fills every field, so callers make a record incomplete by nulling one field afterwards.
	 */
	private static mtAndroidUtil.Portrait portrait(int page, int id, String md5) {
		mtAndroidUtil.Portrait p = new mtAndroidUtil.Portrait();
		p.setBelongToPageNo(page);
		p.setPicID(id);
		p.setPicCost(5000);
		p.setPicFileName(id + ".png");
		p.setPicMD5(md5);
		p.setPicShowName("name" + id);
		p.setPicUrl("http://pics.example/" + id + ".png");
		return p;
	}

	/**
	 * getSignalStrength writes into the array it is given; the tests read slot 0 as a network code
	 * and slot 1 as a strength from 0 to 100.
	 */
	private int[] signal() {
		int[] values = new int[2];
		mtAndroidUtil.getSignalStrength(app, values);
		return values;
	}

	private void setRssi(int rssi) {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setRssi(rssi);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
	}

	@Test
	public void checkCFGFile_resetsTheServerAddressOnlyWhenTheMonthChanges() {
		// Time.month counts from 0, so one is added to get the 1 to 12 value stored under
		// SAVE_MOUTH, read on the GMT+8 clock.
		Time now = new Time("GMT+8");
		now.setToNow();
		int month = now.month + 1;
		mtAndroidUtil.setLongValuebyKey(app, "SEVET_IP", 5);
		mtAndroidUtil.setIntValuebyKey(app, "SEVER_PORT", 9);
		mtAndroidUtil.setIntValuebyKey(app, "SAVE_MOUTH", month);

		mtAndroidUtil.checkCFGFile(app);
		assertEquals(5L, (long) mtAndroidUtil.getLongValuebyKey(app, "SEVET_IP"));
		assertEquals(9, mtAndroidUtil.getIntValuebyKey(app, "SEVER_PORT"));

		// month % 12 + 1 is always a different month and wraps 12 to 1; for example, 5 gives 6.
		// The mismatch makes checkCFGFile zero the address and port and store the current month
		// again.
		mtAndroidUtil.setIntValuebyKey(app, "SAVE_MOUTH", month % 12 + 1);
		mtAndroidUtil.checkCFGFile(app);
		assertEquals(0L, (long) mtAndroidUtil.getLongValuebyKey(app, "SEVET_IP"));
		assertEquals(0, mtAndroidUtil.getIntValuebyKey(app, "SEVER_PORT"));
		assertEquals(month, mtAndroidUtil.getIntValuebyKey(app, "SAVE_MOUTH"));
	}

	@Test
	public void savePortrait_listsEachIdOncePerPageInSaveOrder() {
		// Id 12 is saved twice on page 1: it stays once in its first position, but the later md5
		// "cc" replaces "aa". Page 2 keeps its own list.
		mtAndroidUtil.savePortrait(app, portrait(1, 12, "aa"));
		mtAndroidUtil.savePortrait(app, portrait(1, 3, "bb"));
		mtAndroidUtil.savePortrait(app, portrait(1, 12, "cc"));
		mtAndroidUtil.savePortrait(app, portrait(1, 1, "dd"));
		mtAndroidUtil.savePortrait(app, portrait(2, 3, "bb"));

		assertEquals("12;3;1", mtAndroidUtil.getPortraitIdsForPageNo(app, 1));
		assertEquals("3", mtAndroidUtil.getPortraitIdsForPageNo(app, 2));
		assertEquals("cc", mtAndroidUtil.getPortrait(app, 12).getPicMD5());
	}

	@Test
	public void getPortrait_answersNullForAnIncompleteRecord() {
		// A null md5 makes getPortrait return null, like an unknown id, yet a record without a URL
		// is still returned.
		mtAndroidUtil.savePortrait(app, portrait(1, 4, null));
		mtAndroidUtil.Portrait noUrl = portrait(1, 5, "ee");
		noUrl.setPicUrl(null);
		mtAndroidUtil.savePortrait(app, noUrl);

		assertNull(mtAndroidUtil.getPortrait(app, 4));
		assertNull(mtAndroidUtil.getPortrait(app, 99));
		assertNotNull(mtAndroidUtil.getPortrait(app, 5));
	}

	@Test
	public void wifiSignal_scalesRssiOntoPercent() {
		setNetwork(app, ConnectivityManager.TYPE_WIFI, null);

		// RSSI maps linearly from -100 (0) to -55 (100): -70 gives (30 / 45) * 100 = 66.7,
		// truncated to 66.
		setRssi(-100);
		assertArrayEquals(new int[] {1, 0}, signal());
		setRssi(-55);
		assertArrayEquals(new int[] {1, 100}, signal());
		setRssi(-70);
		assertArrayEquals(new int[] {1, 66}, signal());
		assertEquals(10, mtAndroidUtil.getCurrentConnection(app));
	}

	@Test
	public void mobileAndMissingNetworks_giveTheirCodes() {
		// Type -1 stands for no network here; mobile results depend on the APN name, and an
		// unknown or null APN gives code 0 with strength 0.
		setNetwork(app, -1, null);
		assertArrayEquals(new int[] {9, 0}, signal());
		assertEquals(0, mtAndroidUtil.getCurrentConnection(app));

		setNetwork(app, ConnectivityManager.TYPE_MOBILE, "3gnet");
		assertArrayEquals(new int[] {3, 70}, signal());
		assertEquals(30, mtAndroidUtil.getCurrentConnection(app));

		setNetwork(app, ConnectivityManager.TYPE_MOBILE, "4gnet");
		assertArrayEquals(new int[] {2, 70}, signal());
		assertEquals(40, mtAndroidUtil.getCurrentConnection(app));

		setNetwork(app, ConnectivityManager.TYPE_MOBILE, null);
		assertArrayEquals(new int[] {0, 0}, signal());
		assertEquals(20, mtAndroidUtil.getCurrentConnection(app));
	}

	@Test
	public void connectState_mapsConnectionCodes() throws Exception {
		mtAndroidMainActivity a = TestSupport.launch().get();

		// getConnectState has its own codes, differing from getCurrentConnection's: 3 and 4 for
		// the two APNs, 2 for plain mobile, 9 for none.
		setNetwork(a, ConnectivityManager.TYPE_MOBILE, "3gnet");
		assertEquals(3, mtAndroidNativeBright.getConnectState());
		setNetwork(a, ConnectivityManager.TYPE_MOBILE, "4gnet");
		assertEquals(4, mtAndroidNativeBright.getConnectState());
		setNetwork(a, ConnectivityManager.TYPE_MOBILE, null);
		assertEquals(2, mtAndroidNativeBright.getConnectState());
		setNetwork(a, -1, null);
		assertEquals(9, mtAndroidNativeBright.getConnectState());
	}
}
