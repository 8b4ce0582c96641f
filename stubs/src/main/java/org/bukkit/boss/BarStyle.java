// Stand-in for the Bukkit API: the boss bar style the plug-in uses.
package org.bukkit.boss;

public enum BarStyle { SOLID }
