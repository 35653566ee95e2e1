package net.garvilin.peek.screen;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered by MainActivity under the name "Screen". It has no methods. */
@CapacitorPlugin(name = "Screen")
public final class ScreenPlugin extends Plugin {
}
