// Stand-in for the Bukkit API: the boss bar colours the plug-in uses.
package org.bukkit.boss;

public enum BarColor { RED, YELLOW }
