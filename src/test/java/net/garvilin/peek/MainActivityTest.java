/*
 * End-to-end tests that call the plugins through the bridge as JSON messages. JUnit builds a new
 * instance per test, so each test gets its own activity from Launcher.start and its own local
 * HttpServer, whose status and body fields decide what an update download returns. Biometric tests
 * steer Robolectric's BiometricManager and BiometricPrompt shadows; update tests check the cached
 * archive at update/Peeky.apk and the installer intent. The apk helper needs aapt and the
 * framework resources at the given path.
 */
package net.garvilin.peek;

import static android.view.WindowManager.LayoutParams.FLAG_SECURE;
import static net.garvilin.peek.Launcher.replies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Each plugin method from the start, through the bridge as the web pages call it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final MainActivity activity = Launcher.start();
  private final File apk = new File(activity.getCacheDir(), "update/Peeky.apk");
  /**
   * Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
   */
  private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
  private final String url = "http:/" + server.getAddress();
  private byte[] body = {1, 2, 3};
  private int status = 200;

  public MainActivityTest() throws Exception {
    server.createContext("/", exchange -> {
      if (status != 200) {
        // Holds a failing download while a second install comes.
        try {
          Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }
      }
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /**
   * Options go in as raw JSON and the other values unescaped, so none of them may contain a quote.
   */
  private List<JSONObject> call(String id, String plugin, String method, String options) throws Exception {
    return Launcher.send(activity, "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
  }

  private List<JSONObject> install(String id, String url) throws Exception {
    return call(id, "AppUpdate", "install", "{\"url\":\"" + url + "\"}");
  }

  private static String error(List<JSONObject> replies) throws Exception {
    return replies.get(0).getJSONObject("error").getString("message");
  }

  /** An APK of the package and version, as aapt builds it from a manifest alone. */
  private static byte[] apk(String name, int version) throws Exception {
    Path dir = Files.createTempDirectory("apk");
    Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas"
        + ".android.com/apk/res/android\" package=\"" + name + "\" android:versionCode=\"" + version + "\"/>");
    // waitFor only waits for aapt to end; the archive is then read from a.apk beside the manifest.
    new ProcessBuilder("aapt", "package", "-M", dir + "/AndroidManifest.xml", "-I",
        "/usr/share/android-framework-res/framework-res.apk", "-F", dir + "/a.apk").start().waitFor();
    return Files.readAllBytes(dir.resolve("a.apk"));
  }

  @Test
  public void startsWithTheBridgeHoldingAllThreePlugins() {
    for (String name : Launcher.PLUGINS) {
      assertNotNull(name, activity.getBridge().getPlugin(name));
    }
  }

  @Test
  public void availableFollowsTheBiometricManager() throws Exception {
    ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
    biometrics.setCanAuthenticate(true);
    // The data object is compared as text, so key order and spacing must match.
    assertEquals("{\"available\":true}", call("1", "AppLock", "available", "{}").get(0).get("data").toString());
    biometrics.setCanAuthenticate(false);
    assertEquals("{\"available\":false}", call("2", "AppLock", "available", "{}").get(0).get("data").toString());
  }

  @Test
  public void unlockResolvesOnSuccessAndRejectsACancel() throws Exception {
    // unlock gives no reply while the prompt is open, so send comes back empty after its 3 s quiet
    // wait.
    assertTrue(call("1", "AppLock", "unlock", "{\"title\":\"Open Peek\",\"subtitle\":\"Notes\"}").isEmpty());
    BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
    assertEquals("Open Peek Notes", prompt.getTitle() + " " + prompt.getSubtitle());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertEquals(true, replies(activity, "1").get(0).get("success"));

    // An empty title becomes "Unlock" and the missing subtitle stays null, as the joined text
    // shows.
    call("2", "AppLock", "unlock", "{\"title\":\"\"}");
    prompt = ShadowBiometricPrompt.getCurrentPrompt();
    assertEquals("Unlock null", prompt.getTitle() + " " + prompt.getSubtitle());
    ShadowBiometricPrompt.cancelCurrentSession();
    assertEquals("cancelled", error(replies(activity, "2")));
  }

  @Test
  public void setSecureAddsAndClearsTheFlag() throws Exception {
    assertEquals(true, call("1", "AppLock", "setSecure", "{\"enabled\":true}").get(0).get("success"));
    // Masking with FLAG_SECURE isolates that bit from the window's other flags.
    assertEquals(FLAG_SECURE, activity.getWindow().getAttributes().flags & FLAG_SECURE);
    call("2", "AppLock", "setSecure", "{\"enabled\":false}");
    assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_SECURE);
  }

  @Test
  public void installReportsProgressAndOpensTheInstaller() throws Exception {
    body = apk("net.garvilin.peek", 2);
    call("1", "AppUpdate", "addListener", "{\"eventName\":\"progress\"}");
    List<JSONObject> replies = install("2", url);
    // The listener's progress event arrives first, saved under callback 1, with received and total
    // both the full body length; call 2's success follows.
    assertEquals("{\"received\":" + body.length + ",\"total\":" + body.length + "}",
        replies.get(0).get("data").toString());
    assertEquals(true, replies.get(1).get("success"));
    Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    // The archive is handed to the installer as a content URI through the app's file provider,
    // with read permission granted.
    assertEquals("content://net.garvilin.peek.fileprovider/update/Peeky.apk", installer.getDataString());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void loadDeletesOnlyAnUpdateOlderThanAnHour() throws Exception {
    apk.getParentFile().mkdirs();
    Files.write(apk.toPath(), body);
    // 61 * 60 * 1000 ms puts the file one minute past the hour, so the next start deletes it.
    apk.setLastModified(System.currentTimeMillis() - 61 * 60 * 1000);
    Launcher.start();
    assertFalse(apk.exists());
    // Writing again sets the modification time to now, so this start keeps the file.
    Files.write(apk.toPath(), body);
    Launcher.start();
    assertTrue(apk.exists());
  }

  @Test
  public void installRejectsBadUrlsBusyCallsFailedDownloadsAndArchivesThatFailTheRules()
      throws Exception {
    // The ftp scheme fails UpdateRules.isDownloadUrl.
    assertEquals("invalid_url", error(install("1", "ftp://127.0.0.1/")));
    status = 500;
    // post does not wait: with status 500 the server sleeps 500 ms, so call 2 is still downloading
    // when call 3 comes and is refused as busy.
    Launcher.post(activity, "{\"callbackId\":\"2\",\"pluginId\":\"AppUpdate\","
        + "\"methodName\":\"install\",\"options\":{\"url\":\"" + url + "\"}}");
    assertEquals("busy", error(install("3", url)));
    // Call 2's failure arrives once the server answers 500.
    assertEquals("download_failed", error(replies(activity, "2")));
    status = 200;
    // The body is still the three bytes {1, 2, 3}, not an archive, so nothing can be read from it.
    assertEquals("unreadable", error(install("4", url)));
    body = apk("org.example.other", 2);
    assertEquals("wrong_package", error(install("5", url)));
    // A download that fails the rules is not left in the cache.
    assertFalse(apk.exists());
  }
}
