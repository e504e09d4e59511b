/*
 * Mirai console plugin entry point: one shared instance carries the plugin id and version, and
 * enabling it logs a message, then registers the setu chat command.
 */
package io.lanvavio;

import net.mamoe.mirai.console.command.CommandManager;
import net.mamoe.mirai.console.plugin.jvm.JavaPlugin;
import net.mamoe.mirai.console.plugin.jvm.JvmPluginDescriptionBuilder;

public final class Setu extends JavaPlugin {
    public static final Setu INSTANCE = new Setu();

    private Setu() {
        super(new JvmPluginDescriptionBuilder("io.lanvavio.setu", "1.0-SNAPSHOT") .build());
    }

    @Override
    public void onEnable() {
        getLogger().info("Plugin loaded!");
        CommandManager.INSTANCE.registerCommand(io.lanvavio.command.Setu.INSTANCE,false);
    }
}
