/*
 * Decides whether LivingRPG may change blocks at a point or in a box. It first checks the world
 * border; then, unless structures.respect-protection-plugins is false, it asks whichever of
 * WorldGuard, GriefPrevention, Lands, Towny, Residence and PlotSquared are enabled whether the
 * spot is protected. Every call into those plugins goes by reflection through type, find and call,
 * so none of them is needed at compile time, and resolved methods are cached in METHODS. When a
 * plugin's API throws, fail records it in FAILED, active treats it as absent from then on, and
 * that check reports unprotected. reset clears both caches and the stored Lands integration.
 */
package com.jaldevik.livingrpg.integration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProtectionHook {

    /**
     * hasNonGlobalRegion ignores a region with this id, compared without case, so a world-wide
     * default region on its own never blocks a change.
     */
    private static final String GLOBAL_REGION = "__global__";
    /**
     * Spacing in blocks between horizontal sample columns in canModifyArea; see samples.
     */
    private static final int SAMPLE_STEP = 8;
    /**
     * Names of integrations turned off after an error. "WorldGuard-cuboid" is stored here too and
     * only turns off the box query, not the point checks.
     */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
    /**
     * Shared method cache, keyed by class, method name and argument class names from find, plus
     * one fixed GriefPrevention key.
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    /**
     * Created on first use by landsIntegration and reused until reset.
     */
    private static Object landsIntegration;

    private ProtectionHook() {
    }

    /**
     * The checks run in this order: border, config switch, plot world, WorldGuard region, then
     * claims including Residence. A null location or world counts as not modifiable.
     */
    public static boolean canModify(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        World world = location.getWorld();
        if (!insideBorder(world, location.getBlockX(), location.getBlockZ())) {
            return false;
        }
        if (!respectProtectionPlugins()) {
            return true;
        }
        // Any world with a PlotSquared plot area is refused outright, whatever the exact position.
        if (plotWorld(world)) {
            return false;
        }
        if (worldGuardAt(location)) {
            return false;
        }
        return !claimedAt(location, true);
    }

    public static boolean canModifyArea(World world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (world == null) {
            return false;
        }
        // Normalises the corners so callers may pass them in any order; only the four horizontal
        // corners are tested against the border.
        int x1 = Math.min(minX, maxX);
        int x2 = Math.max(minX, maxX);
        int y1 = Math.min(minY, maxY);
        int y2 = Math.max(minY, maxY);
        int z1 = Math.min(minZ, maxZ);
        int z2 = Math.max(minZ, maxZ);
        if (!insideBorder(world, x1, z1) || !insideBorder(world, x1, z2)
                || !insideBorder(world, x2, z1) || !insideBorder(world, x2, z2)) {
            return false;
        }
        if (!respectProtectionPlugins()) {
            return true;
        }
        if (plotWorld(world)) {
            return false;
        }
        // TRUE refuses at once. FALSE means WorldGuard is absent, has no regions for the world, or
        // found only the global region. null means the box query failed, so WorldGuard is checked
        // at each sample point instead.
        Boolean cuboidHasRegion = worldGuardCuboid(world, x1, y1, z1, x2, y2, z2);
        boolean sparseWorldGuardCheck = cuboidHasRegion == null;
        if (Boolean.TRUE.equals(cuboidHasRegion)) {
            return false;
        }
        // Example: y from 60 to 70 gives vertical samples 60, 65 and 70; a flat box with y1 == y2
        // checks only that level.
        int middleY = (y1 + y2) / 2;
        int[] verticalSamples = y1 == y2 ? new int[] {y1} : new int[] {y1, middleY, y2};
        for (int sampleX : samples(x1, x2)) {
            for (int sampleZ : samples(z1, z2)) {
                // Claim plugins are asked once per column, at the middle height. Residence is
                // asked at every vertical sample, which is why includeResidence is false here.
                if (claimedAt(new Location(world, sampleX + 0.5D, middleY, sampleZ + 0.5D), false)) {
                    return false;
                }
                for (int sampleY : verticalSamples) {
                    Location location = new Location(world, sampleX + 0.5D, sampleY, sampleZ + 0.5D);
                    if (residenceAt(location)) {
                        return false;
                    }
                    if (sparseWorldGuardCheck && worldGuardAt(location)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static void reset() {
        FAILED.clear();
        METHODS.clear();
        landsIntegration = null;
    }

    private static boolean insideBorder(World world, int x, int z) {
        try {
            // Tests the block centre at the world's minimum height; if the border query throws,
            // the point is treated as inside.
            return world.getWorldBorder().isInside(new Location(world, x + 0.5D, world.getMinHeight(), z + 0.5D));
        } catch (RuntimeException | LinkageError exception) {
            return true;
        }
    }

    /**
     * Short-circuits, so once one plugin reports a claim, the later ones are not asked.
     */
    private static boolean claimedAt(Location location, boolean includeResidence) {
        return griefPreventionAt(location)
                || landsAt(location)
                || townyAt(location)
                || (includeResidence && residenceAt(location));
    }

    private static boolean worldGuardAt(Location location) {
        Plugin worldGuard = active("WorldGuard");
        if (worldGuard == null) {
            return false;
        }
        try {
            // The location is converted with BukkitAdapter.adapt before the region query, which
            // takes that adapted form.
            Object query = call(worldGuardContainer(worldGuard), "createQuery");
            Object adaptedLocation = call(type(worldGuard, "com.sk89q.worldedit.bukkit.BukkitAdapter"), "adapt", location);
            return hasNonGlobalRegion(call(query, "getApplicableRegions", adaptedLocation));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            fail("WorldGuard", exception);
            return false;
        }
    }

    /**
     * Builds a temporary cuboid region named livingrpg_probe spanning the box and asks the world's
     * region manager which regions overlap it. The first error is stored under its own key, so
     * later calls return null straight away.
     */
    private static Boolean worldGuardCuboid(World world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        Plugin worldGuard = active("WorldGuard");
        if (worldGuard == null) {
            return Boolean.FALSE;
        }
        if (FAILED.contains("WorldGuard-cuboid")) {
            return null;
        }
        try {
            Object container = worldGuardContainer(worldGuard);
            Object adaptedWorld = call(type(worldGuard, "com.sk89q.worldedit.bukkit.BukkitAdapter"), "adapt", world);
            Object regions = call(container, "get", adaptedWorld);
            if (regions == null) {
                return Boolean.FALSE;
            }
            Class<?> vector = type(worldGuard, "com.sk89q.worldedit.math.BlockVector3");
            Object min = call(vector, "at", minX, minY, minZ);
            Object max = call(vector, "at", maxX, maxY, maxZ);
            Class<?> cuboid = type(worldGuard, "com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion");
            Object regionProbe;
            try {
                // If the three-argument constructor is missing, the form with an extra boolean
                // flag is tried, passing true.
                regionProbe = cuboid.getConstructor(String.class, vector, vector).newInstance("livingrpg_probe", min, max);
            } catch (NoSuchMethodException legacyApi) {
                regionProbe = cuboid.getConstructor(String.class, boolean.class, vector, vector)
                        .newInstance("livingrpg_probe", true, min, max);
            }
            return hasNonGlobalRegion(call(regions, "getApplicableRegions", regionProbe));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            FAILED.add("WorldGuard-cuboid");
            return null;
        }
    }

    /**
     * Walks getInstance, getPlatform and getRegionContainer; a null at any step makes call throw a
     * NullPointerException, which callers catch.
     */
    private static Object worldGuardContainer(Plugin plugin) throws ReflectiveOperationException {
        Object worldGuard = call(type(plugin, "com.sk89q.worldguard.WorldGuard"), "getInstance");
        Object platform = call(worldGuard, "getPlatform");
        return call(platform, "getRegionContainer");
    }

    private static boolean hasNonGlobalRegion(Object regions) throws ReflectiveOperationException {
        if (regions == null) {
            return false;
        }
        Object collection = call(regions, "getRegions");
        // A result that is not Iterable counts as no regions rather than as an error.
        if (!(collection instanceof Iterable<?> iterable)) {
            return false;
        }
        for (Object region : iterable) {
            Object id = call(region, "getId");
            if (id != null && !GLOBAL_REGION.equalsIgnoreCase(id.toString())) {
                return true;
            }
        }
        return false;
    }

    private static boolean griefPreventionAt(Location location) {
        Plugin griefPrevention = active("GriefPrevention");
        if (griefPrevention == null) {
            return false;
        }
        try {
            Class<?> type = type(griefPrevention, "me.ryanhamshire.GriefPrevention.GriefPrevention");
            // Reads the static instance field, then the dataStore field of that instance.
            Object instance = type.getField("instance").get(null);
            Object dataStore = type.getField("dataStore").get(instance);
            // computeIfAbsent stores nothing when claimMethod returns null, so the scan runs
            // again; the NoSuchMethodException then reaches fail, which turns GriefPrevention off
            // for later calls.
            Method method = METHODS.computeIfAbsent("GriefPrevention#getClaimAt",
                    name -> claimMethod(dataStore.getClass()));
            if (method == null) {
                throw new NoSuchMethodException("DataStore#getClaimAt");
            }
            // Fills the extra parameters: booleans get true and object types get null. Example:
            // getClaimAt(Location, boolean, some object type) is invoked with the location, true
            // and null. Any non-null claim counts as protected.
            Class<?>[] parameters = method.getParameterTypes();
            Object[] args = new Object[parameters.length];
            args[0] = location;
            for (int index = 1; index < parameters.length; index++) {
                args[index] = parameters[index] == boolean.class ? Boolean.TRUE : null;
            }
            return method.invoke(dataStore, args) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            fail("GriefPrevention", exception);
            return false;
        }
    }

    /**
     * Picks a public getClaimAt whose first parameter is Location and whose other parameters are
     * booleans or object types, preferring the fewest parameters. Methods that take other
     * primitives are skipped, since no value could be supplied for them.
     */
    private static Method claimMethod(Class<?> dataStore) {
        Method selected = null;
        for (Method method : dataStore.getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (!method.getName().equals("getClaimAt") || parameters.length < 2
                    || parameters[0] != Location.class) {
                continue;
            }
            boolean optionalParameters = true;
            for (int index = 1; index < parameters.length; index++) {
                if (parameters[index].isPrimitive() && parameters[index] != boolean.class) {
                    optionalParameters = false;
                }
            }
            if (!optionalParameters) {
                continue;
            }
            if (selected == null || parameters.length < selected.getParameterCount()) {
                selected = method;
            }
        }
        if (selected != null) {
            selected.setAccessible(true);
        }
        return selected;
    }

    private static boolean landsAt(Location location) {
        Plugin lands = active("Lands");
        if (lands == null) {
            return false;
        }
        try {
            Object integration = landsIntegration(lands);
            // Prefers getArea(Location), where a non-null area means claimed, and falls back to
            // isClaimed(Location) when no getArea matches.
            Method method = find(integration.getClass(), "getArea", new Object[] {location});
            if (method != null) {
                return method.invoke(integration, location) != null;
            }
            Object claimed = call(integration, "isClaimed", location);
            return Boolean.TRUE.equals(claimed);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            fail("Lands", exception);
            return false;
        }
    }

    private static Object landsIntegration(Plugin lands) throws ReflectiveOperationException {
        if (landsIntegration != null) {
            return landsIntegration;
        }
        Class<?> type = type(lands, "me.angeschossen.lands.api.LandsIntegration");
        // The owner handed to Lands is the plugin whose class loader loaded this class.
        JavaPlugin owner = JavaPlugin.getProvidingPlugin(ProtectionHook.class);
        try {
            // Tries the static of(owner) factory first, then a public constructor taking a Plugin.
            landsIntegration = call(type, "of", owner);
        } catch (NoSuchMethodException legacyConstructor) {
            landsIntegration = type.getConstructor(Plugin.class).newInstance(owner);
        }
        return landsIntegration;
    }

    private static boolean townyAt(Location location) {
        Plugin towny = active("Towny");
        if (towny == null) {
            return false;
        }
        try {
            Object api = call(type(towny, "com.palmergames.bukkit.towny.TownyAPI"), "getInstance");
            Object wilderness = call(api, "isWilderness", location);
            // Only an explicit FALSE from isWilderness counts as claimed; null or any other result
            // counts as free.
            return Boolean.FALSE.equals(wilderness);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            fail("Towny", exception);
            return false;
        }
    }

    private static boolean residenceAt(Location location) {
        Plugin residence = active("Residence");
        if (residence == null) {
            return false;
        }
        try {
            Object residenceApi = call(type(residence, "com.bekvon.bukkit.residence.Residence"), "getInstance");
            Object manager = call(residenceApi, "getResidenceManager");
            // Any non-null residence at the location means protected.
            return call(manager, "getByLoc", location) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            fail("Residence", exception);
            return false;
        }
    }

    private static boolean plotWorld(World world) {
        Plugin plotSquared = active("PlotSquared");
        if (plotSquared == null) {
            return false;
        }
        try {
            Object api = call(type(plotSquared, "com.plotsquared.core.PlotSquared"), "get");
            Object areaManager = call(api, "getPlotAreaManager");
            // Matches by world name; anything other than TRUE from hasPlotArea, including null,
            // means no plot area.
            return Boolean.TRUE.equals(call(areaManager, "hasPlotArea", world.getName()));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            fail("PlotSquared", exception);
            return false;
        }
    }

    /**
     * Returns null for plugins that are missing, disabled or marked failed, which makes each check
     * report unprotected.
     */
    private static Plugin active(String name) {
        if (FAILED.contains(name)) {
            return null;
        }
        Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
        return plugin != null && plugin.isEnabled() ? plugin : null;
    }

    private static Class<?> type(Plugin plugin, String name) throws ClassNotFoundException {
        // Resolves and initialises the class through the given plugin's class loader.
        return Class.forName(name, true, plugin.getClass().getClassLoader());
    }

    private static Object call(Object target, String methodName, Object... args) throws ReflectiveOperationException {
        if (target == null) {
            throw new NullPointerException("null target for " + methodName);
        }
        // A Class target means a static method on that class, so the method is invoked with a null
        // receiver.
        boolean staticCall = target instanceof Class<?>;
        Class<?> type = staticCall ? (Class<?>) target : target.getClass();
        Method method = find(type, methodName, args);
        if (method == null) {
            throw new NoSuchMethodException(type.getName() + "#" + methodName);
        }
        return method.invoke(staticCall ? null : target, args);
    }

    private static Method find(Class<?> type, String methodName, Object[] args) {
        // The key has the form type#method|argClass|argClass, with "null" for null arguments. The
        // first public method matching name, count and types is cached; a miss is not cached, so
        // it is scanned again on the next call.
        StringBuilder key = new StringBuilder(type.getName()).append('#').append(methodName);
        for (Object arg : args) {
            key.append('|').append(arg == null ? "null" : arg.getClass().getName());
        }
        Method cached = METHODS.get(key.toString());
        if (cached != null) {
            return cached;
        }
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (!matches(parameters, args)) {
                continue;
            }
            try {
                // If setAccessible throws, that is ignored and the method is still cached and
                // returned.
                method.setAccessible(true);
            } catch (RuntimeException ignored) {
            }
            METHODS.put(key.toString(), method);
            return method;
        }
        return null;
    }

    /**
     * A null argument fits any object parameter. A primitive parameter needs the exact wrapper
     * class, so an Integer fits int but not long. Any other parameter needs an instance of its
     * declared type.
     */
    private static boolean matches(Class<?>[] parameters, Object[] args) {
        for (int index = 0; index < parameters.length; index++) {
            Object arg = args[index];
            Class<?> parameter = parameters[index];
            if (arg == null) {
                if (parameter.isPrimitive()) {
                    return false;
                }
            } else if (parameter.isPrimitive()) {
                if (wrapper(parameter) != arg.getClass()) {
                    return false;
                }
            } else if (!parameter.isInstance(arg)) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrapper(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        // Reached only for void, and no argument's class equals Void.class.
        return Void.class;
    }

    /**
     * Returns start points every SAMPLE_STEP blocks below max, then max, then the midpoint if it
     * is not already there. Example: 0 to 20 gives 0, 8, 16, 20 and 10; 5 to 5 gives just 5.
     */
    private static List<Integer> samples(int min, int max) {
        List<Integer> values = new ArrayList<>();
        for (int value = min; value < max; value += SAMPLE_STEP) {
            values.add(value);
        }
        values.add(max);
        int middle = min + (max - min) / 2;
        if (!values.contains(middle)) {
            values.add(middle);
        }
        return values;
    }

    /**
     * Reads the owning plugin's config on each call and defaults to true; it also returns true if
     * the plugin or its config cannot be reached, so protection checks stay on.
     */
    private static boolean respectProtectionPlugins() {
        try {
            JavaPlugin plugin = JavaPlugin.getProvidingPlugin(ProtectionHook.class);
            return plugin.getConfig().getBoolean("structures.respect-protection-plugins", true);
        } catch (RuntimeException | LinkageError exception) {
            return true;
        }
    }

    /**
     * Logs only on a source's first failure, since FAILED.add returns false for repeats. It
     * unwraps InvocationTargetException so the log shows the exception thrown inside the other
     * plugin, and falls back to the server logger with a prefix if the owning plugin cannot be
     * found.
     */
    private static void fail(String source, Throwable throwable) {
        if (!FAILED.add(source)) {
            return;
        }
        Throwable cause = throwable instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause() : throwable;
        String message = source + " protection check disabled (incompatible API?): " + cause;
        try {
            JavaPlugin.getProvidingPlugin(ProtectionHook.class).getLogger().warning(message);
        } catch (RuntimeException | LinkageError ignored) {
            Bukkit.getLogger().warning("[LivingRPG] " + message);
        }
    }
}
