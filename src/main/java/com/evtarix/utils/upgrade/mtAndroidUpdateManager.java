/*
 * Checks a server for a newer app package, downloads it with resumable ranged requests, checks it
 * against an MD5 and hands it to the system package installer. Callers start with checkUpdate,
 * then startDownLoad once handleUpdate has filled mUpdateInfo, and finally install; stopDownLoad
 * may end a running download. Network work runs on background threads that report through
 * InternalHandler messages, so results reach the native bridge on the handler's thread. Download
 * progress lives in volatile fields shared between the download thread and callers, and is saved
 * to shared preferences so that a later run can resume or skip the download.
 */
package com.evtarix.utils.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.evtarix.mtFightLand.Log;
import com.evtarix.mtFightLand.mtAndroidNativeBright;
import com.evtarix.mtFightLand.mtAndroidUtil;
import com.evtarix.utils.common.FileUtils;
import com.gmogame.common.DDZSharedPreferences;
import com.gmogame.common.DebugLog;
import com.gmogame.common.NetworkType;
import com.gmogame.inf.PayInf;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class mtAndroidUpdateManager
{
    private static final String Tag = "mtAndroidUpdateManager";
    private static final int MT_HTTP_CONNECT_TIMEOUT = 45*1000;
    public static final String DOWNLOAD_STATE_URL = "http://update.example:9080/activity/d/p.jsp";
    /**
     * Message codes posted to InternalHandler: positive values are successes and negative values
     * are failures.
     */
    private static final int MSG_DOWNLOAD_COMPLETED = 1;
    private static final int MSG_CHECK_UPDATE_SUCESS = 2;
    private static final int MSG_DOWNLOAD_INTERRUPT = -1;
    private static final int MSG_STORAGE_INVALID = -2;
    private static final int MSG_SIZE_NOT_SAME = -3;
    private static final int MSG_UPDATE_FAIL = -4;
    private static final int MSG_CHECK_UPDATE_FAIL = -5;
    final Context mContext;
     /**
      * Set only by stopDownloading and cleared by startDownLoad; while set, the download thread's
      * finally block does not report an interruption.
      */
     volatile boolean mbUserStop = false;
    /**
     * Written at each phase: 1 when a check starts, 2 once a check result or a stop is handled, 3
     * when a download is started, 4 when the download thread ends, and 5 when install is offered.
     */
    public int mUpdateState = 0;
    UpdateInfo mUpdateInfo = null;

    /**
     * Expected byte count; -1 means not yet known. download only takes the response length while
     * this is zero or below.
     */
    volatile long mTotalSize = -1;
    /**
     * Bytes already written to the target file. It is also the start offset of the Range request
     * and of the file write position.
     */
    volatile long mDownloadedSize = 0;
    /**
     * Loop condition of the download thread; clearing it from another thread ends the read loop
     * after the current chunk.
     */
    volatile boolean mGoingOn = false;
    volatile boolean mInDownloading = false;
    public boolean mFailToUpdate;

    /**
     * A plain Handler binds to the looper of the thread that creates it, so the constructor must
     * run on a thread that has a Looper, such as the main thread.
     */
    InternalHandler mHandler = null;
    File mTargetFile = null;
    private int mSelecttype;


    public mtAndroidUpdateManager(Context ctx)
    {
        mContext = ctx;
        mHandler = new InternalHandler(this);
    }

    /**
     * A connection type of 0 is treated as offline, and the failure is reported at once without a
     * thread. Otherwise the phone parameters get a reqType entry, and an existing user_id entry is
     * replaced by the given id. If no user_id entry exists, none is added.
     */
    private void checkConnection(int selecttype, long userid)
    {
        int connectType = mtAndroidUtil.getCurrentConnection(mContext);
        if(connectType == 0) {
            notifyCheckResult("-1", selecttype, -2);
            mUpdateState =  2;
            return;
        }

        List<NameValuePair> params = mtAndroidUtil.getPhoneParameters(mContext);
        Log.i(Tag, Tag + ":checkConnection -> params = "+params);
        if(params == null || params.isEmpty())
        {
            notifyCheckResult("-1", selecttype, -2);
            return;
        }
        params.add(new BasicNameValuePair("reqType", String.valueOf(selecttype)));
        for(int i=0; i<params.size(); i++)
        {
            NameValuePair name = params.get(i);
            if(name.getName().equals("user_id"))
            { 
                params.set(i,new BasicNameValuePair("user_id", String.valueOf(userid)));
                break;
            }
        }
        checkUpdateInfo(mContext, params, selecttype);
    }

    /**
     * Runs the request on a new thread: first URL index 0, then index 1 when the first gives no
     * answer. Only a non-null body is posted as MSG_CHECK_UPDATE_SUCESS, with the body and
     * selection type in a Bundle, so handleUpdate runs on the handler's thread.
     */
    private void checkUpdateInfo(final Context ctx,  final List<NameValuePair> params, final int selectype)
    {
        Thread thread = new  Thread(){

            public void run()
            {
                String updateInfo = null;
                String http_Url = getUpdateUrl(mContext, 0);
                if(http_Url == null)
                {
                    mHandler.sendEmptyMessage(MSG_CHECK_UPDATE_FAIL);
                }
                else
                    updateInfo = getUpdateInfo(http_Url, params);
                if(updateInfo == null)
                {
                    String http_Url_Second = getUpdateUrl(mContext, 1);
                    if(http_Url_Second == null)
                    {
                        mHandler.sendEmptyMessage(MSG_CHECK_UPDATE_FAIL);
                    }
                    else
                        updateInfo = getUpdateInfo(http_Url_Second, params);
                    if(updateInfo == null)
                        mHandler.sendEmptyMessage(MSG_CHECK_UPDATE_FAIL);
                }
                if(updateInfo != null)
                {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("UPDATE_INFO", updateInfo);
                    data.putInt("SELECTTYPE", selectype);
                    msg.setData(data);
                    msg.what = MSG_CHECK_UPDATE_SUCESS;
                    mHandler.sendMessage(msg);
                }

            }
        };
        thread.start();
    }

   

    /**
     * Reports state 1 to the server before the thread starts, then streams the file on a
     * background thread. Every outcome is reported through mHandler and never returned.
     */
    private void download()
    {
        Log.i(Tag, Tag + ":download");
        mGoingOn = true;
        
        postDownloadStateToServer(mContext, 1);
      
        Thread t = new Thread()
        {
            public void run()
            {
                
                InputStream is = null;
                RandomAccessFile raf = null;
                HttpURLConnection httpCon = null;
                try
                {
                    mTargetFile = getDownloadFile(true);
                    
                    URL url = new URL(mUpdateInfo.mUrl);
                    httpCon = (HttpURLConnection)url.openConnection();
                    httpCon.setConnectTimeout(10 * 1000);
                    httpCon.setRequestMethod("GET");
                    // Resumes from the saved offset. For example, with 3000 bytes already written
                    // the header is "bytes=3000-".
                    httpCon.setRequestProperty("Range", "bytes=" + mDownloadedSize + "-");
                    int reponseCode = httpCon.getResponseCode();
                    Log.v(Tag, Tag + ":download -> reponsecode = "+reponseCode);

                    // On a resume, isLastDownloadCompleted has already restored mTotalSize to the
                    // full saved size, so the length of a partial 206 response is not used as the
                    // total.
                    if(mTotalSize <= 0 && (reponseCode == 206 || reponseCode == 200))
                    {
                        mTotalSize = httpCon.getContentLength();
                    }
                    
                    // When the server sent no file size, the response length becomes the expected
                    // size, so the next check passes.
                    if(mUpdateInfo.mFileSize <= 0)
                        mUpdateInfo.mFileSize = mTotalSize;
                     
                    Log.v(Tag, Tag + ":download -> connectlength = "+mTotalSize);
                    
                    // The announced size must equal the response length. For example, 5000
                    // announced against 4800 received ends the download with MSG_SIZE_NOT_SAME,
                    // and the handler then deletes the file.
                    if(mTotalSize != mUpdateInfo.mFileSize)
                    {
                        Log.e(Tag, Tag + ":download -> file size not same");
                        mHandler.sendEmptyMessage(MSG_SIZE_NOT_SAME);
                        mUpdateState =  4;
                        mGoingOn = false;
                        // the file is deleted and a next try starts afresh, so finally reports no interruption
                        mTotalSize = 0;
                       
                        return;
                    }

                    // getDownloadFile returns null when the server file name leads outside the
                    // storage folder. Pending handler messages are dropped before the storage
                    // failure is posted.
                    if(mTargetFile == null || (!mTargetFile.exists()))
                    {
                        mHandler.removeCallbacksAndMessages(null);
                        Log.e(Tag, Tag + ":download -> file not exist and send msg MSG_STORAGE_INVALID!!!");
                        mHandler.sendEmptyMessage(MSG_STORAGE_INVALID);
                        return;
                    }

                    // Mode "rwd" writes file content straight to storage on each write. The seek
                    // makes new bytes follow the part saved earlier.
                    raf = new RandomAccessFile(mTargetFile, "rwd");
                    raf.seek(mDownloadedSize);
                    is = httpCon.getInputStream();
                    // Reads in chunks of 4096 bytes.
                    byte buf[] = new byte[1024 << 2];
                    int numread = 0;
                    mInDownloading = true;
                    // The loop ends when stopDownloading clears mGoingOn, when the stream ends, or
                    // once more bytes than expected have arrived.
                    while(mGoingOn && ((numread = is.read(buf)) > 0))
                    {
                            mInDownloading = true;
                            raf.write(buf, 0, numread);
                            mDownloadedSize += numread;
                           
                           if(mDownloadedSize > mTotalSize)
                               break;
                    }
                    mInDownloading = false;
                    // Reaching the expected size triggers an MD5 check of the whole file. The
                    // compare ignores case, so upper- and lower-case hex digests both match.
                    if(mDownloadedSize >= mTotalSize)
                    {
                        String md5_server = mUpdateInfo.mMD5;
                        String md5_local = FileUtils.getMd5ByFile(mTargetFile);
                        if(md5_local != null && md5_local.equalsIgnoreCase(md5_server))
                        {
                            Log.i(Tag, Tag + ":download -> download file complete and send msg:MSG_DOWNLOAD_COMPLETED");
                            mHandler.sendEmptyMessage(MSG_DOWNLOAD_COMPLETED);
                        }
                        else
                        {
                            Log.e(Tag, Tag + ":download -> md5 error!!!md5_local = " + md5_local +",md5_server = "+md5_server);
                            Log.e(Tag, Tag + ":download -> send msg:MSG_UPDATE_FAIL");
                            mHandler.sendEmptyMessage(MSG_UPDATE_FAIL);
                        }
                    }
                    else
                    {
                        // Stopped short of the total: any pending handler messages are removed.
                        // Whether to report an interruption is decided in finally.
                        mHandler.removeCallbacksAndMessages(null);
                    }
                }
                catch(IOException e)
                {
                    Log.e(Tag, Tag+":download -> IOException");
                    mInDownloading = false;
                    e.printStackTrace();
                }
                catch(Exception e)
                {
                    Log.e(Tag, Tag+":download -> Exception");
                    mInDownloading = false;
                    e.printStackTrace();
                }
                finally
                {
                    // Runs on every path, including the early returns above. An interruption is
                    // reported only when fewer bytes than expected arrived and the user did not
                    // stop. For example, after a socket error at 2000 of 5000 bytes,
                    // MSG_DOWNLOAD_INTERRUPT makes the handler save the progress so that the next
                    // start resumes.
                    mInDownloading = false;
                    mUpdateState =  4;
                    mGoingOn = false;
                    try
                    {
                        if(httpCon != null)
                            httpCon.disconnect();
                        if(raf != null)
                            raf.close();
                        if(is != null)
                            is.close();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                    if(mDownloadedSize < mTotalSize && (!mbUserStop))
                    {
                        Log.e(Tag, Tag +":download ->  error and send msg MSG_DOWNLOAD_INTERRUPT");
                        mHandler.sendEmptyMessage(MSG_DOWNLOAD_INTERRUPT);
                    }
                    Log.i(Tag, Tag+":download -> download success!!!");
                }
            }
        };

        t.start();
    }

    /**
     * Uses a folder named appdata on external storage when FileUtils.getFreeDiskSpace() exceeds 50
     * << 10 (51200), and otherwise uses the app's private data directory. A missing file is
     * created empty. If creation fails this is only logged and the File is still returned, and
     * download's exists check then stops the download.
     */
    final File getDownloadFile(boolean isCreateFile)
    {
        //1,deteminate the storage dir of target apk file
        String storagePath = null;
        File downloadFile = null;
        if(FileUtils.getFreeDiskSpace() > (50 << 10))
        {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/appdata/");
            if(!file.exists())
                file.mkdirs();
            storagePath = file.getAbsolutePath();
        }
        else
        {
            storagePath = mContext.getApplicationInfo().dataDir;
        }

        Log.i(Tag, Tag + ":getDownloadFile -> DownloadPath = "+storagePath);

        //create target file
        if(storagePath != null)
        {
            downloadFile = new File(storagePath, mUpdateInfo.mFileName);
            // A server name such as "../x.apk" resolves outside storagePath and is refused with
            // null.
            if(!isInsideFolder(new File(storagePath), downloadFile))
            {
                Log.e(Tag, Tag + ":getDownloadFile -> file name outside download path: " + mUpdateInfo.mFileName);
                return null;
            }
            if(!downloadFile.exists())
            {
                try
                {
                    downloadFile.createNewFile();
                }
                catch (IOException e)
                {
                    Log.e(Tag, Tag + ":Create File Failed! IOException in getDownloadFile");
                    e.printStackTrace();
                }

            }
        }
        Log.i(Tag, Tag + ":getDownloadFile -> full path of downloadfile = "+downloadFile.getAbsolutePath());

        return downloadFile;
    }

    /**
     * Canonical paths resolve ".." parts and symbolic links before comparing. The separator is
     * appended so that a sibling folder like "/data/appdata2" does not count as inside
     * "/data/appdata". An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file)
    {
        try
        {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Stores the selection type so that later failure reports from the handler, through
     * getSelectType, carry the same value.
     */
    public void checkUpdate(int selecttype, int userid)
    {
        mSelecttype = selecttype;
        mUpdateState =  1;
        checkConnection(selecttype, userid);
    }

    /**
     * Returns progress as a whole percent clamped to 0..100. For example, 2500 of 10000 bytes
     * gives 25. A total of 0 skips the division and gives 0, and the initial total of -1 also
     * gives 0.
     */
    public int getDownloadSize()
    {
        int size = 0;
        if(mTotalSize != 0)
        {
            size = (int)(((double)mDownloadedSize *100.0)/mTotalSize );
            if(size > 100)
                return 100;
            else if(size < 0)
                return 0;
        }
        return size;
    }

   
    /**
     * Makes a single POST attempt with redirects turned off. The body is returned only for status
     * 200 or 206, with lines joined without line breaks. Any other status, or any exception, gives
     * null.
     */
    final String getUpdateInfo(String httpUrl, List<NameValuePair> params)
    {
        Log.i(Tag, Tag + ":getUpdateInfo -> url = "+httpUrl+",params = "+params.toString());
        String resp = null;
        boolean hasError = false;
        int tryCount = 1;
        while( tryCount-- > 0)
        {
            try
            {
               int connectionType = NetworkType.getConnectionType(mContext);
                 HttpClient httpClient = new DefaultHttpClient();
                 HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), MT_HTTP_CONNECT_TIMEOUT);
                 HttpConnectionParams.setSoTimeout(httpClient.getParams(), MT_HTTP_CONNECT_TIMEOUT);
                 httpClient.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
                 URL url = new URL(httpUrl);
                 String domain = url.getHost();
                 int port = url.getPort();
                 String portString = (port == -1 ? "" :":"+String.valueOf(port));
                 String path = url.getPath();
                 String query = url.getQuery();
                 query = query == null ? "" : "?"+query;
                 String conn_url = null;
                // connection type 1 goes through a proxy, the real host is sent in X-Online-Host
                if (connectionType == 1)
                       conn_url = "http://" + (DDZSharedPreferences.getInstance(mContext).isCtwap ? "10.0.0.200:80" : "10.0.0.172:80") + path + query;
                 else
                     conn_url = "http://" + domain + portString + path + query;
             DebugLog.log("DDZ", "con_type=" + connectionType + ";url=" + conn_url);
                  HttpPost httpPost = new HttpPost(conn_url);
    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        // Sends the connection type to the server in the C_C_TP header on every request.
        httpPost.setHeader("C_C_TP", String.valueOf(connectionType));
        if (connectionType == 1)
                httpPost.setHeader("X-Online-Host", domain + portString);
  HttpResponse response = httpClient.execute(httpPost);
   int status_code = response.getStatusLine().getStatusCode();
          DebugLog.log("DDZ", "status_code=" + status_code);
     if (status_code == 200 || status_code == 206) {
                    
                    InputStream inputStream  = response.getEntity().getContent();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder builder = new StringBuilder();
                    for(String line = null; (line=bufferedReader.readLine()) != null;)
                        builder.append(line);
                    resp = builder.toString();
                    bufferedReader.close();
                    httpClient.getConnectionManager().shutdown();
                    if(hasError && tryCount < 0)
                    {
                       resp = null;
                    }
                    break;
                 }
                 httpClient.getConnectionManager().shutdown();
                 return null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                hasError = true;
            }
        }

        Log.i(Tag, Tag + ":getUpdateInfo -> resp = "+resp);
        return resp;

    }

    /**
     * Reads the integer meta-data entry SERVER from the manifest: 1 picks one URL pair and any
     * other value picks the other. type indexes the pair, so it must be 0 or 1. Returns null only
     * when the package lookup fails.
     */
    public static String getUpdateUrl(Context mContext, int type)
    {
        ApplicationInfo appInfo = null;
               try
            {
                appInfo = mContext.getPackageManager()
                       .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            if (appInfo != null)
            {
                int uploadServer  = appInfo.metaData.getInt("SERVER");
                if(uploadServer == 1)
                {
                    String http_Url[] = {"http://staging.example:9080/activity/d/u.jsp", "http://staging.example:9080/activity/d/u.jsp"/*test server*/};
                    return http_Url[type];
                }
                else
                {
                    String http_Url[] = {"http://update.example:9080/activity/d/u.jsp","http://update-backup.example:9080/activity/d/u.jsp"/*online server*/};
                    return http_Url[type];
                }
            } else
            return null;
    }
   
   
    /**
     * A null body, a JSON error or a non-numeric "updatable" value reports "-1" with type -2. An
     * updatable value other than 1, or free space at or below 51200, reports "0" with type 0.
     * Otherwise mUpdateInfo is built and its content is reported with its update type.
     */
    final void handleUpdate(String content, int selecttype)
    {
        if(content == null)
        {
            notifyCheckResult("-1",selecttype,-2);
        }
        else
        {
            Log.i(Tag, Tag + ":handleUpdate -> Update Info : "+content);
            try
            {
                    JSONObject jsonObj = new JSONObject(content);
                    int canbeupdate = Integer.valueOf(jsonObj.getString("updatable"));
                    if(1 != canbeupdate || FileUtils.getFreeDiskSpace() <= (50 << 10))
                        notifyCheckResult("0", selecttype, 0);
                    else
                    {
                        mUpdateInfo = new UpdateInfo(jsonObj);
                        notifyCheckResult(mUpdateInfo.mUpdateContent, selecttype,mUpdateInfo.mUpdateType);
                    }
            }
            catch (JSONException | NumberFormatException e)
            {
                e.printStackTrace();
                notifyCheckResult("-1", selecttype, -2);
            }
        }
    }

    /**
     * Forwards the result to the native bridge on the calling thread. The handler reports failures
     * as "-1" with -2 for check failures and -1 for download failures.
     */
    public  void notifyCheckResult(final String  result, int selecttype,int updatetype)
    {
        
        Log.i(Tag, Tag + ":notifyCheckResult");
        mtAndroidNativeBright.updateResult(result,selecttype,updatetype);
    }
    /**
     * Uses the path and MD5 saved by saveCurrentDownloadTask. When the path is missing or the
     * digest differs, nothing happens and nothing is reported. On a match it starts the installer
     * activity with a file URI and the APK MIME type, then ends the process.
     */
    private void installApk()
    {
        Log.i(Tag, Tag + ":installApk");
        SharedPreferences preferences = mContext.getSharedPreferences("PORTRAIT_CATEGORY_BLUE", 0);
            String downloadpath = preferences.getString("download_path", null);
            if(downloadpath != null)
            {
                File file = new File(downloadpath);
                // the file is checked again against the saved MD5, as it may have changed since the download
                if(file.exists() && preferences.getString("download_md5", "").equalsIgnoreCase(FileUtils.getMd5ByFile(file)))
                {  
                    Intent intent = new Intent(Intent.ACTION_VIEW);  
                      
                    intent.setDataAndType(Uri.parse("file://" + file.toString()),  
                            "application/vnd.android.package-archive");  
                    mContext.startActivity(intent);
                    // The process ends right after the installer activity is started, so no code
                    // after install() runs.
                    PayInf.exit();
                    System.exit(0);
                }  
            }
    }
    /**
     * Compares the saved download record with the current mUpdateInfo, which must not be null. A
     * complete record with a matching digest sets mTargetFile and returns true. A partial record
     * restores both counters for a resume. A missing file, a wrong digest or a different name or
     * MD5 resets the counters, and in the last two cases the file is deleted. When any saved
     * string is absent, the counters are left as they are.
     */
    private boolean isLastDownloadCompleted()
    {
        SharedPreferences preferences = mContext.getSharedPreferences("PORTRAIT_CATEGORY_BLUE", 0);
        String downloadFileName = preferences.getString("download_filename", null);
        String downloadUrl = preferences.getString("download_url", null);
        String downloadMD5 = preferences.getString("download_md5", null);
        long  downloadTotalSize= preferences.getLong("download_totalsize", 0);
        long  downloadSize= preferences.getLong("download_size", 0);
        String downloadpath = preferences.getString("download_path", null);
        Log.i(Tag, Tag+":isLastDownloadCompleted -> lastFileName = "+downloadFileName+", lastUrl = "+downloadUrl+", lasMD5 = "+downloadMD5+", lastTotalSize = "+downloadTotalSize+
                ", lastDownloadedSize = "+downloadSize+", lastPath = "+downloadpath);
        boolean isCompleted = false;
        if(downloadFileName != null && downloadUrl != null && downloadMD5 != null && downloadpath != null)
        {
            File file = new File(downloadpath);
            if(!file.exists())
            {
                Log.e(Tag, Tag+":isLastDownloadCompleted -> lastFile not exist!!!");
                mDownloadedSize = 0;
                mTotalSize = 0;
            }
            else if(downloadFileName.equals(mUpdateInfo.mFileName) && downloadMD5.equals(mUpdateInfo.mMD5))
            {
                // For example, a saved download_size of 5000 and download_totalsize of 5000 leads
                // to the MD5 check. 2000 against 5000 restores both values instead, so download
                // asks for "bytes=2000-".
                if(downloadSize == downloadTotalSize)
                {
                    String md5_local = FileUtils.getMd5ByFile(file);
                    if(md5_local != null && md5_local.equalsIgnoreCase(downloadMD5))
                    {
                        mTargetFile = file;
                        isCompleted = true;
                    }
                    else
                    {
                        file.delete();
                        mDownloadedSize = 0;
                        mTotalSize = 0;
                    }
                }
                else
                {
                    mDownloadedSize = downloadSize;
                    mTotalSize = downloadTotalSize;
                }
            }
            else
            {
                Log.e(Tag, Tag+":isLastDownloadCompleted -> FileName or MD5 different!!!");
                if(file.exists())
                    file.delete();
                mDownloadedSize = 0;
                mTotalSize = 0;
            }
        }
        Log.i(Tag, Tag+":isLastDownloadCompleted -> mDownloadedSize = "+mDownloadedSize +",mTotalSize = "+mTotalSize);
        return isCompleted;
    }

    /**
     * The record is saved only after a fresh download. On the resume path it already exists. The
     * native side is told whether the update type is 3.
     */
    final void notifyInstall(boolean isDownloadCompleted)
    {
        if(isDownloadCompleted)
            saveCurrentDownloadTask();
        mUpdateState =  5;
        mtAndroidNativeBright.notifiInstallJava(mUpdateInfo.mUpdateType == 3);
    }

    /**
     * Stores mUpdateInfo.mFileSize rather than mTotalSize as the total. commit writes
     * synchronously on the calling thread, which is the handler thread when an interruption is
     * handled.
     */
    final void saveCurrentDownloadTask()
    {
        Log.i(Tag, Tag+":saveCurrentDownloadTask->"+mUpdateInfo.toString());
        if(mUpdateInfo != null && mTargetFile != null)
        {
            SharedPreferences preferences = mContext.getSharedPreferences("PORTRAIT_CATEGORY_BLUE", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("download_url", mUpdateInfo.mUrl);
            editor.putString("download_md5", mUpdateInfo.mMD5);
            editor.putString("download_filename", mUpdateInfo.mFileName);
            editor.putLong("download_size", mDownloadedSize);
            editor.putLong("download_totalsize", mUpdateInfo.mFileSize);
            editor.putString("download_path", mTargetFile.getAbsolutePath());
            editor.commit();
        }
    }

    /**
     * An already complete download goes straight to install. Types 1, 2 and 3 all start download.
     * For any other type no download starts, but the state is still set to 3.
     */
    private void startDownTask()
    {
        Log.i(Tag, Tag+":startDownTask");
        if(isLastDownloadCompleted())
        {
            notifyInstall(false);
            mUpdateState =  5;
        }
        else
        {
            if(1 == mUpdateInfo.mUpdateType)
            {
                download();
            }
            else if(2 == mUpdateInfo.mUpdateType)
            {
                download();
            }
            else if(3 == mUpdateInfo.mUpdateType)
            {
                download();
            }

            mUpdateState =  3;
        }
    }
    /**
     * Holds the manager through a WeakReference, so posted messages do not keep it alive. Messages
     * that arrive after the manager is collected are dropped. The raw WeakReference needs the cast
     * on get().
     */
    static class InternalHandler extends Handler
    {
        private final WeakReference mRef;

        public InternalHandler(mtAndroidUpdateManager manager)
        {
            mRef = new WeakReference(manager);
        }

        public void handleMessage(Message msg)
        {
            mtAndroidUpdateManager manager = (mtAndroidUpdateManager)mRef.get();
            if(manager != null)
            {
                Log.i(Tag, Tag+":handleMessage -> msg = "+msg.what);
                switch(msg.what)
                {
                    // Reports state 2 to the server, then notifyInstall(true) saves the finished
                    // record that installApk will read.
                    case MSG_DOWNLOAD_COMPLETED:
                        manager.postDownloadStateToServer(manager.mContext, 2);
                        manager.notifyInstall(true);
                        break;
                    // Saves the partial progress so the next startDownLoad resumes from
                    // mDownloadedSize.
                    case MSG_DOWNLOAD_INTERRUPT:
                        manager.saveCurrentDownloadTask();
                        manager.notifyCheckResult("-1", manager.getSelectType(),-1);
                        break;
                    // Reports state 7 and deletes the file, so the next try starts from an empty
                    // file.
                    case MSG_SIZE_NOT_SAME:
                        manager.postDownloadStateToServer(manager.mContext, 7);
                        manager.mFailToUpdate = true;
                        if(manager.mTargetFile != null && manager.mTargetFile.exists())
                        {
                            manager.mTargetFile.delete();
                            manager.mTargetFile = null;
                        }
                        manager.notifyCheckResult("-1", manager.getSelectType(), -1);
                        break;
                    // handleUpdate runs here on the handler thread, so mUpdateInfo is written on
                    // this thread.
                    case MSG_CHECK_UPDATE_SUCESS:
                        manager.handleUpdate(msg.getData().getString("UPDATE_INFO"), msg.getData().getInt("SELECTTYPE"));
                        manager.mUpdateState =  2;
                        break;
                    // Posted after an MD5 mismatch or when startDownLoad has no update info, and
                    // reported to the server as state 4.
                    case MSG_UPDATE_FAIL:
                        manager.mFailToUpdate = true;
                        manager.postDownloadStateToServer(manager.mContext, 4);
                        manager.notifyCheckResult("-1",manager.getSelectType(),-1);
                        break;
                    case MSG_CHECK_UPDATE_FAIL:
                        manager.notifyCheckResult("-1",manager.getSelectType(),-2);
                        break;
                }
            }
        }
    }

    /**
     * 服务器端发过来的update信息的java 对象
     */
    public static class UpdateInfo
    {
        /**
         * Download address; download opens it with a GET request.
         */
        public String mUrl;
        /**
         * Target file name; an empty value falls back to a default name. It is also matched
         * against the saved record.
         */
        public String mFileName;
        /**
         * Values 1, 2 and 3 start a download; 3 is also passed to the native side on install.
         */
        public int mUpdateType;
        public String mUpdateContent;
        public String mMD5;
        /**
         * Zero or less means the server gave no size, and download then adopts the response
         * length.
         */
        public long mFileSize;

        public UpdateInfo()
        {
           
        }

        /**
         * getString throws for a missing key, so the parse stops there and later fields keep their
         * defaults. A non-numeric update_type or file_size throws NumberFormatException, which
         * this constructor does not catch; handleUpdate catches it.
         */
        public UpdateInfo(JSONObject jsonObj)
        {
            try
            {
                
    	         mUrl = jsonObj.getString("url");
    	         
    	         mFileName = jsonObj.getString("save_filename");
    	         if(mFileName == null || mFileName.length() <= 0)
    		        mFileName = "mtFightLord.apk";

    	         String type_str = jsonObj.getString("update_type");
    	         if(type_str != null && type_str.length() > 0)
    	         mUpdateType = Integer.valueOf(type_str);
    	         
    	         mUpdateContent = jsonObj.getString("update_content");
    	         
    	         mMD5 = jsonObj.getString("MD5");

    	         String size_str = jsonObj.getString("file_size");
    	         if(size_str != null && size_str.length() > 0)
    	         mFileSize = Long.valueOf(size_str);
            }
            catch (JSONException e)
            {
            	Log.e(Tag, Tag+":UpdateInfo -> json complier fail!!!");
                e.printStackTrace();
            }
        }

        @Override
        public String toString()
        {
            return "UpdateInfo [mUrl=" + mUrl + ", mMD5=" + mMD5 + ", mUpdateType=" + mUpdateType
                            + ", mFileName=" + mFileName + ", mUpdateContent=" + mUpdateContent + ", mFileSize="
                            + mFileSize + "]";
        }
    }

    /**
     * Sends one report and does not wait for an answer. The response is ignored and failures are
     * only logged. The parameter list is built on the calling thread and captured by the thread.
     * Codes used are 1 for start, 2 for complete, 3 for user stop, 4 for failure and 7 for size
     * mismatch.
     */
    public void postDownloadStateToServer(Context context, int state)
    {
         List<NameValuePair> params = mtAndroidUtil.getPhoneParameters(context);
         params.add(new BasicNameValuePair("download_state", String.valueOf(state)));
         Log.i(Tag, Tag+":postDownloadStateToServer -> download_state = "+state);
         Thread t = new Thread()
         {
            public void run()
            {
                try
                {
                    HttpPost httpPost = new HttpPost(DOWNLOAD_STATE_URL);
                   httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    new DefaultHttpClient().execute(httpPost);
                }
                catch(Exception e)
                {
                    Log.e(Tag, Tag+":postDownloadStateToServer -> Exception in postDownloadStateToServer!!!");
                    e.printStackTrace();
                }
            }
         };
         t.start();
    }
    /**
     * The flags are cleared first, so the download loop exits after its current chunk and its
     * finally block does not report an interruption. If the saved record is already complete,
     * install is offered; otherwise state 3 is reported to the server.
     */
    private void stopDownloading()
    {
        mGoingOn = false;
        mbUserStop = true;
        mInDownloading = false;
        Log.i(Tag, Tag+":stopDownloading");
        if(isLastDownloadCompleted())
        {
            Log.i(Tag, Tag+":stopDownloading -> DownLoad Completed!!!");
            notifyInstall(false);
        }
        else
        {
            postDownloadStateToServer(mContext, 3);
            if(1 == mUpdateInfo.mUpdateType ||
                2 == mUpdateInfo.mUpdateType)
            {

            }
            else if(3 == mUpdateInfo.mUpdateType)
            {}
        }
    }

    public int getSelectType()
    {
        return mSelecttype;
    }

    /**
     * Always sets state 2, but does anything further only while a download is running.
     */
    public void stopDownLoad()
    {
        mUpdateState =  2;
        if(mGoingOn == false)
        {
            Log.i(Tag, Tag+":stopDownLoad");
        }
        else{
            stopDownloading();
        }
    }

    /**
     * Without a prior successful check, mUpdateInfo is null; the failure then goes through the
     * handler, which reports state 4, and false is returned. Clearing mbUserStop lets a later
     * interruption be reported again.
     */
    public boolean startDownLoad()
    {
        Log.i(Tag, Tag + ":startDownLoad");
        if(mUpdateInfo == null)
        {
            Log.e(Tag, Tag+":startDownLoad -> mUpdateInfo = null and send msg:MSG_UPDATE_FAIL");
            mHandler.sendEmptyMessage(MSG_UPDATE_FAIL);
            return false;
        }

        mbUserStop = false;
        startDownTask();
        return  true;
    }

    public void install()
    {
        installApk();
    }
}
