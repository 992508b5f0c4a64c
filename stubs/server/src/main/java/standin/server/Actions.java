/*
 * Console of the stand-in server: parses console lines (run on the main thread) into server
 * commands, plugin commands run by the console, and actions of the stand-in players
 * ("Alex: /lrpg help", "Alex: hit a1b2c3d4"). Each player action fires the real Bukkit event
 * through the plugin manager and honours its cancellation; "* ..." lines are the server's own
 * notes on outcomes (cancelled events, deaths, items taken).
 */
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;

final class Actions {

    private static final String HELP = String.join("\n",
            "Console: <plugin command> | stop | tick <n> | time <0-23999> | storm <on|off> | entities [world]",
            "  blocks <x1> <y1> <z1> <x2> <y2> <z2> [world]",
            "  join <name> [op] | quit <name> | perm <name> <node> <true|false|unset> | gamemode <name> <mode>",
            "  spawn <type> <x> <y> <z> [world] | lightning <entity> | chunk <load|unload> <cx> <cz> [world]",
            "  world <load|unload> <name> | damage <entity> <amount> [cause] [by <entity>]",
            "  setblock <x> <y> <z> <material> [world] | smelt <x> <y> <z> <result> | brew <x> <y> <z>",
            "  craft <x> <y> <z> <result> | grab <mob> <item>  (work blocks in the overworld; see Machines)",
            "Players: <name>: /<command> | say <text> | tp <x> <y> <z> [world] | look <entity> | click <entity>",
            "  punch [<x> <y> <z>] | hit <entity> [damage] | kill <entity> | break <x> <y> <z>",
            "  slot <n> [right] | close | view | give <material> [n] | pickup <material> [n] | drop <slot> | inv",
            "  pickup <item> | hold <hotbar slot> | put <x> <y> <z> <slot> [n] | use <x> <y> <z>",
            "<entity> is a short id (entities), a player name, the start of a custom name or a type (nearest);",
            "~ in coordinates is relative to the player.");

