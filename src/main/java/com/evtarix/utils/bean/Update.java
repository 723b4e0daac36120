/*
 * Holds one parsed update answer as immutable fields. The constructor reads every field once from
 * the JSON object, and the getters hand the values back unchanged.
 */
package com.evtarix.utils.bean;

import org.json.JSONObject;

/**
 * The update server's answer, read from the same JSON keys as mtAndroidUpdateManager.UpdateInfo.
 */
public class Update {
	private final String checkId;
	private final String versionName;
	private final boolean update;
	private final int versionCode;
	private final String downloadUrl;
	private final String updateLog;
	private final String saveName;
	private final String title;
	private final int updateType;
	private final int downNet;
	private final String md5;
	private final boolean upload;
	private final String leftBtnTxt;
	private final String rightBtnTxt;

	/**
	 * Every key is read with an opt method, so a missing key gives an empty string or 0 instead of
	 * throwing. The two flags become true only for the exact value 1, so 0, 2 or a missing key all
	 * give false.
	 */
	public Update(JSONObject json) {
		checkId = json.optString("check_id");
		versionName = json.optString("version_name");
		update = json.optInt("updatable") == 1;
		versionCode = json.optInt("version_code");
		downloadUrl = json.optString("url");
		updateLog = json.optString("update_content");
		saveName = json.optString("save_filename");
		title = json.optString("title");
		updateType = json.optInt("update_type");
		downNet = json.optInt("down_net");
		// Only this key is upper case; a lower-case "md5" in the answer would leave the field
		// empty.
		md5 = json.optString("MD5");
		upload = json.optInt("is_upload") == 1;
		leftBtnTxt = json.optString("left_btn_txt");
		rightBtnTxt = json.optString("right_btn_txt");
	}

	public String getCheckId() {
		return checkId;
	}

	public String getVersionName() {
		return versionName;
	}

	public boolean isUpdate() {
		return update;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getUpdateLog() {
		return updateLog;
	}

	public String getSaveName() {
		return saveName;
	}

	public String getTitle() {
		return title;
	}

	public int getUpdateType() {
		return updateType;
	}

	public int getDownNet() {
		return downNet;
	}

	public String getMd5() {
		return md5;
	}

	public boolean isUpload() {
		return upload;
	}

	public String getLeftBtnTxt() {
		return leftBtnTxt;
	}

	public String getRightBtnTxt() {
		return rightBtnTxt;
	}
}
