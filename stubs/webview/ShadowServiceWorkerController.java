package webview;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView, which Robolectric has no provider for: the service worker
 * controller that Capacitor's bridge hands its client to, and the installed WebView package
 * that the bridge checks the version of. Listed in robolectric.properties. Not the app's code.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
    private ServiceWorkerClient client;

    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      throw new UnsupportedOperationException("No service worker settings in this stand-in");
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {
      this.client = client;
    }
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return CONTROLLER;
  }

  /** Installs a current WebView package, as a device has, before the bridge is built. */
  public static void installWebView() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.102";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }
}
