/*
 * Lets JavaScript check whether biometric or screen-lock authentication is usable, show an
 * authentication prompt that resolves on success and rejects on error, and toggle FLAG_SECURE to
 * block screenshots. Prompt and window work runs on the UI thread, and the call is settled from
 * there.
 */
package net.garvilin.peek.lock;

import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppLock")
public final class AppLockPlugin extends Plugin {
  /**
   * Accepts any biometric class or the device PIN, pattern or password, and the same mask gates
   * both the availability check and the prompt.
   */
  private static final int AUTHENTICATORS =
      BiometricManager.Authenticators.BIOMETRIC_STRONG |
      BiometricManager.Authenticators.BIOMETRIC_WEAK |
      BiometricManager.Authenticators.DEVICE_CREDENTIAL;

  @PluginMethod()
  public void available(PluginCall call) {
    JSObject result = new JSObject();
    // Any status other than success, such as nothing enrolled, reports false.
    result.put(
        "available",
        BiometricManager.from(getContext()).canAuthenticate(AUTHENTICATORS) ==
        BiometricManager.BIOMETRIC_SUCCESS);
    call.resolve(result);
  }

  @PluginMethod()
  public void unlock(PluginCall call) {
    String title = call.getString("title", "Unlock");
    String subtitle = call.getString("subtitle");
    final AppCompatActivity activity = getActivity();
    activity.runOnUiThread(() -> {
      try {
        BiometricPrompt prompt = new BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            new BiometricPrompt.AuthenticationCallback() {
              @Override
              public void onAuthenticationSucceeded(
                  BiometricPrompt.AuthenticationResult result) {
                call.resolve();
              }

              @Override
              public void onAuthenticationError(int code, CharSequence message) {
                // Any error, including the user dismissing the prompt, rejects as cancelled. A
                // rejected fingerprint alone keeps the prompt open and leaves the call pending.
                call.reject("cancelled");
              }
            });
        BiometricPrompt.PromptInfo.Builder info =
            new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title == null || title.isEmpty() ? "Unlock" : title)
                .setAllowedAuthenticators(AUTHENTICATORS);
        if (subtitle != null && !subtitle.isEmpty()) {
          info.setSubtitle(subtitle);
        }
        prompt.authenticate(info.build());
      } catch (RuntimeException error) {
        // A runtime failure while building or showing the prompt rejects as unavailable.
        call.reject("unavailable", error);
      }
    });
  }

  @PluginMethod()
  public void setSecure(PluginCall call) {
    // A missing enabled value reads as false, so the window becomes capturable again.
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    final AppCompatActivity activity = getActivity();
    activity.runOnUiThread(() -> {
      if (enabled) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      } else {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
      call.resolve();
    });
  }
}
