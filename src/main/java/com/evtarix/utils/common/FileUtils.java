package com.evtarix.utils.common;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileUtils {

	/** The file's MD5 as lower-case hex; null when it cannot be read. */
	public static String getMd5ByFile(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			try (InputStream in = new FileInputStream(file)) {
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) > 0) {
					digest.update(buf, 0, len);
				}
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/** Free space of the external storage in KB; -1 when it is not mounted. */
	public static long getFreeDiskSpace() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return -1;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024;
	}
}
