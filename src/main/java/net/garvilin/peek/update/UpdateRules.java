/*
 * Two stateless checks: one screens an update URL, the other compares a downloaded archive's
 * package and version with the installed app's and names the first failure as a code string.
 */
package net.garvilin.peek.update;

import java.net.URI;
import java.net.URISyntaxException;

/** The rules that AppUpdatePlugin applies to an update's URL and to the downloaded package. */
final class UpdateRules {
  private UpdateRules() { }

  /**
   * Only an absolute http or https URL with a host passes, since the plugin opens it as an
   * HttpURLConnection.
   */
  static boolean isDownloadUrl(String url) {
    if (url == null) {
      return false;
    }
    try {
      URI uri = new URI(url);
      return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
          && uri.getHost() != null;
    } catch (URISyntaxException error) {
      return false;
    }
  }

  /**
   * Returns null when the download may be offered, else the code of its first problem: an
   * unreadable archive, another package, or a version that is not newer than the installed one.
   */
  static String problem(
      String installedPackage, long installedVersion,
      String downloadedPackage, long downloadedVersion) {
    if (downloadedPackage == null) {
      return "unreadable";
    }
    if (!downloadedPackage.equals(installedPackage)) {
      return "wrong_package";
    }
    // Equal versions also fail: installed 2 and downloaded 2 give not_newer, while downloaded 3
    // gives null.
    if (downloadedVersion <= installedVersion) {
      return "not_newer";
    }
    return null;
  }
}
