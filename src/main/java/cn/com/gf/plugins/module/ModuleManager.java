/*
 * Runs as a Cordova plugin that asks a server whether newer web content or a newer container
 * package exists, downloads either one through the system DownloadManager, and picks which
 * unpacked index.html the app starts from. execute() first calls init(), which caches the
 * activity, the work directory and the public Downloads path and registers the completion
 * receiver; each JavaScript action is then routed to its handler. When a download completes, the
 * receiver either offers to install the container package or unzips the content, tells the page,
 * and records the new version. Most state lives in static fields shared by every instance. Version
 * bookkeeping is kept in two SharedPreferences files, which getIndexPage() reads at start-up.
 */
package cn.com.gf.plugins.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleManager extends CordovaPlugin {
	
	private static final String TAG = "ModuleManager";
	/**
	 * Gates the verbose logging only; the receiver and network code log some values regardless.
	 */
	private static boolean DEBUG = true;

    /**
     * This file holds the content version in use, the container version seen at the last start and
     * an APK path; clearAppInfoPref() does not touch it.
     */
    private static final String PREF_APP_INFO = "pref_app_info";
    private static final String KEY_DOWNLOAD_APK_STORE_PATH = "download_apk_store_path";
    private static final String KEY_CURR_USE_CONTENT_VERSION = "curr_use_content_version";
	
	/**
	 * This file holds the pending update: the downloaded content version, the version it replaces,
	 * the container literal and the flag getIndexPage() checks before switching folders.
	 */
	private static final String PREF_UPDATE_INFO = "app_info";
	private static final String KEY_UPDATE_CONTENT_VERSION = "curr_content_version";
	private static final String KEY_UPDATE_CONTAINER_VERSION = "curr_container_version";
	private static final String KEY_LAST_CONTENT_VERSION = "last_content_version";
    private static final String KEY_APP_UPDATE_FLAG = "app_update_flag";
    private static final String KEY_LAST_EXIT_CONTAINER_VERSION = "last_exit_container_version";

	/**
	 * Static, so values set by init() on one instance are seen by every ModuleManager, including
	 * one built with the Context constructor.
	 */
	private static Activity mActivity;
	/**
	 * Read from PREF_APP_INFO in init() and compared with the server's content version; null when
	 * nothing was stored yet.
	 */
	public static String mContentVer;
	/**
	 * Set by each version check and saved as the new content version by updateModule() once a
	 * download has been unpacked.
	 */
	private static String mServerContentVer;
	private static String mServerContainerVer;

	private static String mCheckNewVersionUrl;
	private static FileTools mFileTools;

	private static DownloadManager mDownloadManager;

    private static String mDownLoadContentFileName;
    private static String mDownLoadContentUri;

    private static String mDownLoadContainerFileName;
    private static String mDownLoadContainerUri;

	/**
	 * Ids returned by enqueue(); the receiver compares each completion broadcast's id against them
	 * to tell container downloads from content downloads.
	 */
	private static long mContentDownloadId;
	private static long mContainerDownloadId;

	private static String mWorkDir;

	/**
	 * Each flag is set once a completion is handled so a repeated broadcast for the same download
	 * does nothing; checkVersion() resets both.
	 */
	private static boolean mContentDownload = false;
	private static boolean mContainerDownload = false;
	/**
	 * Unlike the static state, this flag is per instance, so each plugin instance registers the
	 * receiver once; exitApplication() and reStart() clear it.
	 */
	private boolean mInitFlag = false;

	private static final int MSG_CONTAINER_DOWNLOAD_END = 0;

    private static String mDownLoadDir;
    private static String mContainerStoragePath;
    private static String mContainerStorageName;
	/**
	 * Used for both the connect and read timeouts of the version-check POST.
	 */
	private static final int NET_WORK_TIME_OUT = 2000;// 超时时间设置

	/**
	 * Setup that needs the cordova field waits for init(), which runs at the start of each
	 * execute() call.
	 */
	public ModuleManager()
	{ 
        mFileTools = FileTools.getInstance();
    }

	/**
	 * Sets only the file tools and the work directory, which getIndexPage() and copyContent()
	 * need; methods that read the cordova field still need an instance set up by Cordova.
	 */
	public ModuleManager(Context context) 
	{
		mFileTools = FileTools.getInstance();
		mWorkDir = context.getFilesDir().getAbsolutePath();
	}

	public void init() 
	{
		// Later calls return at once, so the receiver is registered only once per instance.
		if(mInitFlag)
		{
			return;
		}
		mFileTools = FileTools.getInstance();
		// get activity
		mActivity = cordova.getActivity();

		mContentVer = getCurrUseContentVersion(mActivity);

		mCheckNewVersionUrl = "http://203.0.113.5:8815/containerApp/checkVersion";

		mWorkDir = cordova.getActivity().getFilesDir().getAbsolutePath();

		// Makes sure the public Downloads folder exists, since both download requests target it;
		// the boolean result is not checked.
		isFolderExist(Environment.DIRECTORY_DOWNLOADS);

		// The receiver and the install dialog rebuild downloaded file paths from this folder plus
		// the stored file names.
		mDownLoadDir = Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_DOWNLOADS;
		Log.v(TAG, "mDownLoadDir " + mDownLoadDir);
		// Get the download manager and listen for completed downloads
		mDownloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
		IntentFilter intentFilter = new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Registered before any download is queued, so no completion broadcast is missed.
		mActivity.registerReceiver(mReceiver, intentFilter);

		mInitFlag = true;
	}

	/**
	 * Returns true if the folder already exists, otherwise the result of mkdirs().
	 */
	private boolean isFolderExist(String folderName) {

		File folder = Environment.getExternalStoragePublicDirectory(folderName);

		if (folder.exists() && folder.isDirectory()) {
			return true;
		} else {
			return folder.mkdirs();
		}
	}

	/**
	 * Acts only on successful downloads whose id matches one of the two stored ids and whose
	 * handled flag is still false; other broadcasts only run the query.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			DownloadManager dm = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				// A missing extra gives 0, which is queried like any other id; with no matching
				// row the cursor is empty and nothing happens.
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor c = dm.query(query);
				if (c.moveToFirst()) {
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					String storagePath;
					if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
						storagePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						if(DEBUG){
							Log.v(TAG, "storagePath: " + storagePath);
						}
						
						// Container package finished: the flag is set before the dialog so a
						// second broadcast cannot open it again.
						if ((downloadId == mContainerDownloadId) && mContainerDownload == false) {
							mContainerDownload = true;
							ModuleManager.this.showDialog(MSG_CONTAINER_DOWNLOAD_END);

						}else if(downloadId == mContentDownloadId && mContentDownload == false) {
							// Content zip finished: it is unpacked into www, and the page is
							// notified only if the unpacked folder contains index.html.
							mContentDownload = true;

							String sourcePath = mDownLoadDir + File.separator + mDownLoadContentFileName;
							String outputdir = mWorkDir + "/www";
							Log.v(TAG, "sourcePath " + sourcePath);
							Log.v(TAG, "outputdir " + outputdir);
							// The folder named after the download URI is removed before unpacking,
							// so files from an earlier unpacking of the same name do not remain.
							String deletePath = outputdir + "/" + Util.getDownLoadFileName(mDownLoadContentUri);
							Log.v(TAG, "deletePath: " +  deletePath);	
							mFileTools.deleteFile(new File(deletePath));
							boolean ret = mFileTools.doDecompress(sourcePath, outputdir);
							if(ret == true){
							    String folderName = Util.getDownLoadFileName(mDownLoadContentUri);
		                        String newIndexPath = mWorkDir + "/www" + "/" + folderName + "/index.html";
								Log.v(TAG, "newIndexPath " + newIndexPath);	
		                        File file = new File(newIndexPath);
		                        if(file.exists()){
		                            updateModule(mDownLoadContentUri);
		                        }

							}
						}
					}
				}
				// Closed whether or not a row matched.
				c.close();
			}
		}
	};

	/**
	 * Unknown actions return false so Cordova reports them as invalid. Known actions return true
	 * at once, and only checkVersion answers through callbackContext, later, from the network
	 * thread.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		init();

		if (action.equals("exitApplication")) {
			exitApplication(callbackContext);
		} else if (action.equals("openBrowser")) {
			// Despite the action name, this queues a download of the container package whose URL
			// is args[0].
			openBrowser(args.getString(0));
		} else if (action.equals("checkVersion")) {
			// args[0] is the JSON request body and args[1] the URL it is posted to.
			checkVersion(callbackContext, args.getJSONObject(0), args.getString(1));
		} else if (action.equals("downloadModule")) {
			downloadModule(args.getString(0));
		} else if (action.equals("setModuleVersion")) {
			// Both arguments are only logged; the action restarts the app.
			setModuleVersion(args.getString(0), args.getString(1));
		} else {
			return false;
		}
		return true;
	}

	/**
	 * System.exit(0) ends the whole process, so the callback is never answered.
	 */
	private void exitApplication(CallbackContext callbackContext) {
		Log.v(TAG, "exitApplication ok ");
		mInitFlag = false;
		// 关闭程序
		System.exit(0);
	}

	/**
	 * Stores the URL and the derived file name so the receiver and the install dialog can find the
	 * package after the download ends.
	 */
	private void openBrowser(String uriStr)
    {
		if(DEBUG){
			Log.v(TAG, "openBrowser ok ");

			Log.v(TAG, "openBrowser uriStr " + uriStr);
		}

	    mDownLoadContainerUri = uriStr;
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uriStr));

		mDownLoadContainerFileName = Util.getDownLoadFullFileName(uriStr);
		if(DEBUG)
		{
			Log.v(TAG, "Environment.DIRECTORY_DOWNLOADS  " + mDownLoadDir);
			Log.v(TAG, "containerFileName  " + mDownLoadContainerFileName);
		}

		// Deletes any earlier file of that name, so the download is saved under exactly the name
		// the install dialog later opens.
		mFileTools.deleteFile(new File(mDownLoadDir+"/"+mDownLoadContainerFileName));

		// Mobile data and Wi-Fi are allowed; roaming is not.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI).setAllowedOverRoaming(false).setTitle("更新容器")
				.setDescription("下载apk " + mDownLoadDir).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mDownLoadContainerFileName);
		// The receiver matches this id to treat the completion as a container download.
		mContainerDownloadId = mDownloadManager.enqueue(request);

	}

	/**
	 * Resets both handled flags so that completions of downloads started after this check are
	 * processed.
	 */
	private void checkVersion(CallbackContext callbackContext, JSONObject arg,String checkVersionUrl) {
		if(DEBUG){
			Log.v(TAG, "checkVersion ok ");		
		}
	    mContentDownload = false;
	    mContainerDownload = false;
		checkNewVersion(callbackContext, arg, checkVersionUrl);
	}

	
    private void downloadModule(String uri)
    {	
		if(DEBUG){
			Log.v(TAG, "downloadModule ok ");
			Log.v(TAG, "downLoadUri " +  uri);
		}
        beginDownLoadModule(uri,mWorkDir);    	
    }
 
    /**
     * The file name and URI are stored before enqueueing because the receiver derives the zip path
     * and the unpack folder from them.
     */
    private void beginDownLoadModule(String uri,String savePath)
    {
 
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uri));

        mDownLoadContentFileName = Util.getDownLoadFullFileName(uri);
        mDownLoadContentUri = uri;
		if(DEBUG)
        {
			Log.v(TAG, "mDownLoadDir  " + mDownLoadDir);
			Log.v(TAG, "contentFileName  " + mDownLoadContentFileName);
		}

		// Deletes any earlier zip of that name, so the receiver finds the new file under the
		// stored name.
		mFileTools.deleteFile(new File(mDownLoadDir+"/"+mDownLoadContentFileName));

		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI).setAllowedOverRoaming(false).setTitle("更新资源")
				.setDescription("下载资源 " + mDownLoadDir).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mDownLoadContentFileName);

		// The receiver matches this id to treat the completion as a content download.
		mContentDownloadId = mDownloadManager.enqueue(request);
	}

	private void setModuleVersion(String identifier,String version) {
		if(DEBUG){
			Log.v(TAG, "setModuleVersion ok ");		
			Log.v(TAG, "identifier: " + identifier + " version: " + version);
		}
		reStart();
	}

    /**
     *重新启动项目
     */
    public void reStart() {
        // Cleared so that init() runs again if this instance is used after the restart.
        mInitFlag = false;
        // 获取启动页面的Intent
        Intent intent = cordova.getActivity().getPackageManager().getLaunchIntentForPackage(cordova.getActivity().getPackageName());
        // 设置FLAG_ACTIVITY_CLEAR_TASK,清除当前任务栈
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        cordova.getActivity().startActivity(intent);
    }

    /**
     * One-shot result hook for visitNetWorkPostHttp(); end() receives either the response body or,
     * on failure, the exception's text.
     */
    public static interface NetWorkCallBack {
        public void end(String str);
    }

	/**
	 * Posts the request and examines the reply on the network thread. The reply must contain
	 * data.content.urls[0], data.content.version and data.container.version, or parsing throws.
	 */
	private void checkNewVersion(CallbackContext callbackContext, JSONObject reqBodyJson,String checkVersionUrl)
    {
        // A null body is sent as an empty string.
        String reqBodyStr = "";
        if(reqBodyJson != null) {
            reqBodyStr = reqBodyJson.toString();
        }
        NetWorkCallBack callback = new NetWorkCallBack()
        {
            @Override
            public void end(String result) 
            {
                Log.v(TAG, "callback result: " + result);
                try 
                {
                    JSONObject resultJson = new JSONObject(result);
                    JSONObject checkResultData = resultJson.getJSONObject("data");
                    JSONObject contentData = checkResultData.getJSONObject("content");
                    JSONArray urlArray = contentData.getJSONArray("urls");                            
                    // An empty urls array throws here and ends in the error branch.
                    String url = urlArray.getString(0);

                    mServerContentVer = contentData.getString("version");
                    JSONObject containerData = checkResultData.getJSONObject("container");
                    String serverContainerVer = containerData.getString("version");
                    // The container version is a fixed literal, the same one that getIndexPage()
                    // and saveUpdateVersionPref() use.
                    String curContainerVer = "3.0.0";

                    // Example: stored content 0.0.1 and server content 0.0.2 with matching
                    // containers sends the data object to JavaScript; a null stored version also
                    // differs. When both versions match, no result is sent at all.
                    if (!mServerContentVer.equals(mContentVer) || !serverContainerVer.equals(curContainerVer)) {
                        if (DEBUG) {
                            Log.v(TAG, "ServerContainerVersion: " + serverContainerVer);
                            Log.v(TAG, "curContainerVer: " + curContainerVer);
                            Log.v(TAG, "ServerContentVersion: " + mServerContentVer);
                            Log.v(TAG, "curContentVer: " + mContentVer);
                        }
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, checkResultData));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // After a network failure the exception text arrives here, fails to parse as
                    // JSON and is returned as the error payload.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result));
                }
            }
        };

        visitNetWorkPostHttp(checkVersionUrl, reqBodyStr, callback);

    }    

	/**
	 * Moves the stored content version (0.0.1 if none) to the last-version key, then stores the
	 * new one. Example: stored 0.0.2 and new 0.0.3 give last=0.0.2 and current=0.0.3, with the
	 * flag set.
	 */
	public void saveUpdateVersionPref(String newContentVer, boolean updated) {
		SharedPreferences sharePref = cordova.getActivity().getSharedPreferences(PREF_UPDATE_INFO, Context.MODE_PRIVATE);
		String oldContentVer = sharePref.getString(KEY_UPDATE_CONTENT_VERSION, "0.0.1");

		SharedPreferences.Editor editor = sharePref.edit();

		editor.putString(KEY_LAST_CONTENT_VERSION, oldContentVer);
		editor.putBoolean(KEY_APP_UPDATE_FLAG, updated);
		editor.putString(KEY_UPDATE_CONTENT_VERSION, newContentVer);
		editor.putString(KEY_UPDATE_CONTAINER_VERSION, "3.0.0");

		// commit() writes synchronously, so the next getIndexPage() sees these values.
		editor.commit();
	}

	/**
	 * Clears every key in PREF_UPDATE_INFO; the PREF_APP_INFO keys remain.
	 */
	private void clearAppInfoPref(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_UPDATE_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * This getter and the two below return null for a key that was never written; getIndexPage()
	 * builds folder paths from the results.
	 */
	public String getUpdateContentVersionPref(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_UPDATE_INFO, Context.MODE_PRIVATE);
		String version = sharePref.getString(KEY_UPDATE_CONTENT_VERSION, null);
		return version;
	}

	public String getUpdateContainerVersionPref(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_UPDATE_INFO, Context.MODE_PRIVATE);
		String version = sharePref.getString(KEY_UPDATE_CONTAINER_VERSION, null);
		return version;
	}

	public String getLastContentVersionPref(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_UPDATE_INFO, Context.MODE_PRIVATE);
		String version = sharePref.getString(KEY_LAST_CONTENT_VERSION, null);
		return version;
	}

	/**
	 * False until saveUpdateVersionPref(..., true) runs, and false again after clearAppInfoPref().
	 */
	public boolean isUpdated(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences(PREF_UPDATE_INFO, Context.MODE_PRIVATE);
		boolean updated = sharePref.getBoolean(KEY_APP_UPDATE_FLAG, false);
		return updated;
	}


    /**
     * Stored in PREF_APP_INFO, so it persists when clearAppInfoPref() clears the update keys.
     */
    public String getLastExitContainerVersion(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences(PREF_APP_INFO, Context.MODE_PRIVATE);
        String version = sharePref.getString(KEY_LAST_EXIT_CONTAINER_VERSION, null);
        return version;
    }

    public void setLastExitContainerVersion(Context context, String curContainerVer) {
        SharedPreferences sharePref = context.getSharedPreferences(PREF_APP_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putString(KEY_LAST_EXIT_CONTAINER_VERSION, curContainerVer);
        editor.commit();
    }

    private String getCurrUseContentVersion(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences(PREF_APP_INFO, Context.MODE_PRIVATE);
        String contentVer = sharePref.getString(KEY_CURR_USE_CONTENT_VERSION, null);
        return contentVer;
    }

    private void setCurrUseContentVersion(Context context, String curContentVer) {
        SharedPreferences sharePref = context.getSharedPreferences(PREF_APP_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putString(KEY_CURR_USE_CONTENT_VERSION, curContentVer);
        editor.commit();
    }

    private void setDownloadApkStorePath(Context context, String apkStorePath) {
        SharedPreferences sharePref = context.getSharedPreferences(PREF_APP_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putString(KEY_DOWNLOAD_APK_STORE_PATH, apkStorePath);
        editor.commit();
    }

    /**
     * Returns an empty string, not null, when unset.
     */
    private String getDownloadApkStorePath(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences(PREF_APP_INFO, Context.MODE_PRIVATE);
        String apkStorePath = sharePref.getString(KEY_DOWNLOAD_APK_STORE_PATH, "");
        return apkStorePath;
    }

	/**
	 * Starts from the content folder for version 0.0.1 and records that version as in use before
	 * either branch, so the version stays 0.0.1 unless an update overrides it.
	 */
	public String getIndexPage(Context context) {

		String uri = "file://" + mWorkDir + "/www/clickeggs_0.0.1/index.html";

        setCurrUseContentVersion(context, "0.0.1");

        // Same container as at the last start: switch folders only if an update was flagged.
        // Example: current=0.0.3 and last=0.0.2 give www/clickeggs_0.0.3/index.html and delete
        // clickeggs_0.0.2.
        if ("3.0.0".equals(getLastExitContainerVersion(context))) {
			if (isUpdated(context)) {

				Log.v(TAG, "new content");

				String updateContentVer = getUpdateContentVersionPref(context);

				String updateContainerVer = getUpdateContainerVersionPref(context);

				Log.v(TAG, "updateContentVer " + updateContentVer + " updateContainerVer " + updateContainerVer);

				uri = "file://" + mWorkDir  + "/www/clickeggs_"
						+ updateContentVer + "/index.html";
                setCurrUseContentVersion(context, updateContentVer);
				String lastContentVer = getLastContentVersionPref(context);

				// Null when no update has been saved since the last clear, in which case nothing
				// is deleted.
				if (lastContentVer != null) {
					String oldVersionFolder = mWorkDir + "/www/clickeggs_" + lastContentVer;
					FileTools fileTools = FileTools.getInstance();
					fileTools.deleteFile(new File(oldVersionFolder));
				}
			}
		} else {


            Log.v(TAG, "new container");

			// 本次容器版本与上次退出时的容器版本不同
            setLastExitContainerVersion(context, "3.0.0");
			String oldZipFilePath = mWorkDir + "/www.zip";
			String oldUnzipFolder = mWorkDir + "/www";
            String oldUpperCaseUnzipFolder = mWorkDir + "/WWW";

			FileTools fileTools = FileTools.getInstance();
			fileTools.deleteFile(new File(oldZipFilePath));
			fileTools.deleteFile(new File(oldUnzipFolder));
            fileTools.deleteFile(new File(oldUpperCaseUnzipFolder));

			// 容器升级，原来的content信息没用了
			clearAppInfoPref(context);

			// 拷贝新版容器的content
			copyContent(context);
		}

		return uri;
	}

    public void copyContent( Context context )
    {
        String zipFileName = "www.zip";
        mFileTools.copyFileOrDir(zipFileName, context);

        String zipFilePath = mWorkDir + "/www.zip";
        String unzipDir = mWorkDir;
        mFileTools.doDecompress(zipFilePath, unzipDir);
	}

	/**
	 * Each call runs the POST on a new thread, so callback.end() runs off the UI thread, receiving
	 * the body or, after any exception, its text.
	 */
	private void visitNetWorkPostHttp(final String urlStr, final String postValue, final NetWorkCallBack callback) {
		new Thread() {

			public void run() {
				HttpURLConnection con = null;
				try {
                    if(DEBUG){
                        Log.v(TAG, "url: " + urlStr);
                        Log.v(TAG, "postValue: " + postValue);
                    }

					InputStream inputStream = null;
					OutputStream os = null;

					StringBuilder sb = new StringBuilder();

					URL urlObj = new URL(urlStr);

					con = (HttpURLConnection) urlObj.openConnection();

					con.setRequestMethod("POST"); // 设置请求方法为post
					con.setDoOutput(true); // 设置该连接是可以输出的
					con.setRequestProperty("Content-Type", "application/json");// 设置请求头消息
					con.setConnectTimeout(NET_WORK_TIME_OUT);// 设置连接主机超时（单位：毫秒）
					con.setReadTimeout(NET_WORK_TIME_OUT);// 设置从主机读取数据超时（单位：毫秒）

					// getBytes() uses the platform default charset.
					byte[] data = postValue.getBytes();// 准备数据

					os = con.getOutputStream();// 得到一个输出流

					os.write(data);
					os.flush();
					os.close();

					inputStream = con.getInputStream();

					BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

					String line = null;

					// readLine() drops line breaks, so a multi-line body arrives joined into one
					// line; JSON parsing is unaffected.
					while ((line = br.readLine()) != null) { // 循环从流中读取
						sb.append(line);
					}
					br.close();

					callback.end(sb.toString());

				} catch (Exception e) {
					Log.e(TAG, "visitNetWork error");
					e.printStackTrace();
					callback.end(e.toString());
				} finally {
					// Runs after success or failure; con stays null only if the URL or the
					// connection could not be created.
					if (con != null) {
						con.disconnect();
					}
				}
			}
		}.start();
	}

    /**
     * Reads info.json and change.txt from the unpacked folder and fires a 'downloadCompleted'
     * document event shaped like {"info": {...fields of info.json..., "changeText": text}}, then
     * records the server version as pending.
     */
    private void updateModule( String contentUri )
    {
        String folderName = Util.getDownLoadFileName(contentUri);
        String path = mWorkDir + "/www" + "/" + folderName + "/info.json";
        String infoStr = mFileTools.ReadFile(path);

		if(DEBUG){
			Log.v(TAG, "path " + path);
			Log.v(TAG, "infoStr " + infoStr);
		}

        String changeTxtPath = mWorkDir + "/www" + "/" + folderName + "/change.txt";
        String changeTxt = mFileTools.ReadFile(changeTxtPath);

        try {
		    JSONObject infoObject = new JSONObject();
			// If info.json does not parse, the event is skipped, but the version is still saved
			// below.
			infoObject.put("info", new JSONObject(infoStr));
            infoObject.getJSONObject("info").put("changeText", changeTxt);
            String jsString = "javascript:cordova.fireDocumentEvent('downloadCompleted', " + infoObject + ", true);";
            webView.loadUrl(jsString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This saved state makes the next getIndexPage() switch to the new folder, provided the
        // container literal still matches.
        saveUpdateVersionPref(mServerContentVer, true);
	}


	/**
	 * Only MSG_CONTAINER_DOWNLOAD_END shows anything; other ids fall through to the empty default.
	 */
	public void showDialog(int msgId) {
		switch (msgId) {
			case MSG_CONTAINER_DOWNLOAD_END:
				Runnable uiThreadCallback = new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder dialog = new AlertDialog.Builder(cordova.getActivity());
						dialog.setMessage("最新版本下载完成");
						dialog.setTitle("版本更新");
						dialog.setCancelable(true);

						// The back key is consumed, so it cannot dismiss the dialog.
						dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									return true;
								}
								return false;
							}
						});

						dialog.setPositiveButton("立即安装", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								// Opens the downloaded file from the public Downloads folder with
								// the APK MIME type, then finishes the activity.
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(new File(mDownLoadDir, mDownLoadContainerFileName)), "application/vnd.android.package-archive");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mActivity.startActivity(intent);

								if(DEBUG)
								{
									Log.v(TAG, "mDownLoadDir: " + mDownLoadDir + "mDownLoadContainerFileName " + mDownLoadContainerFileName);
								}
								mActivity.finish();
							}
						});
                        dialog.create();
						dialog.show();
					}
				};
				// Posted to the UI thread, where AlertDialog must be built and shown.
				this.cordova.getActivity().runOnUiThread(uiThreadCallback);
				break;
			default:
				;
		}
	}
}
