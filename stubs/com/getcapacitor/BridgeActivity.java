/*
 * Creates no WebView, unlike Capacitor's BridgeActivity; it only loads the plug-ins listed in
 * capacitor.plugins.json and calls their methods by reflection.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for Capacitor's bridge: loads the plug-ins in capacitor.plugins.json, calls them by name. */
public class BridgeActivity extends Activity {
    private final Map<String, Plugin> plugins = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getAssets().open("capacitor.plugins.json")) {
            JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                String classpath = entries.getJSONObject(i).getString("classpath");
                Plugin plugin = (Plugin) Class.forName(classpath).getDeclaredConstructor().newInstance();
                plugin.context = this;
                plugins.put(plugin.getClass().getAnnotation(CapacitorPlugin.class).name(), plugin);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the plug-ins", e);
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void callPluginMethod(String pluginName, String methodName, PluginCall call)
            throws ReflectiveOperationException {
        Plugin plugin = getPlugin(pluginName);
        plugin.getClass().getMethod(methodName, PluginCall.class).invoke(plugin, call);
    }
}
