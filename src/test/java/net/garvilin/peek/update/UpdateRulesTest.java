/*
 * Plain JVM tests of UpdateRules; the rejected URLs cover null, empty, a wrong scheme, no host, an
 * unparsable space and a relative path.
 */
package net.garvilin.peek.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateRulesTest {
  @Test
  public void downloadUrlsAreAbsoluteHttpOrHttpsWithAHost() {
    assertTrue(UpdateRules.isDownloadUrl("https://example.com/Peeky.apk"));
    for (String url : new String[] {null, "", "ftp://example.com/a", "http:///a", "http://a b", "/a"}) {
      assertFalse(url, UpdateRules.isDownloadUrl(url));
    }
  }

  @Test
  public void problemsAreCheckedInOrder() {
    // Each case passes every earlier rule and breaks the next, so the codes show the order of
    // checks.
    assertEquals("unreadable", UpdateRules.problem("p", 2, null, 0));
    assertEquals("wrong_package", UpdateRules.problem("p", 2, "q", 1));
    assertEquals("not_newer", UpdateRules.problem("p", 2, "p", 2));
    assertNull(UpdateRules.problem("p", 2, "p", 3));
  }
}
