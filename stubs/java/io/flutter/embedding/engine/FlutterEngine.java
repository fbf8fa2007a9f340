// Stand-in for the Flutter embedding (not served by a registry): one engine: its messenger, plugins and platform views.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor, platformViewRegistry));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    public static class PluginRegistry {
        private final FlutterPlugin.FlutterPluginBinding binding;

        PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        /**
         * Attaches every plugin added, duplicates too, unlike Flutter, which skips a plugin whose
         * class is already added.
         */
        public void add(FlutterPlugin plugin) {
            plugin.onAttachedToEngine(binding);
        }
    }
}
