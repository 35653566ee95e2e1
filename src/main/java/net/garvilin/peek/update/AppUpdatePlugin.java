/*
 * Runs one install at a time on a single background thread, guarded by busy. It downloads into a
 * fixed cache file while sending throttled progress events, vets the file through UpdateRules,
 * then opens it with the system installer through a FileProvider URI. The file is deleted when
 * vetting fails, and also at load when it is more than an hour old.
 */
package net.garvilin.peek.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Downloads an update package, checks it against the installed app, and hands
 *  it to Android's own installer. */
@CapacitorPlugin(name = "AppUpdate")
public final class AppUpdatePlugin extends Plugin {
  private static final String APK_MIME =
      "application/vnd.android.package-archive";
  /**
   * Caps the download at 200 MiB, checked both against the declared length and against the bytes
   * actually read.
   */
  private static final long MAX_BYTES = 200L * 1024L * 1024L;
  private static final long STALE_MS = 60L * 60L * 1000L;
  private static final long PROGRESS_INTERVAL_MS = 150L;

  /**
   * A single thread serialises the work. On destroy, shutdownNow stops it from taking further
   * tasks and interrupts the running one.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final AtomicBoolean busy = new AtomicBoolean();

  @Override
  public void load() {
    // Keep a cancelled or interrupted update from growing private storage.
    File apk = target();
    if (apk.exists() && System.currentTimeMillis() - apk.lastModified() > STALE_MS) {
      apk.delete();
    }
  }

  @Override
  protected void handleOnDestroy() {
    executor.shutdownNow();
    super.handleOnDestroy();
  }

  @PluginMethod
  public void install(PluginCall call) {
    String url = call.getString("url");
    if (!UpdateRules.isDownloadUrl(url)) {
      call.reject("invalid_url");
      return;
    }
    // compareAndSet claims the flag atomically, so a second call during a download is rejected
    // rather than queued. The finally block releases the flag on every outcome.
    if (!busy.compareAndSet(false, true)) {
      call.reject("busy");
      return;
    }
    executor.execute(() -> {
      try {
        File apk = download(url);
        // A null problem means the package passed; any other string is the rejection code sent to
        // JavaScript.
        String problem = check(apk);
        if (problem == null) {
          open(apk);
          call.resolve();
        } else {
          apk.delete();
          call.reject(problem);
        }
      } catch (Exception error) {
        // Network, size and file errors, and a missing record for the installed package, all
        // reject as download_failed.
        call.reject("download_failed", error);
      } finally {
        busy.set(false);
      }
    });
  }

  private File target() {
    return new File(new File(getContext().getCacheDir(), "update"), "Peeky.apk");
  }

  private File download(String url) throws IOException {
    File apk = target();
    File folder = apk.getParentFile();
    if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
      throw new IOException("Cannot create the update folder");
    }

    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(30_000);
    connection.setInstanceFollowRedirects(true);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException(
            "Unexpected status " + connection.getResponseCode());
      }
      // The content length is -1 when the server sends none. In that case this early check passes,
      // the loop's running count enforces the cap, and total is reported as -1.
      long total = connection.getContentLengthLong();
      if (total > MAX_BYTES) {
        throw new IOException("Update is too large");
      }
      long received = 0L;
      long lastReport = 0L;
      byte[] buffer = new byte[64 * 1024];
      // FileOutputStream truncates any earlier file at the target path.
      try (InputStream input = connection.getInputStream();
           OutputStream out = new FileOutputStream(apk)) {
        for (int read; (read = input.read(buffer)) != -1;) {
          received += read;
          if (received > MAX_BYTES) {
            throw new IOException("Update is too large");
          }
          out.write(buffer, 0, read);
          long now = SystemClock.elapsedRealtime();
          // lastReport starts at 0 and elapsedRealtime counts from boot, so the first chunk
          // reports. Later reports come at most every 150 ms.
          if (now - lastReport >= PROGRESS_INTERVAL_MS) {
            lastReport = now;
            report(received, total);
          }
        }
      }
      // A final report after the stream closes gives JavaScript the exact byte count, even when
      // the last chunk fell inside the interval.
      report(received, total);
      return apk;
    } finally {
      connection.disconnect();
    }
  }

  private void report(long received, long total) {
    JSObject data = new JSObject();
    data.put("received", received);
    data.put("total", total);
    notifyListeners("progress", data);
  }

  private String check(File apk) throws PackageManager.NameNotFoundException {
    Context context = getContext();
    PackageManager packages = context.getPackageManager();
    // getPackageArchiveInfo returns null when the file is not a parsable package, and then a null
    // name and version 0 are passed to UpdateRules.
    PackageInfo downloaded = packages.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
    PackageInfo installed = packages.getPackageInfo(context.getPackageName(), 0);
    return UpdateRules.problem(
        context.getPackageName(),
        PackageInfoCompat.getLongVersionCode(installed),
        downloaded == null ? null : downloaded.packageName,
        downloaded == null ? 0L : PackageInfoCompat.getLongVersionCode(downloaded));
  }

  private void open(File apk) {
    Context context = getContext();
    Uri uri = FileProvider.getUriForFile(
        context, context.getPackageName() + ".fileprovider", apk);
    Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, APK_MIME)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    context.startActivity(intent);
  }
}
