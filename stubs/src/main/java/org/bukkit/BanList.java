// Stand-in for the Bukkit API: the server's name ban list, kept in memory.
package org.bukkit;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BanList {
    public enum Type { NAME }

    /** One ban: its reason, its end (null for ever) and who gave it. */
    public record Entry(String target, String reason, Date expires, String source) {
        public boolean isActive() { return expires == null || expires.after(new Date()); }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public Entry addBan(String target, String reason, Date expires, String source) {
        Entry e = new Entry(target, reason, expires, source);
        entries.put(target.toLowerCase(), e);
        return e;
    }

    /** The ban in force on this name, or null. */
    public Entry getBanEntry(String target) {
        Entry e = entries.get(target.toLowerCase());
        return e != null && e.isActive() ? e : null;
    }
}
