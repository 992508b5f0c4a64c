/*
 * Entities of the stand-in server. Every entity is a java.lang.reflect.Proxy implementing the
 * interface of its EntityType, backed by an EntityState with real state: identity, location and
 * world, life, health and attributes, custom name, persistent data, metadata, scoreboard tags,
 * AI/awareness and other flags, equipment, target (hostile mobs pick the nearest player, zombies
 * also villagers), a straight-line pathfinder that walks over the
 * ground each tick, and death with its EntityDeathEvent and drops. PlayerState adds the player:
 * name, op and permissions, inventory and open view, game mode, messages (printed as
 * "[to Name] ..."), titles, action bars, experience and compass target. Also here: the console
 * sender and the offline player profiles.
 */
package standin.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.title.Title;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.standin.SimpleEntityEquipment;
import org.bukkit.standin.SimpleInventory;
import org.bukkit.standin.SimplePersistentDataContainer;
import org.bukkit.standin.SimplePlayerInventory;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

final class Entities {

    // Width and height of the entity types whose box is not 0.6 x 1.8.
    private static final Map<String, double[]> SIZES = new LinkedHashMap<>();
    // Health of the types that do not have 20.
    private static final Map<String, Double> HEALTH = Map.ofEntries(Map.entry("SPIDER", 16.0),
            Map.entry("CAVE_SPIDER", 12.0), Map.entry("WITCH", 26.0), Map.entry("ENDERMAN", 40.0),
            Map.entry("HOGLIN", 40.0), Map.entry("PIGLIN", 16.0), Map.entry("PIGLIN_BRUTE", 50.0),
            Map.entry("PILLAGER", 24.0), Map.entry("SILVERFISH", 8.0), Map.entry("GHAST", 10.0),
            Map.entry("CHICKEN", 4.0), Map.entry("COW", 10.0), Map.entry("PIG", 10.0), Map.entry("SHEEP", 8.0),
            Map.entry("RABBIT", 3.0), Map.entry("FOX", 10.0), Map.entry("WOLF", 8.0), Map.entry("BLAZE", 20.0),
            Map.entry("SLIME", 4.0), Map.entry("MAGMA_CUBE", 4.0), Map.entry("PHANTOM", 20.0),
            Map.entry("HORSE", 22.0), Map.entry("ALLAY", 20.0), Map.entry("ARMOR_STAND", 20.0));
    // What a mob of the type drops when killed, before plugins change the list.
    private static final Map<String, String> DROPS = Map.ofEntries(Map.entry("ZOMBIE", "ROTTEN_FLESH"),
            Map.entry("HUSK", "ROTTEN_FLESH"), Map.entry("DROWNED", "ROTTEN_FLESH"),
            Map.entry("ZOMBIE_VILLAGER", "ROTTEN_FLESH"), Map.entry("SKELETON", "BONE ARROW"),
            Map.entry("STRAY", "BONE ARROW"), Map.entry("WITHER_SKELETON", "BONE COAL"),
            Map.entry("SPIDER", "STRING"), Map.entry("CAVE_SPIDER", "STRING"), Map.entry("CREEPER", "GUNPOWDER"),
            Map.entry("BLAZE", "BLAZE_ROD"), Map.entry("SLIME", "SLIME_BALL"), Map.entry("MAGMA_CUBE", "MAGMA_CREAM"),
            Map.entry("GHAST", "GHAST_TEAR"), Map.entry("ENDERMAN", "ENDER_PEARL"), Map.entry("PHANTOM", "PHANTOM_MEMBRANE"),
            Map.entry("COW", "BEEF LEATHER"), Map.entry("PIG", "PORKCHOP"), Map.entry("SHEEP", "MUTTON WHITE_WOOL"),
            Map.entry("CHICKEN", "CHICKEN FEATHER"), Map.entry("RABBIT", "RABBIT"), Map.entry("HOGLIN", "PORKCHOP LEATHER"),
            Map.entry("WITCH", "GLASS_BOTTLE REDSTONE"), Map.entry("PILLAGER", "ARROW"));

