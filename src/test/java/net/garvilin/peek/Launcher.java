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
import org.robolectric.shadows.ShadowWebView;

import webview.ShadowServiceWorkerController;

/**
 * The start: runs the app in Robolectric and plays its web pages' part. Each line of the file
 * that -Dmessages names is posted as Capacitor's JavaScript bridge posts it, except "succeed"
 * and "cancel", which answer the open biometric prompt as the device's user. Prints the replies
 * that the bridge sends back and the activities that the app starts. The tests drive the app
 * through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  public static final String[] PLUGINS = {"AppUpdate", "AppLock", "Screen"};

  public static MainActivity start() {
    ShadowServiceWorkerController.installWebView();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Posts one message as Capacitor's JavaScript bridge does. */
  public static void post(MainActivity activity, String message) {
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message);
  }

  /** Posts one message and returns its replies, listener events included. */
  public static List<JSONObject> send(MainActivity activity, String message) throws Exception {
    post(activity, message);
    return replies(activity, new JSONObject(message).getString("callbackId"));
  }

  /**
   * Runs the main thread until the reply that ends the call arrives, or until nothing more
   * arrives for a second.
   */
  public static List<JSONObject> replies(MainActivity activity, String callbackId) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    List<JSONObject> replies = new ArrayList<>();
    String last = shadowOf(webView).getLastEvaluatedJavascript();
    for (long quiet = System.currentTimeMillis() + 1000; System.currentTimeMillis() < quiet;) {
      if (shadowOf(Looper.getMainLooper()).isIdle()) {
        Thread.sleep(5);
        continue;
      }
      shadowOf(Looper.getMainLooper()).runOneTask();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != last) {
        last = script;
        // window.Capacitor.fromNative({...})
        JSONObject reply = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
        replies.add(reply);
        if (callbackId.equals(reply.getString("callbackId")) && !reply.getBoolean("save")) {
          break;
        }
        quiet = System.currentTimeMillis() + 1000;
      }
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
      if (line.isBlank()) {
        continue;
      }
      List<JSONObject> replies;
      if (line.equals("succeed") || line.equals("cancel")) {
        if (line.equals("succeed")) {
          ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
          ShadowBiometricPrompt.cancelCurrentSession();
        }
        replies = replies(activity, "");
      } else {
        replies = send(activity, line);
      }
      replies.forEach(System.out::println);
      for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
        System.out.println("started: " + started.getAction() + " " + started.getData() + " " + started.getType());
      }
    }
  }
}
