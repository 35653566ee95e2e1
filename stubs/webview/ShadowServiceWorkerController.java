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
 * controller that Capacitor's bridge gives its client, and the WebView package whose version
 * the bridge checks. Listed in robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    // Unlike Android's controller, these return null settings and ignore the client, so service
    // worker requests reach no client.
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) { }
    };
  }

  public static void installWebView() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }
}
