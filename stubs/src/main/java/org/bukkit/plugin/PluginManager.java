// Stand-in for the Bukkit API's PluginManager.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final List<Listener> listeners = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        if (!plugin.enabled) {
            throw new IllegalStateException(plugin.getName() + " is not enabled");
        }
        this.listeners.add(listener);
    }

    public void callEvent(Object event) {
        for (Listener listener : this.listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /**
     * Unlike Bukkit, onDisable is not called here and the plugin's listeners stay registered, so
     * they still get events.
     */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.enabled = false;
        plugin.getLogger().info("Disabled " + plugin.getName());
    }

}