    private final StandInServer server;
    private final Machines machines;
    private final ExecutorService chatThreads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Async Chat Thread");
        thread.setDaemon(true);
        return thread;
    });

    Actions(StandInServer server) {
        this.server = server;
        this.machines = new Machines(server);
    }

    // ---- console lines ----

    void console(String line) {
        if (line.isEmpty()) return;
        try {
            int colon = line.indexOf(':');
            if (colon > 0 && !line.substring(0, colon).contains(" ")
                    && server.getPlayerExact(line.substring(0, colon)) != null) {
                player(server.getPlayerExact(line.substring(0, colon)), line.substring(colon + 1).trim());
                return;
            }
            String[] words = line.split("\\s+");
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "stop" -> server.shutdown();
                case "help", "?" -> server.print(HELP);
                case "tick" -> {
                    int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                    server.tickNow(ticks);
                }
                case "join" -> join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
                case "quit" -> {
                    Player player = online(words[1]);
                    if (player != null) quit(player);
                }
                case "perm" -> {
                    Player player = online(words[1]);
                    if (player == null) return;
                    Map<String, Boolean> permissions = Entities.state(player).permissions;
                    if (words[3].equalsIgnoreCase("unset")) permissions.remove(words[2]);
                    else permissions.put(words[2], Boolean.parseBoolean(words[3]));
                }
                case "gamemode" -> {
                    Player player = online(words[1]);
                    if (player != null) Entities.state(player).gameMode = org.bukkit.GameMode.valueOf(words[2].toUpperCase(Locale.ROOT));
                }
                case "time" -> server.getWorld("world").setTime(Long.parseLong(words[1]));
                case "storm" -> server.getWorld("world").setStorm(words[1].equalsIgnoreCase("on"));
                case "entities" -> listEntities(words.length > 1 ? words[1] : null);
                case "blocks" -> countBlocks(words);
                case "setblock" -> {
                    Block block = world(words.length > 5 ? words[5] : "world").getBlockAt(Integer.parseInt(words[1]),
                            Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                    block.setType(material(words[4]), false);
                    server.print("* " + block.getType() + " at " + block.getX() + " " + block.getY() + " " + block.getZ());
                }
                case "smelt" -> machines.smelt(overworldBlock(words), material(words[4]));
                case "brew" -> machines.brew(overworldBlock(words));
                case "craft" -> machines.craft(overworldBlock(words), material(words[4]));
                case "grab" -> {
                    Entity mob = entity(words[1], null);
                    Entity item = mob == null ? null : entity(words[2], null);
                    if (item != null) machines.grab(mob, item);
                }
                case "spawn" -> {
                    Entity spawned = world(words.length > 5 ? words[5] : "world").spawnEntity(new Location(null,
                            Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])),
                            org.bukkit.entity.EntityType.valueOf(words[1].toUpperCase(Locale.ROOT)));
                    server.print("* Spawned " + spawned.getType() + " " + Entities.shortId(spawned));
                }
                case "lightning" -> {
                    Entity target = entity(words[1], null);
                    if (target != null) lightning(target);
                }
                case "chunk" -> {
                    StandInWorld world = (StandInWorld) world(words.length > 4 ? words[4] : "world");
                    int x = Integer.parseInt(words[2]);
                    int z = Integer.parseInt(words[3]);
                    boolean done = words[1].equalsIgnoreCase("load") ? world.loadChunk(x, z) : world.unloadChunk(x, z);
                    server.print("* Chunk " + x + " " + z + " of " + world.getName()
                            + (done ? " " + words[1].toLowerCase(Locale.ROOT) + "ed" : " unchanged"));
                }
                case "world" -> {
                    boolean done = words[1].equalsIgnoreCase("load") ? server.loadWorld(words[2]) : server.unloadWorld(words[2]);
                    server.print("* World " + words[2] + (done ? " " + words[1].toLowerCase(Locale.ROOT) + "ed" : " unchanged"));
                }
                case "damage" -> {
                    Entity target = entity(words[1], null);
                    int by = List.of(words).indexOf("by");
                    Entity attacker = by > 0 && by + 1 < words.length ? entity(words[by + 1], null) : null;
                    String cause = words.length > 3 && by != 3 ? words[3] : attacker != null ? "ENTITY_ATTACK" : "CUSTOM";
                    if (target != null) damage(target, Double.parseDouble(words[2]),
                            EntityDamageEvent.DamageCause.valueOf(cause.toUpperCase(Locale.ROOT)), attacker);
                }
                default -> {
                    if (!server.getPluginManager().dispatch(server.console().sender, line)) {
                        server.print("Unknown command. Type \"help\" for help.");
                    }
                }
            }
        } catch (RuntimeException exception) {
            server.getLogger().log(Level.WARNING, "Console line '" + line + "' failed: " + exception, exception);
        }
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) server.print("* No player " + name + " is online");
        return player;
    }

    // One player action, written after "Name: ".
    private void player(Player player, String action) {
        if (action.startsWith("/")) {
            if (!server.getPluginManager().dispatch(player, action.substring(1))) {
                player.sendMessage("Unknown command. Type \"/help\" for help.");
            }
            return;
        }
        String[] words = action.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "say" -> say(player, action.substring(3).trim());
            case "tp" -> teleport(player, new Location(words.length > 4 ? world(words[4]) : player.getWorld(),
                    coordinate(words[1], player.getLocation().getX()), coordinate(words[2], player.getLocation().getY()),
                    coordinate(words[3], player.getLocation().getZ()), player.getLocation().getYaw(),
                    player.getLocation().getPitch()), "COMMAND");
            case "look" -> {
                Entity target = entity(words[1], player);
                if (target != null) look(player, target);
            }
            case "click" -> {
                Entity target = entity(words[1], player);
                if (target != null && call(new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND))) {
                    machines.handedOver(player, target);
                }
            }
            case "punch" -> punch(player, words);
            case "hit", "kill" -> {
                Entity target = entity(words[1], player);
                if (target == null) return;
                double damage = verb.equals("kill") ? Double.MAX_VALUE
                        : words.length > 2 ? Double.parseDouble(words[2]) : 1.0;
                attack(player, target, damage);
            }
            case "break" -> breakBlock(player, words);
            case "slot" -> click(player, Integer.parseInt(words[1]), words.length > 2 && words[2].equalsIgnoreCase("right"));
            case "close" -> closeView(player, true);
            case "view" -> {
                if (Entities.state(player).view != null) Entities.state(player).show();
                else server.print("* " + player.getName() + " has no inventory open");
            }
            case "give" -> {
                ItemStack item = new ItemStack(material(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1);
                if (!player.getInventory().addItem(item).isEmpty()) server.print("* Inventory of " + player.getName() + " is full");
            }
            case "pickup" -> {
                if (Material.matchMaterial(words[1]) == null && entity(words[1], player) instanceof Item item) pickup(player, item);
                else pickup(player, Entities.dropItem((StandInWorld) player.getWorld(), player.getLocation(),
                        new ItemStack(material(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1)));
            }
            case "hold" -> player.getInventory().setHeldItemSlot(Integer.parseInt(words[1]));
            case "put" -> machines.put(player, playerBlock(player, words), Integer.parseInt(words[4]),
                    words.length > 5 ? Integer.parseInt(words[5]) : Integer.MAX_VALUE);
            case "use" -> machines.use(player, playerBlock(player, words));
            case "drop" -> drop(player, Integer.parseInt(words[1]));
            case "inv" -> {
                Inventory inventory = player.getInventory();
                server.print("[" + player.getName() + "'s inventory]");
                for (int slot = 0; slot < inventory.getSize(); slot++) {
                    ItemStack item = inventory.getItem(slot);
                    if (item != null && !item.getType().isAir()) server.print("  slot " + slot + ": " + Entities.describe(item));
                }
            }
            default -> server.print("* Unknown action '" + verb + "'. Type \"help\" for help.");
        }
    }

    // The block at words[1..3] of the overworld, for the console's work-block actions.
    private Block overworldBlock(String[] words) {
        return world("world").getBlockAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    // The block at words[1..3] (~ relative) in the player's world.
    private static Block playerBlock(Player player, String[] words) {
        Location at = player.getLocation();
        return player.getWorld().getBlockAt((int) Math.floor(coordinate(words[1], at.getX())),
                (int) Math.floor(coordinate(words[2], at.getY())), (int) Math.floor(coordinate(words[3], at.getZ())));
    }

    private static double coordinate(String text, double base) {
        if (text.startsWith("~")) return base + (text.length() > 1 ? Double.parseDouble(text.substring(1)) : 0);
        return Double.parseDouble(text);
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) throw new IllegalArgumentException("No world " + name);
        return world;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("No material " + name);
        return material;
    }

    // Lightning striking an entity: a villager turns into a witch unless EntityTransformEvent is
    // cancelled; other entities are only struck.
    private void lightning(Entity target) {
        org.bukkit.entity.EntityType into = org.bukkit.entity.EntityType.WITCH;
        // Apart from the villager conversion, nothing happens to the target. No
        // LightningStrikeEvent is fired, and the strike does no damage and sets no fire, unlike a
        // vanilla lightning strike.
        server.print("* Lightning strikes " + target.getName());
        if (target.getType() != org.bukkit.entity.EntityType.VILLAGER) return;
        StandInWorld world = (StandInWorld) target.getWorld();
        Entity converted = Entities.unspawned(world, into, target.getLocation());
        if (!call(new org.bukkit.event.entity.EntityTransformEvent(target, List.of(converted),
                org.bukkit.event.entity.EntityTransformEvent.TransformReason.LIGHTNING))) return;
        target.remove();
        Entities.place(world, converted);
        server.print("* " + target.getName() + " became " + into);
    }

    // Fires the event; true when it was not cancelled, otherwise notes the cancellation.
    boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        if (event instanceof Cancellable cancellable && cancellable.isCancelled()) {
            server.print("* " + event.getEventName() + " cancelled");
            return false;
        }
        return true;
    }

    /**
     * The entity a console argument names: an online player, an entity whose id starts with the
     * text, or one whose colour-stripped custom name starts with it (case-insensitive); failing
     * those, the nearest entity of the type of that name ("villager"). The actor's world first.
     */
    Entity entity(String reference, Player actor) {
        Player player = server.getPlayerExact(reference);
        if (player != null) return player;
        String wanted = reference.toLowerCase(Locale.ROOT);
        List<StandInWorld> worlds = new ArrayList<>(server.standInWorlds());
        if (actor != null) {
            worlds.remove((StandInWorld) actor.getWorld());
            worlds.add(0, (StandInWorld) actor.getWorld());
        }
        for (StandInWorld world : worlds) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().toString().startsWith(wanted)) return entity;
            }
        }
        for (StandInWorld world : worlds) {
            for (Entity entity : world.getEntities()) {
                String name = entity.getCustomName();
                if (name != null && StandInServer.strip(name).toLowerCase(Locale.ROOT).startsWith(wanted)) return entity;
            }
        }
        Entity nearest = null;
        for (StandInWorld world : worlds) {
            for (Entity entity : world.getEntities()) {
                if (!entity.getType().name().equalsIgnoreCase(reference)) continue;
                if (nearest == null || actor != null && actor.getWorld() == world
                        && entity.getLocation().distanceSquared(actor.getLocation()) < nearest.getLocation().distanceSquared(actor.getLocation())) {
                    nearest = entity;
                }
            }
            if (nearest != null) return nearest;
        }
        server.print("* No entity matches '" + reference + "'");
        return null;
    }

    // ---- joining and leaving ----

    void join(String name, boolean op) {
        if (server.getPlayerExact(name) != null) {
            server.print("* " + name + " is already online");
            return;
        }
        Player player = Entities.newPlayer(server, name, op);
        Entities.PlayerState state = Entities.state(player);
        Entities.Profile profile = server.profiles().get(player.getUniqueId());
        if (profile != null && profile.lastLocation != null && profile.lastLocation.getWorld() != null) {
            state.location = profile.lastLocation.clone();
        }
        state.online = true;
        state.valid = true;
        server.profiles().put(player.getUniqueId(), new Entities.Profile(server, player.getUniqueId(), name));
        server.onlineByName().put(name.toLowerCase(Locale.ROOT), player);
        ((StandInWorld) player.getWorld()).add(player);
        // The join notice is printed before PlayerJoinEvent and never read from it, so a listener
        // that changes the join message has no effect here; the real server broadcasts the event's
        // join message after the event has run.
        server.print(name + " joined the game");
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    void quit(Player player) {
        Entities.PlayerState state = Entities.state(player);
        closeView(player, true);
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        // The leave notice is fixed text and ignores the quit message set on PlayerQuitEvent,
        // whereas the real server broadcasts whatever message the event ends up with.
        server.print(player.getName() + " left the game");
        Entities.Profile profile = new Entities.Profile(server, player.getUniqueId(), player.getName());
        profile.lastLocation = player.getLocation();
        server.profiles().put(player.getUniqueId(), profile);
        state.remove();
        state.online = false;
        server.onlineByName().remove(player.getName().toLowerCase(Locale.ROOT));
    }

    // ---- chat ----

    /**
     * A chat line typed by the player: AsyncChatEvent on a chat thread while the main thread keeps
     * answering callSyncMethod calls, then the line is broadcast unless cancelled.
     */
    void say(Player player, String text) {
        if (text.startsWith("/")) {
            player(player, text);
            return;
        }
        Future<?> chat = chatThreads.submit(() -> fireChat(player, text, true));
        while (!chat.isDone()) {
            server.getScheduler().runSyncCalls();
            try {
                chat.get(1, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ignored) {
                // Keep serving the main thread.
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException exception) {
                server.getLogger().log(Level.SEVERE, "Chat of " + player.getName() + " failed", exception.getCause());
            }
        }
    }

    // Player.chat(text) from plugin code: synchronous on the main thread, asynchronous elsewhere.
    void chat(Player player, String text) {
        if (text.startsWith("/")) {
            player(player, text);
        } else {
            fireChat(player, text, !server.isPrimaryThread());
        }
    }

    private void fireChat(Player player, String text, boolean async) {
        Component message = Component.text(text);
        Set<Audience> viewers = new LinkedHashSet<>(server.getOnlinePlayers());
        AsyncChatEvent event = new AsyncChatEvent(async, player, viewers, message, message,
                SignedMessage.system(text, message));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // The line is built from event.message() alone. The event's renderer, which Paper uses to
        // format the line for each viewer, is never called, so a plugin that only sets a renderer
        // changes nothing here.
        String line = "<" + player.getName() + "> " + Entities.plain(event.message());
        server.print(line);
        for (Audience viewer : event.viewers()) {
            if (viewer instanceof Player to) server.printTo(to.getName(), line);
        }
    }

    // ---- moving ----

    /**
     * Teleports a player with PlayerTeleportEvent (and PlayerChangedWorldEvent when the world
     * changes); false when cancelled.
     */
    boolean teleport(Player player, Location to, String cause) {
        Location from = player.getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(player, from, to.clone(),
                PlayerTeleportEvent.TeleportCause.valueOf(cause));
        if (!call(event)) return false;
        Entities.state(player).moveTo(event.getTo());
        if (from.getWorld() != player.getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(player, from.getWorld()));
        }
        return true;
    }

    // Turns the player's eyes towards the middle of the entity.
    private void look(Player player, Entity target) {
        Location eye = player.getEyeLocation();
        var box = target.getBoundingBox();
        double dx = (box.getMinX() + box.getMaxX()) / 2 - eye.getX();
        double dy = (box.getMinY() + box.getMaxY()) / 2 - eye.getY();
        double dz = (box.getMinZ() + box.getMaxZ()) / 2 - eye.getZ();
        Location turned = player.getLocation();
        turned.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        turned.setPitch((float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz))));
        Entities.state(player).location = turned;
    }

    // ---- fighting and interacting ----

    private void punch(Player player, String[] words) {
        ItemStack hand = player.getInventory().getItem(EquipmentSlot.HAND);
        ItemStack item = hand == null || hand.getType().isAir() ? null : hand;
        if (words.length >= 4) {
            // The face is always UP, whatever the player's position or view, whereas the real
            // server reports the face the player actually clicked.
            call(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, item, playerBlock(player, words), BlockFace.UP,
                    EquipmentSlot.HAND));
        } else {
            // Starts out with the block use denied (there is no block), so it is not "cancelled" here.
            server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, item, null, null, EquipmentSlot.HAND));
        }
    }

    /**
     * Vanilla's /damage: EntityDamageEvent with the cause (EntityDamageByEntityEvent when an
     * attacker is named: a mob's hit, an arrow...), then the damage is taken; at 0 health the
     * entity dies.
     */
    private void damage(Entity target, double amount, EntityDamageEvent.DamageCause cause, Entity attacker) {
        if (!(target instanceof LivingEntity living) || target.isDead()) {
            server.print("* " + target.getName() + " cannot be hurt");
            return;
        }
        // The amount is cut to the entity's current health before the event is built, so listeners
        // see at most the health that remains. Vanilla passes the full damage, so a hit of 20 on a
        // mob at 4 health is reported there as 20 but here as 4.
        amount = Math.min(amount, living.getHealth());
        EntityDamageEvent event = attacker == null ? new EntityDamageEvent(target, cause, amount)
                : new EntityDamageByEntityEvent(attacker, target, cause, amount);
        if (call(event)) takeDamage(target, event, attacker instanceof Player player ? player : null);
    }

    /**
     * A player's attack: EntityDamageByEntityEvent, then the damage is taken; at 0 health the
     * entity dies with the player as killer. Invulnerable entities take no hit and fire nothing.
     */
    private void attack(Player player, Entity target, double damage) {
        if (!(target instanceof LivingEntity living) || target.isDead()) {
            server.print("* " + target.getName() + " cannot be hurt");
            return;
        }
        Entities.EntityState state = Entities.state(target);
        if (state.flag("Invulnerable", false) && !(target instanceof Player)) {
            server.print("* " + target.getName() + " is invulnerable");
            return;
        }
        // As in damage, the hit is capped at the remaining health before the event, unlike the
        // real server. A kill's Double.MAX_VALUE therefore reaches listeners as exactly the
        // target's current health.
        double amount = Math.min(damage, living.getHealth());
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, target,
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        if (!call(event)) return;
        wear(player);
        state.killer = player;
        takeDamage(target, event, player);
    }

    // The damage of an event that went through is taken; at 0 health the entity dies, with the
    // player as killer when one is named.
    private void takeDamage(Entity target, EntityDamageEvent event, Player by) {
        Entities.EntityState state = Entities.state(target);
        // Health drops by getDamage(), the raw amount, not by getFinalDamage(). The real server
        // first applies armour, resistance and absorption, so damage here is never reduced by
        // them.
        state.health = Math.max(0, state.health - event.getDamage());
        if (state.health <= 0) {
            if (state.die(by)) server.print("* " + target.getName() + " " + Entities.shortId(target) + " died");
        } else {
            server.print("* " + target.getName() + " health " + Math.round(state.health * 10) / 10.0 + "/" + state.maxHealth());
        }
    }

    private void breakBlock(Player player, String[] words) {
        Block block = playerBlock(player, words);
        Material type = block.getType();
        if (type.isAir()) {
            server.print("* There is no block at " + block.getX() + " " + block.getY() + " " + block.getZ());
            return;
        }
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        if (!call(event)) return;
        wear(player);
        block.setType(Material.AIR, true);
        // The drop is one item of the broken block's own material, with no tool check. Vanilla
        // uses the block's loot table, so stone broken by hand gives nothing there and cobblestone
        // with a pickaxe, while here it gives stone either way.
        if (event.isDropItems() && type.isItem()) {
            Entities.dropItem((StandInWorld) block.getWorld(), block.getLocation().add(0.5, 0.5, 0.5), new ItemStack(type));
        }
        server.print("* " + player.getName() + " broke " + type + " at " + block.getX() + " " + block.getY() + " " + block.getZ());
    }

    // Using the item in the main hand (a block broken, a hit landed) wears it by one point when it
    // takes damage and is not unbreakable.
    private static void wear(Player player) {
        ItemStack hand = player.getInventory().getItem(EquipmentSlot.HAND);
        if (hand.getType().getMaxDurability() == 0 || !(hand.getItemMeta() instanceof Damageable meta)
                || meta.isUnbreakable()) return;
        // Every use wears exactly one point. In vanilla a tool used to hit, or a sword used to
        // break a block, loses two, and the Unbreaking enchantment can skip the wear; this stub
        // ignores both.
        meta.setDamage(meta.getDamage() + 1);
        hand.setItemMeta(meta);
    }

    // ---- inventories and items ----

    private void click(Player player, int rawSlot, boolean right) {
        Entities.PlayerState state = Entities.state(player);
        InventoryView view = state.view;
        if (view == null) {
            server.print("* " + player.getName() + " has no inventory open");
            return;
        }
        Inventory clicked = view.getInventory(rawSlot);
        if (clicked == null) {
            server.print("* Slot " + rawSlot + " is outside the open inventory");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, right ? ClickType.RIGHT : ClickType.LEFT);
        if (!call(event) || state.view != view || clicked != view.getTopInventory()) return;
        // A left or right click moves the whole stack straight into the player's inventory, much
        // like a shift-click. In the real game a left click puts the stack on the cursor and a
        // right click takes half, and here clicks in the lower inventory move nothing.
        ItemStack item = clicked.getItem(rawSlot);
        if (item == null || item.getType().isAir()) return;
        clicked.setItem(rawSlot, null);
        Map<Integer, ItemStack> left = player.getInventory().addItem(item);
        if (!left.isEmpty()) clicked.setItem(rawSlot, left.get(0));
        server.print("* " + player.getName() + " took " + Entities.describe(item));
    }

    // Closes the open view; with the event (and a notice to the player) unless only replacing it.
    void closeView(Player player, boolean notify) {
        Entities.PlayerState state = Entities.state(player);
        InventoryView view = state.view;
        if (view == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (state.view == view) state.view = null;
        if (notify) state.send("[inventory closed]");
    }

    // The player picks up an item entity (one lying in the world, or made at the player's feet).
    private void pickup(Player player, Item item) {
        // The remaining count is always 0, even when the stack will not fit. In Bukkit it gives
        // how many items would stay on the ground after the pickup.
        if (!call(new EntityPickupItemEvent(player, item, 0))) return;
        HashMap<Integer, ItemStack> left = player.getInventory().addItem(item.getItemStack());
        if (left.isEmpty()) {
            item.remove();
            server.print("* " + player.getName() + " picked up " + Entities.describe(item.getItemStack()));
        } else {
            Entities.state(item).item = left.get(0);
            server.print("* Inventory of " + player.getName() + " is full");
        }
    }

    private void drop(Player player, int slot) {
        Inventory inventory = player.getInventory();
        ItemStack stack = inventory.getItem(slot);
        if (stack == null || stack.getType().isAir()) {
            server.print("* Slot " + slot + " of " + player.getName() + " is empty");
            return;
        }
        inventory.setItem(slot, null);
        Item item = Entities.dropItem((StandInWorld) player.getWorld(), player.getEyeLocation(), stack);
        if (!call(new PlayerDropItemEvent(player, item))) {
            item.remove();
            inventory.setItem(slot, item.getItemStack());
            return;
        }
        server.print("* " + player.getName() + " dropped " + Entities.describe(stack) + " as item " + Entities.shortId(item));
    }

    // ---- looking at the world ----

    private void listEntities(String worldName) {
        for (StandInWorld world : server.standInWorlds()) {
            if (worldName != null && !world.getName().equals(worldName)) continue;
            for (Entity entity : world.getEntities()) {
                Location at = entity.getLocation();
                StringBuilder line = new StringBuilder(Entities.shortId(entity))
                        .append(' ').append(entity.getType());
                if (entity instanceof Player player) line.append(" '").append(player.getName()).append("'");
                else if (entity.getCustomName() != null) line.append(" '").append(entity.getCustomName()).append("'");
                if (entity instanceof Item item) line.append(" ").append(Entities.describe(item.getItemStack()));
                if (Entities.state(entity).property("text") instanceof Component text) {
                    line.append(" text '").append(Entities.plain(text)).append("'");
                }
                line.append(String.format(Locale.ROOT, " %s %.1f %.1f %.1f", world.getName(), at.getX(), at.getY(), at.getZ()));
                if (entity instanceof LivingEntity living) {
                    line.append(String.format(Locale.ROOT, " hp %.1f/%.1f", living.getHealth(), Entities.state(entity).maxHealth()));
                }
                server.print(line.toString());
            }
        }
    }

    private void countBlocks(String[] words) {
        int[] a = {Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])};
        int[] b = {Integer.parseInt(words[4]), Integer.parseInt(words[5]), Integer.parseInt(words[6])};
        World world = words.length > 7 ? world(words[7]) : server.getWorld("world");
        Map<Material, Integer> counts = new TreeMap<>();
        int total = 0;
        for (int x = Math.min(a[0], b[0]); x <= Math.max(a[0], b[0]); x++) {
            for (int y = Math.min(a[1], b[1]); y <= Math.max(a[1], b[1]); y++) {
                for (int z = Math.min(a[2], b[2]); z <= Math.max(a[2], b[2]); z++) {
                    Material type = world.getType(x, y, z);
                    if (type.isAir()) continue;
                    counts.merge(type, 1, Integer::sum);
                    total++;
                }
            }
        }
        counts.forEach((type, count) -> server.print(type + " " + count));
        server.print("total " + total);
    }

    void shutdown() {
        chatThreads.shutdownNow();
    }
}
