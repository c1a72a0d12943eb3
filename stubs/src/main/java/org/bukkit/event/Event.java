// Stand-in for the Paper API: an event.
package org.bukkit.event;

public abstract class Event {
}
