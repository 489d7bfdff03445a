/*
 * Robolectric tests that start MainActivity through StartExample and call the ModuleManager
 * plug-in. They run against a local UpdateServer serving a fresh temp folder, with DownloadService
 * performing downloads. Each test checks the loaded URL, files under the app's files folder,
 * preferences, dialogs or started intents. setUp points external storage at a temp folder and
 * starts the server, and tearDown stops it.
 */
package cn.com.gf.plugins.module;

import static cn.com.gf.plugins.module.StartExample.call;
import static cn.com.gf.plugins.module.StartExample.idle;
import static cn.com.gf.plugins.module.StartExample.loadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.DownloadService;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadService.class)
public class ModuleManagerTest {
	/**
	 * The Robolectric app's files folder, where content versions live under www/.
	 */
	private final File files = RuntimeEnvironment.getApplication().getFilesDir();
	private File served;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		StartExample.deviceStorage();
		served = Files.createTempDirectory("served").toFile();
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound.
		server = UpdateServer.start(0, served);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Arguments alternate entry name and text, so ("a", "x", "b", "y") gives two entries. With no
	 * arguments the zip is empty and only its name, and so its version, is seen by the server.
	 */
	private void serve(String name, String... entryNamesAndTexts) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, name)))) {
			for (int i = 0; i < entryNamesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entryNamesAndTexts[i]));
				zip.write(entryNamesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static Activity start() {
		return StartExample.launch(new Intent(Intent.ACTION_MAIN));
	}

	private String page(String version) {
		return "file://" + files + "/www/clickeggs_" + version + "/index.html";
	}

	/**
	 * The arguments are an empty JSON object and the URL. The answer comes from another thread, so
	 * this waits up to 5 seconds and gives null if nothing arrives.
	 */
	private static PluginResult checkVersion(Activity activity, String url) throws Exception {
		BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
		call(activity, "checkVersion", new JSONArray().put(new JSONObject()).put(url), results);
		return results.poll(5, TimeUnit.SECONDS);
	}

	/**
	 * downloadModule is called only after a checkVersion against the local server. idle then
	 * drains the main looper so work posted on download completion runs before the caller asserts.
	 */
	private Activity downloadModule(String zipName) throws Exception {
		Activity activity = start();
		checkVersion(activity, base + "containerApp/checkVersion");
		call(activity, "downloadModule", new JSONArray().put(base + zipName), null);
		idle();
		return activity;
	}

	@Test
	public void firstStartCopiesAndUnzipsBundledContent() {
		// With no saved preferences, the bundled 0.0.1 content is copied, unzipped and loaded.
		assertEquals(page("0.0.1"), loadedUrl(start()));
		assertTrue(new File(files, "www/clickeggs_0.0.1/index.html").isFile());
	}

	@Test
	public void startOfNewContainerReplacesOldContent() {
		// Sets up an earlier install: a 0.0.9 folder with the update flag set and 0.0.9 saved as
		// the current version.
		assertTrue(new File(files, "www/clickeggs_0.0.9").mkdirs());
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_info", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("app_update_flag", true).putString("curr_content_version", "0.0.9").commit();

		assertEquals(page("0.0.1"), loadedUrl(start()));
		assertFalse(new File(files, "www/clickeggs_0.0.9").exists());
		assertTrue(new File(files, "www/clickeggs_0.0.1/index.html").isFile());
		assertFalse(prefs.getBoolean("app_update_flag", false));
	}

	@Test
	public void checkVersionAnswersServerDataOrTheRawReply() throws Exception {
		// With only 0.0.1 content and a 3.0.0 APK on the server, no result arrives within the
		// wait.
		serve("clickeggs_0.0.1.zip");
		Files.writeString(new File(served, "container_3.0.0.apk").toPath(), "apk");
		Files.writeString(new File(served, "notes.txt").toPath(), "not json");
		Activity activity = start();
		assertEquals(null, checkVersion(activity, base + "containerApp/checkVersion"));
		// Adding 0.0.2 and 3.0.1 makes them the newest. compareVersions ranks 3.0.1 above 3.0.0,
		// so its URL is the first container URL.
		serve("clickeggs_0.0.2.zip");
		Files.writeString(new File(served, "container_3.0.1.apk").toPath(), "apk");

		PluginResult ok = checkVersion(activity, base + "containerApp/checkVersion");
		assertEquals(PluginResult.Status.OK.ordinal(), ok.getStatus());
		JSONObject data = new JSONObject(ok.getMessage());
		assertEquals("0.0.2", data.getJSONObject("content").getString("version"));
		assertEquals(base + "container_3.0.1.apk", data.getJSONObject("container").getJSONArray("urls").getString(0));

		// A reply that is not JSON comes back as ERROR carrying the raw text.
		PluginResult error = checkVersion(activity, base + "notes.txt");
		assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
		assertEquals("not json", error.getStrMessage());
		// With the server stopped, the request cannot connect and the result is ERROR.
		server.stop(0);
		assertEquals(PluginResult.Status.ERROR.ordinal(), checkVersion(activity, base + "containerApp/checkVersion").getStatus());
	}

	@Test
	public void downloadedContentIsAnnouncedAndLoadedOnNextStart() throws Exception {
		// The event's version comes from info.json and changeText from change.txt, all inside the
		// clickeggs_0.0.2 folder.
		serve("clickeggs_0.0.2.zip", "clickeggs_0.0.2/index.html", "<html></html>",
				"clickeggs_0.0.2/info.json", "{\"version\":\"0.0.2\"}", "clickeggs_0.0.2/change.txt", "修复");

		Activity activity = downloadModule("clickeggs_0.0.2.zip");
		assertEquals("javascript:cordova.fireDocumentEvent('downloadCompleted', "
				+ "{\"info\":{\"version\":\"0.0.2\",\"changeText\":\"修复\"}}, true);", loadedUrl(activity));

		assertEquals(page("0.0.2"), loadedUrl(start()));
		assertFalse(new File(files, "www/clickeggs_0.0.1").exists());
	}

	@Test
	public void zipWithoutIndexPageIsNotUsed() throws Exception {
		// The index page sits under other/ instead of clickeggs_0.0.2/, so the page stays at 0.0.1
		// both now and after a restart.
		serve("clickeggs_0.0.2.zip", "other/index.html", "<html></html>");

		assertEquals(page("0.0.1"), loadedUrl(downloadModule("clickeggs_0.0.2.zip")));
		assertEquals(page("0.0.1"), loadedUrl(start()));
	}

	@Test
	public void openBrowserInstallsTheDownloadedApk() throws Exception {
		// Tests the full path: download, then the dialog, then its positive button, then an
		// install intent whose file holds the served bytes "apk", and the activity finishing.
		Files.writeString(new File(served, "container_3.0.1.apk").toPath(), "apk");
		Activity activity = start();
		call(activity, "openBrowser", new JSONArray().put(base + "container_3.0.1.apk"), null);
		idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新", shadowOf(dialog).getTitle());
		assertEquals("最新版本下载完成", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("apk", Files.readString(new File(install.getData().getPath()).toPath()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void setModuleVersionRestartsTheApp() throws Exception {
		Activity activity = start();
		// setModuleVersion returns true and relaunches MainActivity with FLAG_ACTIVITY_CLEAR_TASK
		// set.
		assertTrue(call(activity, "setModuleVersion", new JSONArray().put("clickeggs").put("0.0.2"), null));

		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	@Test
	public void exitApplicationEndsWithStatusZero() throws Exception {
		// call swaps in a SecurityManager that turns System.exit into ExitException, so reaching
		// fail means no exit happened.
		try {
			call(start(), "exitApplication", new JSONArray(), null);
			fail("no exit");
		} catch (StartExample.ExitException e) {
			assertEquals(0, e.status);
		}
	}

	@Test
	public void unknownActionIsNotExecuted() throws Exception {
		// execute returns false for an action it does not handle.
		assertFalse(call(start(), "unknown", new JSONArray(), null));
	}
}
