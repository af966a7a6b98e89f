// Stand-in for the Paper server API (not the real one): finds @EventHandler methods and calls
// them from LOWEST to MONITOR.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handlers share one list, sorted stably by priority, so equal priorities keep registration order.
 * The plugin argument is ignored, where Paper refuses a disabled plugin, and only public methods
 * are found.
 */
public class PluginManager {

    private record Handler(Listener listener, Method method, EventHandler annotation) {}

    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            if (annotation == null || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            handlers.add(new Handler(listener, m, annotation));
        }
        handlers.sort(Comparator.comparing(h -> h.annotation().priority()));
    }

    /** A handler that throws is logged and the others still run, as on the real server. */
    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.annotation().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                server.error("passing " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.error("passing " + event.getClass().getSimpleName(), e);
            }
        }
    }
}
