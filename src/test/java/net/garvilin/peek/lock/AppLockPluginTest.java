package net.garvilin.peek.lock;

import static net.garvilin.peek.Launcher.replies;
import static net.garvilin.peek.Launcher.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.WindowManager;

import java.util.List;

import net.garvilin.peek.Launcher;
import net.garvilin.peek.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class AppLockPluginTest {
  private final MainActivity activity = Launcher.start();

  private List<JSONObject> call(String id, String method, String options) throws Exception {
    return send(activity, "{\"callbackId\":\"" + id + "\",\"pluginId\":\"AppLock\",\"methodName\":\""
        + method + "\",\"options\":" + options + "}");
  }

  @Test
  public void availableFollowsTheBiometricManager() throws Exception {
    ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
    biometrics.setCanAuthenticate(true);
    assertEquals(true, call("1", "available", "{}").get(0).getJSONObject("data").get("available"));
    biometrics.setCanAuthenticate(false);
    assertEquals(false, call("2", "available", "{}").get(0).getJSONObject("data").get("available"));
  }

  @Test
  public void unlockResolvesOnSuccessAndRejectsACancel() throws Exception {
    call("1", "unlock", "{\"title\":\"Open Peek\",\"subtitle\":\"Notes\"}");
    BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
    assertEquals("Open Peek", prompt.getTitle());
    assertEquals("Notes", prompt.getSubtitle());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertEquals(true, replies(activity, "1").get(0).get("success"));

    call("2", "unlock", "{\"title\":\"\"}");
    prompt = ShadowBiometricPrompt.getCurrentPrompt();
    assertEquals("Unlock", prompt.getTitle());
    assertNull(prompt.getSubtitle());
    ShadowBiometricPrompt.cancelCurrentSession();
    assertEquals("cancelled", replies(activity, "2").get(0).getJSONObject("error").get("message"));
  }

  @Test
  public void setSecureAddsAndClearsTheFlag() throws Exception {
    assertEquals(true, call("1", "setSecure", "{\"enabled\":true}").get(0).get("success"));
    assertEquals(WindowManager.LayoutParams.FLAG_SECURE,
        activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    call("2", "setSecure", "{\"enabled\":false}");
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }
}
