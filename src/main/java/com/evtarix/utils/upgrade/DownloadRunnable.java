/*
 * Downloads the update APK on a worker thread and reports back through the manager's fields and
 * handler. It picks a save directory on external storage and reuses an earlier download when its
 * MD5 matches. Otherwise it streams the URL into a .tmp file, verifies the MD5 and renames the
 * file to .apk. It then either asks for installation or, for type 3, stores the path for later.
 * Progress and results are posted as DOWN_* codes, and cancellation arrives through interceptFlag.
 */
package com.evtarix.utils.upgrade;

import android.os.Environment;

import com.evtarix.utils.common.FileUtils;
import com.evtarix.utils.data.UpdateData;
import com.evtarix.utils.string.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

class DownloadRunnable implements Runnable {
    final UpdateManager manager;

    DownloadRunnable(final UpdateManager manager) {
        this.manager = manager;
    }
    @Override
    public void run() {
        FileOutputStream fos = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            // The names are saveName_versionName with .apk and .tmp in the same directory, so the
            // final rename never leaves that directory.
            String apkName =  manager.saveName+ "_" +manager.mUpdate.getVersionName()+".apk";
            String tmpApkName = manager.saveName+ "_" +manager.mUpdate.getVersionName()+".tmp";
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                manager.savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.dRace/Update/";
                File file = new File(manager.savePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // Rejects names that escape the directory. With saveName "../x" the file resolves
                // outside Update/, the IOException reaches the catch, and DOWN_FAIL is posted.
                if (!isInside(file, new File(file, apkName))
                        || !isInside(file, new File(file, tmpApkName))) {
                    throw new IOException("Invalid update file name: " + apkName);
                }
                manager.apkFilePath = manager.savePath + apkName;
                manager.tmpFilePath = manager.savePath + tmpApkName;
            }
            // messages: 0 no sdcard, 4 no space, 1 progress, 2 finished, 3 failed
            if (FileUtils.getFreeDiskSpace() == -1) {
                manager.mHandler.sendEmptyMessage(UpdateManager.DOWN_NOSDCARD);
            } else if (FileUtils.getFreeDiskSpace() < (50 * 1024)) {
                manager.mHandler.sendEmptyMessage(UpdateManager.DOWN_SD_NO_SPACE);
            } else if (StringUtils.isBlank(manager.apkFilePath)) {
                manager.mHandler.sendEmptyMessage(UpdateManager.DOWN_NOSDCARD);
            } else {
                File apkFile = new File(manager.apkFilePath);
                // A leftover APK with the expected MD5 is reused without downloading; one with a
                // different MD5 is deleted and downloaded again.
                if (apkFile.exists()) {
                    if(manager.md5.equalsIgnoreCase(FileUtils.getMd5ByFile(apkFile))) {
                        // Types 2, 3 and 4 run without the download dialog, so only the other
                        // types close it.
                        if (manager.updateType != 3
                                && manager.updateType != 4
                                && manager.updateType != 2) {
                            manager.downloadDialog.dismiss();
                        }
                    }
                    if(manager.md5.equalsIgnoreCase(FileUtils.getMd5ByFile(apkFile)) && manager.updateType != 3){
                        manager.installApk();
                        return;
                    }else if(manager.md5.equalsIgnoreCase(FileUtils.getMd5ByFile(apkFile)) && manager.updateType == 3){
                        UpdateData appConfig = UpdateData.getAppConfig(manager.mContext);
                        appConfig.setUpdateApk(apkFile.getPath());
                        return;
                    }else{
                        apkFile.delete();
                    }
                }
                if (manager.isUpload) {
                    new DownloadStartReportThread(this).start();
                }

                // The download is written to the .tmp file, so the .apk name is only written by a
                // rename after the MD5 check.
                File tmpFile = new File(manager.tmpFilePath);
                fos = new FileOutputStream(tmpFile);

                URL url = new URL(manager.apkUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // getContentLength returns -1 when the size is unknown; progress then stays 0.
                int length = conn.getContentLength();
                is = conn.getInputStream();

                DecimalFormat df = new DecimalFormat("0.00");
                manager.apkFileSize = df.format((float) length / 1024 / 1024) + "MB";

                int count = 0;
                byte buf[] = new byte[1024];

                do {
                    int numread = is.read(buf);
                    count += Math.max(numread, 0);
                    manager.tmpFileSize = df.format((float) count / 1024 / 1024) + "MB";
                    // Example: 524,288 of 2,097,152 bytes gives 25 percent, with tmpFileSize
                    // "0.50MB" against apkFileSize "2.00MB".
                    manager.progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
                    if (manager.updateType != 2
                            && manager.updateType != 3) {
                        manager.mHandler.sendEmptyMessage(UpdateManager.DOWN_UPDATE);
                    }
                    // A read of -1 marks the end of the stream; the output is closed first so the
                    // MD5 is taken over the complete file.
                    if (numread <= 0) {
                        fos.close();
                        // A mismatch deletes the temp file and throws, so the catch posts
                        // DOWN_FAIL and, when reporting is on, status 3.
                        if (!manager.md5.equalsIgnoreCase(FileUtils.getMd5ByFile(tmpFile))) {
                            is.close();
                            tmpFile.delete();
                            throw new IOException("Downloaded file does not match expected checksum");
                        }
                        if (manager.isUpload) {
                            new DownloadCompleteReportThread(this).start();
                        }
                        // Type 3 only records the path in UpdateData for later use; the other
                        // types post DOWN_OVER, whose handler installs the file.
                        if(tmpFile.renameTo(apkFile)){
                            if (manager.updateType == 3) {
                                UpdateData appConfig = UpdateData.getAppConfig(manager.mContext);
                                appConfig.setUpdateApk(apkFile.getPath());
                            }else{
                                manager.mHandler.sendEmptyMessage(UpdateManager.DOWN_OVER);
                            }
                        }
                        break;
                    }
                    fos.write(buf, 0, numread);
                } while (!manager.interceptFlag);
                fos.close();
                is.close();
                return;
            }
    
        } catch (Exception e) {
            if (manager.isUpload) {
                new DownloadErrorReportThread(this).start();
            }
            manager.mHandler.sendEmptyMessage(UpdateManager.DOWN_FAIL);
            UpdateManager.log.e(e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                UpdateManager.log.e(e);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Compares canonical paths with a trailing separator, so a sibling such as Update2/ does not
     * pass as inside Update/.
     */
    private static boolean isInside(File dir, File file) throws IOException {
        return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
    }
}
