// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One plugin's lifecycle handlers; the server fires them (COMMANDS after onEnable and at reloads). */
public final class LifecycleEventManager {
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();

    public <E> void registerEventHandler(LifecycleEventType<E> type, LifecycleEventHandler<? super E> handler) {
        handlers.add(new Object[] {type, handler});
    }

    @SuppressWarnings("unchecked")
    public <E> void fire(LifecycleEventType<E> type, E event) {
        for (Object[] entry : handlers) {
            if (entry[0] == type) ((LifecycleEventHandler<? super E>) entry[1]).run(event);
        }
    }
}
