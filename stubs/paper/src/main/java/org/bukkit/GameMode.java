// Stand-in for Bukkit's GameMode, with the modes the plugin uses.
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    SPECTATOR
}
