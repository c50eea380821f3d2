// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {
    private final String name;

    LifecycleEventType(String name) { this.name = name; }

    public String name() { return name; }
}
