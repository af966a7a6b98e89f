// Stand-in for the Paper server API (not the real one).
package org.bukkit.event;

public abstract class Event {
}