    static {
        String table = "PLAYER 0.6 1.8, VILLAGER 0.6 1.95, ZOMBIE 0.6 1.95, HUSK 0.6 1.95, DROWNED 0.6 1.95,"
                + " ZOMBIE_VILLAGER 0.6 1.95, WITCH 0.6 1.95, PILLAGER 0.6 1.95, PIGLIN 0.6 1.95,"
                + " PIGLIN_BRUTE 0.6 1.95, SKELETON 0.6 1.99, STRAY 0.6 1.99, WITHER_SKELETON 0.7 2.4,"
                + " CREEPER 0.6 1.7, SPIDER 1.4 0.9, CAVE_SPIDER 0.7 0.5, ENDERMAN 0.6 2.9, GHAST 4 4,"
                + " SLIME 1.04 1.04, MAGMA_CUBE 1.04 1.04, PHANTOM 0.9 0.5, HOGLIN 1.4 1.4, SILVERFISH 0.4 0.3,"
                + " PIG 0.9 0.9, COW 0.9 1.4, SHEEP 0.9 1.3, CHICKEN 0.4 0.7, WOLF 0.6 0.85, FOX 0.6 0.7,"
                + " RABBIT 0.4 0.5, HORSE 1.4 1.6, ALLAY 0.35 0.6, ARMOR_STAND 0.5 1.975, ITEM 0.25 0.25,"
                + " TEXT_DISPLAY 0 0, ARROW 0.5 0.5, OAK_BOAT 1.375 0.5625, ITEM_FRAME 0.75 0.75";
        for (String entry : table.split(",\\s*")) {
            String[] parts = entry.split(" ");
            SIZES.put(parts[0], new double[] {Double.parseDouble(parts[1]), Double.parseDouble(parts[2])});
        }
    }

    private Entities() {
    }

    // ---- creation and lookup ----

    static Entity spawn(StandInWorld world, EntityType type, Location location, Consumer<Entity> beforeAdding) {
        Entity entity = unspawned(world, type, location);
        if (beforeAdding != null) beforeAdding.accept(entity);
        place(world, entity);
        return entity;
    }

    // A new entity not yet in its world, for events that announce it before it appears; place()
    // puts it there, as it does with a chunk's kept entities when the chunk loads again.
    static Entity unspawned(StandInWorld world, EntityType type, Location location) {
        return new EntityState(world.server(), type, UUID.randomUUID(), location(world, location)).bind(type.getEntityClass());
    }

    static void place(StandInWorld world, Entity entity) {
        state(entity).valid = true;
        world.add(entity);
    }

    static String shortId(Entity entity) {
        return entity.getUniqueId().toString().substring(0, 8);
    }

    static Item dropItem(StandInWorld world, Location location, ItemStack item) {
        return (Item) spawn(world, EntityType.ITEM, location, entity -> state(entity).item = item.clone());
    }

    static Player newPlayer(StandInServer server, String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInWorld world = server.getWorld("world");
        PlayerState state = new PlayerState(server, name, id, world.spawnLocation(), op);
        Player player = state.bind(Player.class);
        state.inventory = new SimplePlayerInventory(player);
        return player;
    }

    private static Location location(StandInWorld world, Location location) {
        Location copy = location.clone();
        copy.setWorld(world);
        return copy;
    }

    // The entity type whose entities implement the class, preferring the type named after it.
    static EntityType typeOf(Class<?> clazz) {
        String wanted = clazz.getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
        EntityType found = null;
        for (EntityType type : EntityType.values()) {
            if (!clazz.isAssignableFrom(type.getEntityClass())) continue;
            if (type.name().equals(wanted)) return type;
            if (found == null || type.getEntityClass() == clazz && found.getEntityClass() != clazz) found = type;
        }
        return found;
    }

    static EntityState state(Entity entity) {
        InvocationHandler handler = Proxy.isProxyClass(entity.getClass()) ? Proxy.getInvocationHandler(entity) : null;
        return handler instanceof EntityState state ? state : null;
    }

    static PlayerState state(Player player) {
        return (PlayerState) state((Entity) player);
    }

    static void tickMovement(Entity entity) {
        EntityState state = state(entity);
        if (state != null) {
            state.seekTarget();
            state.fight();
            state.walk();
        }
    }

