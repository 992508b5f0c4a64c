/*
 * Stand-in of the Citizens plugin for the stand-in server. While enabled it walks every NPC's
 * navigator once a tick; disabling despawns all NPCs. The command "npc list" prints each NPC: id,
 * name, entity (short id, as the console's click takes it), place, skin and walking target.
 */
package net.citizensnpcs;

import java.util.Locale;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class Citizens extends JavaPlugin {

    @Override
    public void onEnable() {
        getServer().getScheduler().runTaskTimer(this, () -> {
            for (NPCRegistry registry : CitizensAPI.getNPCRegistries()) {
                for (NPC npc : registry) npc.getNavigator().tick();
            }
        }, 1L, 1L);
    }

    @Override
    public void onDisable() {
        for (NPCRegistry registry : CitizensAPI.getNPCRegistries()) {
            // This stub only despawns, while Citizens also saves its NPCs when it is disabled.
            for (NPC npc : registry) npc.despawn();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only "list" is accepted here, while Citizens' /npc command has many subcommands.
        if (args.length != 1 || !args[0].equalsIgnoreCase("list")) {
            sender.sendMessage("Usage: /npc list");
            return true;
        }
        int count = 0;
        for (NPCRegistry registry : CitizensAPI.getNPCRegistries()) {
            for (NPC npc : registry) {
                sender.sendMessage(describe(registry, npc));
                count++;
            }
        }
        sender.sendMessage(count + " NPC(s)");
        return true;
    }

    private static String describe(NPCRegistry registry, NPC npc) {
        StringBuilder line = new StringBuilder(registry.getName()).append(" #").append(npc.getId())
                .append(' ').append(npc.getName());
        if (npc.isSpawned()) {
            Location at = npc.getEntity().getLocation();
            line.append(" entity ").append(npc.getEntity().getUniqueId().toString(), 0, 8)
                    .append(String.format(Locale.ROOT, " at %s %.1f %.1f %.1f", at.getWorld().getName(),
                            at.getX(), at.getY(), at.getZ()));
        } else {
            line.append(" not spawned");
        }
        SkinTrait skin = npc.getTraitNullable(SkinTrait.class);
        if (skin != null && skin.getSkinName() != null) {
            line.append(" skin ").append(skin.getSkinName()).append(skin.getTexture() != null ? " (signed texture)" : "");
        }
        Location target = npc.getNavigator().getTargetAsLocation();
        if (target != null) {
            line.append(String.format(Locale.ROOT, " walking to %.1f %.1f %.1f", target.getX(), target.getY(), target.getZ()));
        }
        return line.toString();
    }
}
