/*
 * Hosts the Capacitor web app and registers the three native plugins that its JavaScript can call.
 */
package net.garvilin.peek;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import net.garvilin.peek.lock.AppLockPlugin;
import net.garvilin.peek.screen.ScreenPlugin;
import net.garvilin.peek.update.AppUpdatePlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(AppLockPlugin.class);
        registerPlugin(ScreenPlugin.class);
        // Plugins must be registered before super.onCreate, which builds the bridge from the
        // plugins registered so far.
        super.onCreate(savedInstanceState);
    }
}
