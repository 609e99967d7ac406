// Stand-in for the Flutter embedding's PluginRegistry, which this build cannot have: attaches each
// added plugin to the engine.
package io.flutter.embedding.engine.plugins;

public final class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    public void add(FlutterPlugin plugin) {
        // Adding a plugin twice attaches it twice; Flutter skips a repeat.
        plugin.onAttachedToEngine(binding);
    }
}
