/*
 * Stand-in of the AuraSkills plugin for the stand-in server. On enable it installs an in-memory
 * AuraSkillsApi through the real provider (so AuraSkillsApi.get() answers) and, a tick later, fires
 * SkillsLoadEvent with the default skills, as AuraSkills does once its skills are loaded. The
 * console command "skills <player>" prints that player's XP per skill; disabling uninstalls the API.
 */
package dev.aurelium.auraskills.bukkit;

import dev.aurelium.auraskills.api.ApiRegistration;
import dev.aurelium.auraskills.api.event.skill.SkillsLoadEvent;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class AuraSkills extends JavaPlugin {

    private StandInApi api;

    @Override
    public void onEnable() {
        api = new StandInApi();
        ApiRegistration.register(api);
        getServer().getScheduler().runTask(this, () -> getServer().getPluginManager()
                .callEvent(new SkillsLoadEvent(new LinkedHashSet<>(api.getGlobalRegistry().getSkills()))));
    }

    @Override
    public void onDisable() {
        ApiRegistration.unregister();
        api = null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1) {
            sender.sendMessage("Usage: /skills <player>");
            return true;
        }
        UUID id = playerId(args[0]);
        if (id == null) {
            sender.sendMessage("Unknown player: " + args[0]);
            return true;
        }
        StandInUser user = api.getUser(id);
        sender.sendMessage("Skill XP of " + args[0] + ":");
        for (Map.Entry<String, Double> entry : user.xpBySkill().entrySet()) {
            sender.sendMessage("  " + entry.getKey() + " " + entry.getValue());
        }
        return true;
    }

    // An online player by name, else a player whose user was created earlier.
    private UUID playerId(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        for (UUID id : api.userIds()) {
            OfflinePlayer known = Bukkit.getOfflinePlayer(id);
            if (known != null && name.equalsIgnoreCase(known.getName())) return id;
        }
        return null;
    }
}
