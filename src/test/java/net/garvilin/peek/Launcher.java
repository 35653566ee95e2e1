/*
 * Drives MainActivity's Capacitor bridge inside Robolectric: post hands a JSON call to the
 * WebView's androidBridge interface, and replies steps the main looper while reading back each
 * script the bridge evaluates into the WebView. start must come first, since it sets the WebView
 * package before the activity is built. send pairs the two, matching replies on the message's own
 * callbackId.
 */
package net.garvilin.peek;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import webview.ShadowServiceWorkerController;

/**
 * The start: runs the app and posts each line of the file -Dmessages as the web pages would,
 * or answers the biometric prompt for "succeed" and "cancel". Prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  public static final String[] PLUGINS = {"AppUpdate", "AppLock", "Screen"};

  public static MainActivity start() {
    ShadowServiceWorkerController.installWebView();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  public static void post(MainActivity activity, String message) {
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
  }

  public static List<JSONObject> send(MainActivity activity, String message) throws Exception {
    post(activity, message);
    return replies(activity, new JSONObject(message).getString("callbackId"));
  }

  /** Runs the main thread until the call's last reply, or 3 s without a new one. */
  public static List<JSONObject> replies(MainActivity activity, String callbackId) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    List<JSONObject> replies = new ArrayList<>();
    // Starting from the current script keeps an earlier call's reply from being read again.
    String last = shadowOf(webView).getLastEvaluatedJavascript();
    for (long quiet = System.currentTimeMillis() + 3000; System.currentTimeMillis() < quiet;) {
      // One task at a time, since the WebView keeps only the last script.
      if (shadowOf(Looper.getMainLooper()).isIdle()) {
        Thread.sleep(5);
      } else {
        shadowOf(Looper.getMainLooper()).runOneTask();
      }
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      // A reference check: the shadow returns the same object until another script is evaluated.
      if (script == last) {
        continue;
      }
      last = script;
      // window.Capacitor.fromNative({...})
      JSONObject reply = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
      replies.add(reply);
      // A saved reply, such as a listener event, keeps the wait going; only the call's own unsaved
      // reply ends it.
      if (callbackId.equals(reply.getString("callbackId")) && !reply.getBoolean("save")) {
        break;
      }
      // Each new reply restarts the 3 s quiet window.
      quiet = System.currentTimeMillis() + 3000;
    }
    return replies;
  }

  @Test
  public void run() throws Exception {
    MainActivity activity = start();
    for (String name : PLUGINS) {
      System.out.println(name + (activity.getBridge().getPlugin(name) == null ? " missing" : " registered"));
    }
    for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
      if (line.equals("succeed")) {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
      } else if (line.equals("cancel")) {
        ShadowBiometricPrompt.cancelCurrentSession();
      } else {
        post(activity, line);
      }
      // Biometric lines carry no callbackId, so "" matches no reply and the wait ends only after 3
      // s without one.
      replies(activity, line.startsWith("{") ? new JSONObject(line).getString("callbackId") : "")
          .forEach(System.out::println);
      // Prints every activity started since the last line, such as the installer view.
      for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
        System.out.println("started: " + started.getAction() + " " + started.getData() + " " + started.getType());
      }
    }
  }
}
