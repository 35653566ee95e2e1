package net.garvilin.peek;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithTheBridgeHoldingAllThreePlugins() {
    MainActivity activity = Launcher.start();
    for (String name : Launcher.PLUGINS) {
      assertNotNull(name, activity.getBridge().getPlugin(name));
    }
  }
}
