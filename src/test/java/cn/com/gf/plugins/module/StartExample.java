package cn.com.gf.plugins.module;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.DownloadService;

/**
 * The start: plays the device and the system around the app under Robolectric. It launches
 * MainActivity, prints the page it loads, then makes each page call given in -Dcalls as the page's
 * cordova.exec would, and prints what follows: callbacks, page events, dialogs (answered with their
 * positive button), started activities (the app's own launch intent is launched again) and exits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadService.class)
public class StartExample {
	/** Thrown instead of ending the JVM when the app calls System.exit. */
	static class ExitException extends SecurityException {
		final int status;

		ExitException(int status) {
			this.status = status;
		}
	}

	/** Points both external storage folders at one folder, as on a device. */
	static void deviceStorage() throws Exception {
		Path storage = Files.createTempDirectory("sdcard");
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
	}

	static Activity launch(Intent intent) {
		Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String loadedUrl(Activity activity) {
		return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
	}

	/** Calls the action on the plug-in that PluginManager made; returns whether execute knew it. */
	static boolean call(Activity activity, String action, JSONArray args, BlockingQueue<PluginResult> results) throws Exception {
		CordovaWebView webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
		CallbackContext callback = new CallbackContext("ModuleManager" + action, webView) {
			@Override
			public void sendPluginResult(PluginResult result) {
				results.add(result);
			}
		};
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new ExitException(status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			return webView.getPluginManager().getPlugin("ModuleManager").execute(action, args.toString(), callback);
		} finally {
			System.setSecurityManager(old);
		}
	}

	@Test
	public void start() throws Exception {
		deviceStorage();
		Activity activity = launch(new Intent(Intent.ACTION_MAIN));
		System.out.println("page: " + loadedUrl(activity));
		JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
		for (int i = 0; i < calls.length(); i++) {
			String action = calls.getJSONArray(i).getString(0);
			JSONArray args = calls.getJSONArray(i).optJSONArray(1);
			System.out.println("call " + action + " " + args);
			String url = loadedUrl(activity);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
			try {
				if (!call(activity, action, args == null ? new JSONArray() : args, results)) {
					System.out.println("  execute returned false: invalid action");
				}
			} catch (ExitException e) {
				System.out.println("  exit status " + e.status);
				break;
			}
			// checkVersion answers from its own thread
			PluginResult result = results.poll("checkVersion".equals(action) ? 5 : 0, TimeUnit.SECONDS);
			if (result != null) {
				System.out.println("  callback " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
			}
			idle();
			if (!loadedUrl(activity).equals(url)) {
				System.out.println("  page event: " + loadedUrl(activity));
			}
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				idle();
				System.out.println("  activity finishing: " + activity.isFinishing());
			}
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				System.out.println("  started: " + started.getAction() + " " + started.getData() + " " + started.getType());
				if (started.getComponent() != null) {
					activity = launch(started);
					System.out.println("  page: " + loadedUrl(activity));
				}
			}
		}
	}
}
