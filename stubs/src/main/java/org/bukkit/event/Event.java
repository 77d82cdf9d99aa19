/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.event;

/** Every event can be cancelled here, where the real API keeps that to some of them. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
