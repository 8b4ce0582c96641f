/*
 * Plugin entry class whose enable and disable hooks do nothing.
 */
package paper.checkplayer;

import org.bukkit.plugin.java.JavaPlugin;

public final class Checkplayer extends JavaPlugin {
    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
