// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** The plugins by name and the one event bus: handlers by priority, ignoreCancelled honoured. */
public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {}

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(java.util.Locale.ROOT)); }
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) { Plugin plugin = getPlugin(name); return plugin != null && plugin.isEnabled(); }
    public void add(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(java.util.Locale.ROOT), plugin); }
    public void remove(Plugin plugin) { plugins.remove(plugin.getName().toLowerCase(java.util.Locale.ROOT)); }

    /**
     * Registers even while the plugin is disabled, while Paper throws for a listener registered by
     * a plugin that is not enabled.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation == null || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, annotation.priority(), annotation.ignoreCancelled()));
            }
        }
    }

    /** Removes the handlers of a plugin, or of a listener (either may be null). */
    public void unregister(Plugin plugin, Listener listener) {
        handlers.removeIf(h -> h.plugin == plugin || h.listener == listener);
    }

    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            // Matching by isInstance sends a subclass event such as a teleport to handlers
            // declared for its parent too, while Paper dispatches through each event class's own
            // handler list, so there a PlayerMoveEvent handler gets no teleport.
            if (handler.method.getParameterTypes()[0].isInstance(event)) matching.add(handler);
        }
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler handler : matching) {
            if (handler.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            if (!handler.plugin.isEnabled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                Throwable cause = failure.getCause() == null ? failure : failure.getCause();
                System.out.println("[Server] Could not pass " + event.getEventName() + " to " + handler.plugin.getName() + ": " + cause);
                cause.printStackTrace(System.out);
            }
        }
    }
}
