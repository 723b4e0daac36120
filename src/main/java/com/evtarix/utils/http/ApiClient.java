/*
 * Both calls start from the device parameters that mtAndroidUtil supplies, add a reqType field and
 * post them as a UTF-8 form. update parses the reply into an Update. updateUpload sends the
 * download state and ignores the reply. Failures surface as exceptions for the caller to handle:
 * no parameters, a status other than 200, or a body that is not JSON.
 */
package com.evtarix.utils.http;

import android.content.Context;

import com.evtarix.mtFightLand.mtAndroidUtil;
import com.evtarix.utils.bean.Update;
import com.evtarix.utils.upgrade.mtAndroidUpdateManager;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The update server's calls for UpdateManager, on the addresses mtAndroidUpdateManager uses.
 */
public class ApiClient {

	/** Asks the update server whether a newer version exists; throws on any failure. */
	public static Update update(Context context, int reqType) throws Exception {
		// A null parameter list throws here, before any request is made.
		List<NameValuePair> params = phoneParameters(context, reqType);
		// Slot 0 of the update URLs is used. A reply that is not JSON makes the JSONObject
		// constructor throw.
		return new Update(new JSONObject(post(mtAndroidUpdateManager.getUpdateUrl(context, 0), params)));
	}

	/** Reports a download state: 0 finished, 1 started, 2 cancelled or later, 3 failed. */
	public static void updateUpload(Context context, int reqType, String checkId, int state) throws Exception {
		List<NameValuePair> params = phoneParameters(context, reqType);
		params.add(new BasicNameValuePair("check_id", checkId));
		params.add(new BasicNameValuePair("state", String.valueOf(state)));
		// Only the status is checked; the response body is discarded.
		post(mtAndroidUpdateManager.DOWNLOAD_STATE_URL, params);
	}

	/**
	 * This returns the mutable list from mtAndroidUtil with reqType appended, so callers can keep
	 * adding fields such as check_id and state.
	 */
	private static List<NameValuePair> phoneParameters(Context context, int reqType) throws IOException {
		List<NameValuePair> params = mtAndroidUtil.getPhoneParameters(context);
		if (params == null) {
			throw new IOException("no phone parameters");
		}
		params.add(new BasicNameValuePair("reqType", String.valueOf(reqType)));
		return params;
	}

	private static String post(String url, List<NameValuePair> params) throws IOException {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		// Each call creates a new DefaultHttpClient, so no connection or cookie state carries over
		// between calls.
		HttpResponse response = new DefaultHttpClient().execute(httpPost);
		int status = response.getStatusLine().getStatusCode();
		// Any other status, such as 404 or 500, throws before the body is read.
		if (status != 200) {
			throw new IOException("update server answered " + status);
		}
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