    // "Wither Skeleton" for WITHER_SKELETON.
    static String typeName(EntityType type) {
        StringBuilder name = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    // ---- text ----

    // Plain text of a component; run/suggest-command clicks follow their text as {/command}.
    static String plain(Component component) {
        StringBuilder text = new StringBuilder();
        appendPlain(component, text);
        return text.toString();
    }

    private static void appendPlain(Component component, StringBuilder text) {
        if (component instanceof TextComponent textComponent) text.append(textComponent.content());
        else if (component instanceof TranslatableComponent translatable) text.append(translatable.key());
        for (Component child : component.children()) appendPlain(child, text);
        ClickEvent click = component.clickEvent();
        if (click != null && (click.action() == ClickEvent.Action.RUN_COMMAND || click.action() == ClickEvent.Action.SUGGEST_COMMAND)) {
            text.append('{').append(click.value()).append('}');
        }
    }

    // The texts a sendMessage call carries (strings, string arrays, components).
    static List<String> messageTexts(Object[] args) {
        List<String> texts = new ArrayList<>();
        for (Object arg : args) {
            if (arg instanceof String text) texts.add(text);
            else if (arg instanceof String[] lines) texts.addAll(Arrays.asList(lines));
            else if (arg instanceof ComponentLike component) texts.add(plain(component.asComponent()));
        }
        return texts;
    }

    // One line describing an item: "DIAMOND x2 'Name' | lore 1 | lore 2".
    static String describe(ItemStack item) {
        if (item == null || item.getType().isAir()) return "empty";
        StringBuilder text = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) text.append(" '").append(meta.getDisplayName()).append("'");
            if (meta.hasLore()) {
                for (String line : meta.getLore()) text.append(" | ").append(line);
            }
            if (meta instanceof Damageable damageable && damageable.hasDamage()) {
                text.append(" damage ").append(damageable.getDamage()).append('/').append(item.getType().getMaxDurability());
            }
        }
        return StandInServer.strip(text.toString());
    }

    // ---- entity state ----

    static class EntityState extends ProxyState {
        private static int nextId = 1;

        final StandInServer server;
        final EntityType type;
        final UUID uuid;
        final int entityId;
        Location location;
        volatile boolean valid;
        boolean dead;
        double health;
        final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
        final SimplePersistentDataContainer data = new SimplePersistentDataContainer();
        final Map<String, List<Object>> metadata = new ConcurrentHashMap<>();
        final Set<String> tags = new LinkedHashSet<>();
        final SimpleEntityEquipment equipment = new SimpleEntityEquipment();
        String customName;
        Player killer;
        LivingEntity target;
        Location pathTarget;
        int nextAttackTick;
        ItemStack item;

        EntityState(StandInServer server, EntityType type, UUID uuid, Location location) {
            this.server = server;
            this.type = type;
            this.uuid = uuid;
            this.location = location;
            synchronized (EntityState.class) {
                this.entityId = nextId++;
            }
            if (type.isAlive()) {
                attribute(Attribute.GENERIC_MAX_HEALTH, HEALTH.getOrDefault(type.name(), 20.0));
                attribute(Attribute.GENERIC_ATTACK_DAMAGE, type == EntityType.PLAYER ? 1.0 : 2.0);
                attribute(Attribute.GENERIC_MOVEMENT_SPEED, type == EntityType.VILLAGER ? 0.5 : 0.25);
                attribute(Attribute.GENERIC_SCALE, 1.0);
                health = maxHealth();
            }
            if (type == EntityType.VILLAGER) {
                property("Profession", Villager.Profession.NONE);
                property("VillagerType", Villager.Type.PLAINS);
                property("VillagerExperience", 0);
                property("VillagerLevel", 1);
            }
        }

        private void attribute(Attribute attribute, double base) {
            double[] value = {base};
            attributes.put(attribute, new AttributeInstance() {
                @Override
                public Attribute getAttribute() {
                    return attribute;
                }

                @Override
                public double getBaseValue() {
                    return value[0];
                }

                @Override
                public void setBaseValue(double newValue) {
                    value[0] = newValue;
                    if (attribute == Attribute.GENERIC_MAX_HEALTH && health > newValue) health = newValue;
                }

                @Override
                public double getValue() {
                    return value[0];
                }
            });
        }

        double maxHealth() {
            AttributeInstance max = attributes.get(Attribute.GENERIC_MAX_HEALTH);
            return max == null ? 0 : max.getValue();
        }

        StandInWorld world() {
            return (StandInWorld) location.getWorld();
        }

        Entity entity() {
            return (Entity) proxy;
        }

        String name() {
            return customName != null ? customName : typeName(type);
        }

        double[] size() {
            return SIZES.getOrDefault(type.name(), new double[] {0.6, 1.8});
        }

        BoundingBox box() {
            double[] size = size();
            double half = size[0] / 2;
            return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                    location.getX() + half, location.getY() + size[1], location.getZ() + half);
        }

        Location eyeLocation() {
            double eye = type == EntityType.PLAYER ? 1.62 : size()[1] * 0.85;
            return location.clone().add(0, eye, 0);
        }

        // Moves within the world or into another world.
        void moveTo(Location to) {
            StandInWorld from = world();
            StandInWorld into = to.getWorld() instanceof StandInWorld target ? target : from;
            location = location(into, to);
            if (into != from && valid) {
                from.removeEntity(entity());
                into.add(entity());
            }
        }

        void remove() {
            valid = false;
            pathTarget = null;
            world().removeEntity(entity());
        }

        void setHealth(double value) {
            if (value < 0 || value > maxHealth()) {
                throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + maxHealth());
            }
            health = value;
            if (value <= 0 && !dead) die(null);
        }

        /**
         * Kills the entity: fires the death event with the default drops (and equipment that
         * always drops); unless cancelled, what is left in the list drops as items and the entity
         * leaves the world.
         */
        boolean die(Player by) {
            if (dead || !valid) return false;
            health = 0;
            dead = true;
            if (by != null) killer = by;
            List<ItemStack> drops = new ArrayList<>();
            // Each listed item drops exactly once with amount 1, whatever looting or chance would
            // give, unlike vanilla loot tables with their random amounts.
            for (String name : DROPS.getOrDefault(type.name(), "").split(" ")) {
                Material material = name.isEmpty() ? null : Material.matchMaterial(name);
                if (material != null) drops.add(new ItemStack(material));
            }
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack worn = equipment.getItem(slot);
                // Worn items whose drop chance is under 1 never drop here, whereas vanilla rolls
                // them against their chance.
                if (!worn.getType().isAir() && equipment.getDropChance(slot) >= 1.0f) drops.add(worn.clone());
            }
            // The dropped experience is a fixed 5 for every type, unlike vanilla, where it depends
            // on the mob.
            EntityDeathEvent event = new EntityDeathEvent((LivingEntity) proxy, drops, 5);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                dead = false;
                health = Math.min(1, maxHealth());
                return false;
            }
            dropAll(event.getDrops());
            remove();
            return true;
        }

        void dropAll(List<ItemStack> drops) {
            for (ItemStack drop : drops) {
                if (drop != null && !drop.getType().isAir() && drop.getAmount() > 0) dropItem(world(), location, drop);
            }
        }

        // Once a second a hostile mob without a live target in its world picks the nearest player
        // in survival or adventure within 16 blocks (a zombie also villagers), as vanilla's
        // nearest-target goal does: EntityTargetLivingEntityEvent, and the target is kept only when
        // no plugin cancelled it; fight() then goes after it.
        void seekTarget() {
            if (!(proxy instanceof Monster) || !valid || dead || !flag("AI", true) || server.getCurrentTick() % 20 != 0) return;
            if (target != null && target.isValid() && target.getWorld() == location.getWorld()) return;
            target = null;
            LivingEntity nearest = null;
            double best = 16 * 16;
            for (Entity other : world().getEntities()) {
                boolean prey = other instanceof Player player
                        ? player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE
                        : proxy instanceof Zombie && other instanceof Villager;
                if (!prey || other == proxy || !other.isValid()) continue;
                double distance = other.getLocation().distanceSquared(location);
                if (distance <= best) {
                    best = distance;
                    nearest = (LivingEntity) other;
                }
            }
            if (nearest == null) return;
            EntityTargetLivingEntityEvent event = new EntityTargetLivingEntityEvent(entity(), nearest);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) target = nearest;
        }

        // One tick of walking towards the path target, over the ground.
        void walk() {
            if (pathTarget == null || !valid || dead) return;
            if (!flag("AI", true) || !flag("Aware", true)) return;
            if (pathTarget.getWorld() != location.getWorld()) {
                pathTarget = null;
                return;
            }
            double dx = pathTarget.getX() - location.getX();
            double dz = pathTarget.getZ() - location.getZ();
            double distance = Math.hypot(dx, dz);
            double step = 0.2 * (property("PathSpeed") instanceof Double speed ? speed : 1.0);
            Location next = location.clone();
            if (distance <= step) {
                next.setX(pathTarget.getX());
                next.setZ(pathTarget.getZ());
                pathTarget = null;
            } else {
                next.setX(location.getX() + dx / distance * step);
                next.setZ(location.getZ() + dz / distance * step);
            }
            if (distance > 0.001) next.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
            StandInWorld world = world();
            int x = next.getBlockX();
            int z = next.getBlockZ();
            int y = next.getBlockY();
            if (world.getType(x, y, z).isSolid()) {
                if (world.getType(x, y + 1, z).isSolid()) {
                    pathTarget = null;
                    return;
                }
                next.setY(y + 1);
            } else {
                int fall = 0;
                while (fall < 4 && y > world.getMinHeight() && !world.getType(x, y - 1, z).isSolid()) {
                    y--;
                    fall++;
                }
                if (fall > 0) next.setY(y);
            }
            location = next;
        }

        /**
         * One tick of a mob's fight with the target it was given: it walks up to the target and,
         * within two blocks, hits it once a second with its attack damage
         * (EntityDamageByEntityEvent first; a cancelled hit does nothing).
         */
        void fight() {
            if (!(proxy instanceof Mob) || target == null || !valid || dead) return;
            if (!flag("AI", true) || !flag("Aware", true)) return;
            if (target.isDead() || target.getWorld() != location.getWorld()) return;
            Location at = target.getLocation();
            if (Math.hypot(at.getX() - location.getX(), at.getZ() - location.getZ()) > 2.0
                    || Math.abs(at.getY() - location.getY()) > 2.0) {
                pathTarget = at;
                return;
            }
            pathTarget = null;
            if (server.getCurrentTick() < nextAttackTick) return;
            nextAttackTick = server.getCurrentTick() + 20;
            EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(entity(), target,
                    EntityDamageEvent.DamageCause.ENTITY_ATTACK, attributes.get(Attribute.GENERIC_ATTACK_DAMAGE).getValue());
            if (!server.actions().call(event)) return;
            EntityState victim = state(target);
            // The hit lowers health by the event's damage directly. Armor, invulnerability ticks
            // and knockback play no part here, unlike vanilla combat.
            victim.health = Math.max(0, victim.health - event.getDamage());
            server.print("* " + name() + " hits " + target.getName() + ", health " + Math.round(victim.health * 10) / 10.0
                    + "/" + victim.maxHealth());
            if (victim.health <= 0 && victim.die(null)) server.print("* " + target.getName() + " died");
        }

        private Object pathfinder() {
            ProxyState pathfinder = new ProxyState() {
                @Override
                Object answer(String name, Object[] args, Method method) {
                    return switch (name) {
                        case "moveTo" -> {
                            // Any location in the same world is accepted and later walked in a
                            // straight line by walk(), so this never routes round obstacles.
                            // Paper's pathfinder returns false when it finds no path.
                            if (!(args[0] instanceof Location to) || to.getWorld() != location.getWorld()) yield false;
                            pathTarget = to.clone();
                            property("PathSpeed", args.length > 1 && args[1] instanceof Double speed ? speed : 1.0);
                            yield true;
                        }
                        case "stopPathfinding" -> {
                            pathTarget = null;
                            yield null;
                        }
                        case "hasPath" -> pathTarget != null;
                        default -> UNHANDLED;
                    };
                }

                @Override
                String describe() {
                    return "StandInPathfinder{" + uuid + "}";
                }
            };
            return pathfinder.bind(method("getPathfinder").getReturnType());
        }

        // The inventory of an entity that carries items (horses, allays...): a SimpleInventory, seen
        // through a proxy when the entity's inventory type has more members (slot 0 is the saddle).
        private Object inventory(Class<?> type) {
            if (property("Inventory") == null) {
                SimpleInventory items = new SimpleInventory(null, type.getSimpleName().contains("Horse") ? 2 : 1, typeName(this.type));
                if (type.isInstance(items)) {
                    property("Inventory", items);
                } else {
                    ProxyState view = new ProxyState() {
                        @Override
                        Object answer(String name, Object[] args, Method method) throws Throwable {
                            if (name.equals("getSaddle")) return items.getItem(0);
                            if (method.getDeclaringClass().isInstance(items)) {
                                try {
                                    return method.invoke(items, args);
                                } catch (java.lang.reflect.InvocationTargetException exception) {
                                    throw exception.getCause();
                                }
                            }
                            return UNHANDLED;
                        }

                        @Override
                        String describe() {
                            return "StandInInventory{" + uuid + "}";
                        }
                    };
                    property("Inventory", view.bind(type));
                }
            }
            return property("Inventory");
        }

        private Method method(String name) {
            for (Method method : proxy.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) return method;
            }
            throw new IllegalStateException(name);
        }

        @Override
        Object answer(String name, Object[] args, Method method) throws Throwable {
            return switch (name) {
                case "getUniqueId" -> uuid;
                case "getEntityId" -> entityId;
                case "getType" -> type;
                case "getWorld" -> location.getWorld();
                case "getServer" -> server;
                case "getLocation" -> {
                    if (args.length == 1 && args[0] instanceof Location into) {
                        into.setWorld(location.getWorld());
                        into.setX(location.getX());
                        into.setY(location.getY());
                        into.setZ(location.getZ());
                        into.setYaw(location.getYaw());
                        into.setPitch(location.getPitch());
                        yield into;
                    }
                    yield location.clone();
                }
                case "getEyeLocation" -> eyeLocation();
                case "getBoundingBox" -> box();
                case "getHeight" -> size()[1];
                case "getWidth" -> size()[0];
                // Velocity is always a zero vector and the entity always counts as on the ground,
                // unlike Bukkit, which reports the entity's real motion and footing.
                case "getVelocity" -> new Vector();
                case "isOnGround" -> true;
                case "getNearbyEntities" -> {
                    List<Entity> near = new ArrayList<>(world().getNearbyEntities(
                            box().expand((Double) args[0], (Double) args[1], (Double) args[2])));
                    near.remove(proxy);
                    yield near;
                }
                case "teleport" -> {
                    if (dead || !valid) yield false;
                    moveTo((Location) args[0]);
                    yield true;
                }
                case "remove" -> {
                    remove();
                    yield null;
                }
                case "isDead" -> dead || !valid;
                case "isValid" -> valid && !dead;
                case "getName" -> name();
                case "getCustomName" -> customName;
                case "setCustomName" -> {
                    customName = (String) args[0];
                    yield null;
                }
                case "customName" -> {
                    if (args.length == 0) yield customName == null ? null : Component.text(customName);
                    // A component name is flattened to plain text, so its colours and styles are
                    // lost, unlike Paper, which keeps the component.
                    customName = args[0] == null ? null : plain((Component) args[0]);
                    yield null;
                }
                case "isCustomNameVisible" -> flag("CustomNameVisible", false);
                case "sendMessage", "sendRichMessage", "sendActionBar", "showTitle", "sendTitle" -> null;
                case "hasPermission" -> server.getPluginManager().hasPermission(String.valueOf(args[0]), false, Map.of());
                case "isOp" -> false;
                case "hasMetadata" -> metadata.containsKey((String) args[0]);
                case "getMetadata" -> new ArrayList<>(metadata.getOrDefault((String) args[0], List.of()));
                case "setMetadata" -> {
                    // Each call appends a value and ignores the owning plugin, so repeated calls
                    // pile up values, while Bukkit replaces the value set before by the same
                    // plugin. removeMetadata below likewise drops the values of every plugin for
                    // the key, not only those of the given plugin.
                    metadata.computeIfAbsent((String) args[0], key -> new ArrayList<>()).add(args[1]);
                    yield null;
                }
                case "removeMetadata" -> {
                    metadata.remove((String) args[0]);
                    yield null;
                }
                case "getPersistentDataContainer" -> data;
                case "addScoreboardTag" -> tags.add((String) args[0]);
                case "removeScoreboardTag" -> tags.remove((String) args[0]);
                case "getScoreboardTags" -> tags;
                case "isPersistent" -> flag("Persistent", type != EntityType.PLAYER);
                case "hasAI" -> flag("AI", true);
                case "isAware" -> flag("Aware", true);
                case "getHealth" -> health;
                case "setHealth" -> {
                    setHealth((Double) args[0]);
                    yield null;
                }
                case "getMaxHealth" -> maxHealth();
                case "getAttribute" -> attributes.get((Attribute) args[0]);
                case "getEquipment" -> type.isAlive() ? equipment : null;
                case "getKiller" -> killer;
                case "getTarget" -> target;
                case "setTarget" -> {
                    target = (LivingEntity) args[0];
                    yield null;
                }
                case "getPathfinder" -> pathfinder();
                case "setAdult" -> {
                    property("Adult", true);
                    yield null;
                }
                case "setBaby" -> {
                    property("Adult", false);
                    yield null;
                }
                case "isAdult" -> flag("Adult", true);
                case "getInventory" -> inventory(method.getReturnType());
                case "getItemStack" -> item;
                case "setItemStack" -> {
                    item = ((ItemStack) args[0]).clone();
                    yield null;
                }
                default -> UNHANDLED;
            };
        }

        @Override
        String describe() {
            return "StandIn" + typeName(type).replace(" ", "") + "{" + uuid.toString().substring(0, 8)
                    + (customName != null ? "," + StandInServer.strip(customName) : "") + "}";
        }
    }

    // ---- players ----

    static final class PlayerState extends EntityState {
        final String playerName;
        boolean op;
        final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
        SimplePlayerInventory inventory;
        View view;
        GameMode gameMode = GameMode.SURVIVAL;
        Location compassTarget;
        int experience;
        boolean online;

        PlayerState(StandInServer server, String name, UUID uuid, Location location, boolean op) {
            super(server, EntityType.PLAYER, uuid, location);
            this.playerName = name;
            this.op = op;
        }

        Player player() {
            return (Player) proxy;
        }

        // A player's death: PlayerDeathEvent with the inventory as drops, then a respawn at the
        // overworld spawn with full health and an empty inventory.
        @Override
        boolean die(Player by) {
            if (dead || !online) return false;
            health = 0;
            dead = true;
            if (by != null) killer = by;
            List<ItemStack> drops = new ArrayList<>();
            for (ItemStack item : inventory.getContents()) {
                if (item != null && !item.getType().isAir()) drops.add(item.clone());
            }
            // The event's keep-inventory and keep-level settings are never read: the inventory is
            // cleared and experience reset whatever a plugin set. The player respawns at once with
            // no PlayerRespawnEvent, unlike Bukkit, where respawning comes later from the client.
            PlayerDeathEvent event = new PlayerDeathEvent(player(), drops, Math.min(100, experience));
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                dead = false;
                health = Math.min(1, maxHealth());
                return false;
            }
            inventory.clear();
            dropAll(event.getDrops());
            experience = 0;
            dead = false;
            health = maxHealth();
            moveTo(server.getWorld("world").spawnLocation());
            send("[respawned]");
            return true;
        }

        void send(String text) {
            server.printTo(playerName, text);
        }

        private static String blockText(Location location) {
            return location.getWorld().getName() + " " + location.getBlockX() + " " + location.getBlockY()
                    + " " + location.getBlockZ();
        }

        // Opens the inventory as the top of a new view, closing the view open before.
        InventoryView open(Inventory top) {
            if (view != null) server.actions().closeView(player(), false);
            String title = top instanceof SimpleInventory simple && simple.getTitle() != null ? simple.getTitle() : "Inventory";
            view = new View(top, inventory, player(), title);
            show();
            return view;
        }

        // Prints the open inventory: its title, then each filled slot.
        void show() {
            Inventory top = view.getTopInventory();
            send("[inventory open] " + view.getTitle() + " (" + top.getSize() + " slots)");
            for (int slot = 0; slot < top.getSize(); slot++) {
                ItemStack item = top.getItem(slot);
                if (item != null && !item.getType().isAir()) send("  slot " + slot + ": " + Entities.describe(item));
            }
        }

        @Override
        Object answer(String name, Object[] args, Method method) throws Throwable {
            return switch (name) {
                case "getName", "getDisplayName", "getPlayerListName" -> playerName;
                case "isOnline" -> online;
                case "getPlayer" -> online ? proxy : null;
                case "hasPlayedBefore" -> true;
                case "sendMessage" -> {
                    for (String text : messageTexts(args)) send(text);
                    yield null;
                }
                case "sendRichMessage", "sendPlainMessage" -> {
                    send(String.valueOf(args[0]));
                    yield null;
                }
                case "sendActionBar" -> {
                    for (String text : messageTexts(args)) send("[action bar] " + text);
                    yield null;
                }
                case "sendTitle" -> {
                    send("[title] " + (args[0] == null ? "" : args[0]) + (args[1] == null ? "" : " / " + args[1]));
                    yield null;
                }
                case "showTitle" -> {
                    Title title = (Title) args[0];
                    send("[title] " + plain(title.title()) + " / " + plain(title.subtitle()));
                    yield null;
                }
                case "spigot" -> new Player.Spigot() {
                    @Override
                    public void sendMessage(ChatMessageType position, BaseComponent... components) {
                        String text = BaseComponent.toLegacyText(components);
                        send(position == ChatMessageType.ACTION_BAR ? "[action bar] " + text : text);
                    }
                };
                case "chat" -> {
                    server.actions().chat(player(), (String) args[0]);
                    yield null;
                }
                case "playSound", "playEffect", "spawnParticle", "updateInventory" -> null;
                case "giveExp" -> {
                    // Only the total grows here; the level and the progress towards the next level
                    // are not tracked, unlike Bukkit, where giveExp raises them too.
                    experience += (Integer) args[0];
                    yield null;
                }
                case "getTotalExperience" -> experience;
                case "setCompassTarget" -> {
                    String before = compassTarget == null ? null : blockText(compassTarget);
                    compassTarget = args[0] == null ? null : ((Location) args[0]).clone();
                    // Shown like an action bar, each time the compass turns to another block.
                    String after = compassTarget == null ? null : blockText(compassTarget);
                    if (after != null && !after.equals(before)) send("[compass] " + after);
                    yield null;
                }
                case "getCompassTarget" -> compassTarget != null ? compassTarget.clone() : world().spawnLocation();
                // Every player sees every entity and hide or show calls are ignored, unlike
                // Bukkit, where hideEntity hides the entity from this player.
                case "canSee" -> true;
                case "showEntity", "hideEntity" -> null;
                case "getInventory" -> inventory;
                case "openInventory" -> open((Inventory) args[0]);
                case "getOpenInventory" -> view != null ? view
                        : new View(new SimpleInventory(player(), 5, "Crafting"), inventory, player(), "Crafting");
                case "closeInventory" -> {
                    server.actions().closeView(player(), true);
                    yield null;
                }
                case "getGameMode" -> gameMode;
                case "setGameMode" -> {
                    gameMode = (GameMode) args[0];
                    yield null;
                }
                case "hasPermission" -> server.getPluginManager().hasPermission(String.valueOf(args[0]), op, permissions);
                case "isOp" -> op;
                case "setOp" -> {
                    op = (Boolean) args[0];
                    yield null;
                }
                // The locale is fixed at en_us, unlike Bukkit, which reports the client's language
                // setting.
                case "getLocale" -> "en_us";
                case "locale" -> Locale.US;
                case "teleport" -> {
                    if (!online) yield false;
                    yield server.actions().teleport(player(), (Location) args[0], "PLUGIN");
                }
                case "getItemInHand" -> inventory.getItem(EquipmentSlot.HAND);
                case "getEquipment" -> new EntityEquipment() {
                    @Override
                    public ItemStack getItem(EquipmentSlot slot) {
                        return inventory.getItem(slot);
                    }

                    @Override
                    public void setItem(EquipmentSlot slot, ItemStack item) {
                        inventory.setItem(slot, item);
                    }

                    @Override
                    public float getDropChance(EquipmentSlot slot) {
                        return 1.0f;
                    }

                    @Override
                    public void setDropChance(EquipmentSlot slot, float chance) {
                        throw new UnsupportedOperationException("Cannot set drop chance for a player");
                    }
                };
                default -> super.answer(name, args, method);
            };
        }

        @Override
        String describe() {
            return "StandInPlayer{" + playerName + "}";
        }
    }

    // What a player has open: a top inventory above the player's own.
    static final class View implements InventoryView {
        private final Inventory top;
        private final Inventory bottom;
        private final HumanEntity player;
        private final String title;

        View(Inventory top, Inventory bottom, HumanEntity player, String title) {
            this.top = top;
            this.bottom = bottom;
            this.player = player;
            this.title = title;
        }

        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public Inventory getBottomInventory() {
            return bottom;
        }

        @Override
        public HumanEntity getPlayer() {
            return player;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }

    // ---- console and offline players ----

    // The console command sender: holds every permission; what it is sent is printed as is.
    static final class Console extends ProxyState {
        private final StandInServer server;
        final CommandSender sender;

        Console(StandInServer server) {
            this.server = server;
            this.sender = bind(ConsoleCommandSender.class);
        }

        @Override
        Object answer(String name, Object[] args, Method method) {
            return switch (name) {
                case "sendMessage" -> {
                    for (String text : messageTexts(args)) server.print(text);
                    yield null;
                }
                case "getName" -> "CONSOLE";
                case "getServer" -> server;
                case "hasPermission", "isOp" -> true;
                default -> UNHANDLED;
            };
        }

        @Override
        String describe() {
            return "StandInConsole";
        }
    }

    // A player the server knows, whether online or not.
    static final class Profile implements OfflinePlayer {
        private final StandInServer server;
        private final UUID id;
        private final String name;
        Location lastLocation;

        Profile(StandInServer server, UUID id, String name) {
            this.server = server;
            this.id = id;
            this.name = name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOnline() {
            return getPlayer() != null;
        }

        @Override
        public Player getPlayer() {
            return server.getPlayer(id);
        }

        @Override
        public boolean hasPlayedBefore() {
            return name != null;
        }

        @Override
        public Location getLocation() {
            Player player = getPlayer();
            return player != null ? player.getLocation() : lastLocation == null ? null : lastLocation.clone();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof OfflinePlayer player && player.getUniqueId().equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}
