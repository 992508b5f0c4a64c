/*
 * Works out which of two languages, "en" or "es", each command sender or player should see, and
 * builds message text from two in-memory key tables. A player's own language is read through the
 * settings repository on first use, kept in a concurrent cache, and written back by setLanguage
 * and clearLanguage. Players with no language of their own follow the config value
 * settings.language. The text methods pick a table by language, fill {name} placeholders from
 * alternating name/value arguments and pass the result to Text.color. Join and quit events load
 * and drop cache entries, and reload refills both tables and empties the cache.
 */
package com.jaldevik.livingrpg.i18n;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.npc.NpcProfession;
import com.jaldevik.livingrpg.persistence.PlayerSettingsRepository;
import com.jaldevik.livingrpg.util.Text;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Implements the Bukkit Listener interface so that onJoin and onQuit can receive player events.
 * The class never registers itself, so those handlers only fire after this instance has been
 * registered with the server's plugin manager. One instance owns both message tables and the
 * per-player cache.
 */
public final class LanguageService implements Listener {
    /**
     * Marker stored in the cache for a player whose stored language is missing, blank or could not
     * be read. ConcurrentHashMap rejects null values, so this explicit empty string lets the cache
     * remember "no override", while get() returning null still means "not loaded yet".
     * language(UUID) tests it with isEmpty() and then answers with the global language.
     */
    private static final String NO_OVERRIDE = "";
    /** Max cached players; the whole cache is cleared when it is full. */
    private static final int MAX_CACHED_PLAYERS = 5000;
    /**
     * Supplies the config value settings.language, which globalLanguage reads fresh on every call,
     * and the logger used when a stored language cannot be read.
     */
    private final LivingRPGPlugin plugin;
    /**
     * Persistent store of per-player overrides. It is read once per cache miss in
     * loadStoredLanguage, and written by setLanguage and clearLanguage before the cache is
     * updated.
     */
    private final PlayerSettingsRepository repository;
    /**
     * Spanish table mapping message key to template. raw() uses it for every language that does
     * not normalize to "en". A key missing here falls back to the English template, and then to
     * the key text itself.
     */
    private final Map<String, String> es = new HashMap<>();
    /**
     * English table. It serves English players and is also the second lookup in raw() for any key
     * the Spanish table lacks. Both tables are plain HashMaps that loadMessages clears and
     * refills.
     */
    private final Map<String, String> en = new HashMap<>();
    /** Cached per-player language overrides; {@link #NO_OVERRIDE} means the player follows the global language. */
    private final Map<UUID, String> playerLanguages = new ConcurrentHashMap<>();

    /**
     * Fills both message tables at once, so text lookups work from construction on. The repository
     * is not touched until a player's language is first asked for.
     */
    public LanguageService(LivingRPGPlugin plugin, PlayerSettingsRepository repository) {
        this.plugin = plugin;
        this.repository = repository;
        loadMessages();
    }

    /**
     * Entry point for sender-based lookups. It only routes the request and never reads the cache
     * itself.
     */
    public String language(CommandSender sender) {
        // Only players can have a language of their own; the pattern binding reuses the cast
        // sender to look that language up by UUID.
        if (sender instanceof Player player) return language(player.getUniqueId());
        // The console, command blocks and any other sender that is not a Player get the server's
        // global language.
        return globalLanguage();
    }

    /** Resolves a player's language, loading and caching the stored override on first use. */
    public String language(UUID uuid) {
        // A null UUID returns the global language before the cache is consulted, because
        // ConcurrentHashMap.get(null) would throw.
        if (uuid == null) return globalLanguage();
        // A null result means this player has not been loaded since the cache was last emptied or
        // their entry was dropped. A NO_OVERRIDE result means they were loaded and have no
        // language of their own.
        String stored = playerLanguages.get(uuid);
        // NO_OVERRIDE is the safe sentinel inside the map; an absent value means we have not cached yet.
        if (stored == null) {
            // loadStoredLanguage does not return null: a blank, missing or unreadable value comes
            // back as NO_OVERRIDE. That keeps the put below legal for ConcurrentHashMap, and it
            // also caches the "no override" answer so later lookups skip the repository.
            stored = loadStoredLanguage(uuid);
            // Size cap of MAX_CACHED_PLAYERS. Instead of evicting single entries, the whole map is
            // emptied just before a newly loaded entry is stored. Example: with 5000 players
            // cached, the next distinct miss clears all 5000 and then stores only its own entry,
            // so the size is back to 1. Every other player is read from the repository again on
            // their next lookup. This check runs only here; setLanguage and clearLanguage write
            // without it.
            if (playerLanguages.size() >= MAX_CACHED_PLAYERS) playerLanguages.clear();
            // The entry stays until the player quits, invalidate or reload runs, a cap clear
            // empties the map, or setLanguage or clearLanguage replaces it.
            playerLanguages.put(uuid, stored);
        }
        // The result is always "en" or "es". Traces: a cached "en_US" normalizes to "en". A cached
        // "fr" is not recognized, so normalize falls back to the global language. A cached
        // NO_OVERRIDE skips normalization and returns the global language directly.
        return stored.isEmpty() ? globalLanguage() : normalize(stored);
    }

    /** Persists the player's language and refreshes the in-memory cache. */
    public void setLanguage(UUID uuid, String language) {
        // Normalizing first means the repository only ever receives "en" or "es". Example:
        // "Español" lowercases to "español" and maps to "es". "de" is not recognized and becomes
        // the global language of that moment, so the player is pinned to that value and does not
        // follow later global changes.
        String normalized = normalize(language);
        // The value is stored before the cache is touched. If the repository throws a runtime
        // exception, the exception propagates and the cached value stays as it was.
        repository.setLanguage(uuid, normalized);
        // Overwrites any cached value directly, so the change shows on the next language lookup
        // without a repository read. Values put here are already normalized, unlike raw values
        // cached from loadStoredLanguage.
        playerLanguages.put(uuid, normalized);
    }

    /** Removes the per-player override (the player follows the global language again) and refreshes the cache. */
    public void clearLanguage(UUID uuid) {
        // Storage is cleared first; if that throws, the cache keeps the old override.
        repository.clearLanguage(uuid);
        // Caching NO_OVERRIDE instead of removing the entry records the known result. The next
        // lookup then returns the global language without another repository read.
        playerLanguages.put(uuid, NO_OVERRIDE);
    }

    /** Drops a player's cached language so its next access reloads the stored override. */
    public void invalidate(UUID uuid) {
        // The null check matters because ConcurrentHashMap.remove(null) throws. With a real UUID,
        // the next language(UUID) call reads the repository again, which picks up changes made to
        // storage outside this class.
        if (uuid != null) playerLanguages.remove(uuid);
    }

    public String globalLanguage() {
        // Read from the plugin configuration on every call, so this class never caches it. A
        // missing setting defaults to "es", and a value that is set but not recognized, such as
        // "fr", also falls back to "es". The result is therefore always "en" or "es", which is
        // what makes normalize's output two-valued as well.
        return normalizeLanguage(plugin.getConfig().getString("settings.language", "es"), "es");
    }

    public boolean isEnglish(CommandSender sender) {
        // language(sender) only yields "en" or "es", so a plain equality test is enough here, and
        // any other result means Spanish.
        return "en".equals(language(sender));
    }

    /**
     * Maps free-form input to one of the two supported codes, or to the caller's fallback. The
     * fallback is returned as is, so passing null, as isSupportedLanguage does, makes null the
     * "not recognized" signal.
     */
    public static String normalizeLanguage(String value, String fallback) {
        // Null input is not an error; it simply yields the fallback.
        if (value == null) return fallback;
        // Trims, then lowercases with Locale.ROOT so the result does not depend on the server's
        // default locale. Hyphens become underscores so locale tags match in either form. Example:
        // " EN-us " becomes "en_us".
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        // Input made only of whitespace trims to empty and is treated the same as null.
        if (normalized.isEmpty()) return fallback;
        // English accepts the bare code, any tag starting with "en_", and the names "english",
        // "ingles" and "inglés". Example: "en_us" matches the "en_" prefix and returns "en". A
        // value such as "eng" matches none of these and falls through.
        if (normalized.equals("en") || normalized.startsWith("en_") || normalized.equals("english") || normalized.equals("ingles") || normalized.equals("inglés")) return "en";
        // Spanish follows the same scheme: "es", tags starting with "es_" such as "es_mx", and the
        // names "spanish", "espanol" and "español" all return "es".
        if (normalized.equals("es") || normalized.startsWith("es_") || normalized.equals("spanish") || normalized.equals("espanol") || normalized.equals("español")) return "es";
        // Anything else, for example "fr" or "deutsch", gets the fallback.
        return fallback;
    }

    public static boolean isSupportedLanguage(String value) {
        // Passing null as the fallback turns normalizeLanguage into a yes/no test. "EN" gives "en"
        // and true; "fr" gives null and false; null or blank input also gives false.
        return normalizeLanguage(value, null) != null;
    }

    public void reload() {
        // The message tables are refilled before the cache is emptied. Afterwards each player's
        // override is read from the repository again on first use. The global language needs no
        // refresh because it is read from config on every call.
        loadMessages();
        playerLanguages.clear();
    }

    /** Primes the per-player cache on join. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Called only for its side effect: on a cache miss, the stored override is loaded during
        // join instead of on the first message to this player. MONITOR priority runs after the
        // other priority levels, and the handler does not change the event.
        language(event.getPlayer().getUniqueId());
    }

    /** Drops the cached entry on quit. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // The entry is removed rather than set to NO_OVERRIDE, so a returning player is read from
        // the repository again. This also drops departed players so the cache does not keep
        // growing with them between cap clears.
        playerLanguages.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Only called on a cache miss from language(UUID).
     */
    private String loadStoredLanguage(UUID uuid) {
        try {
            // Any runtime exception from this read is caught below. A storage failure then costs
            // the player their override for the moment, instead of breaking message rendering.
            String language = repository.getLanguage(uuid);
            // Null and blank stored values both mean "no override" and become NO_OVERRIDE. Any
            // other value is returned exactly as stored, and the caller normalizes it on each
            // read.
            return (language == null || language.isBlank()) ? NO_OVERRIDE : language;
        } catch (RuntimeException e) {
            // Only the UUID and the exception message are logged, with no stack trace.
            plugin.getLogger().warning("Could not load the language of " + uuid + ": " + e.getMessage());
            // language(UUID) caches this marker. After a failed read, the player follows the
            // global language until their entry is dropped by quit, invalidate, reload or a cap
            // clear; only then is the repository tried again.
            return NO_OVERRIDE;
        }
    }

    /**
     * Works out the sender's language, looks the key up and fills placeholders. Example:
     * text(player, "lang_set", "language", "English") for an English player takes "&aYour language
     * is now &f{language}&a.", replaces {language} with "English", and passes the result to
     * Text.color.
     */
    public String text(CommandSender sender, String key, Object... args) { return color(raw(language(sender), key), args); }
    /**
     * Same as the sender form but keyed by UUID, so it goes through the cache directly. A null
     * UUID renders in the global language.
     */
    public String text(UUID uuid, String key, Object... args) { return color(raw(language(uuid), key), args); }
    /**
     * Takes an explicit language string. raw() normalizes it, so an unrecognized value renders in
     * the global language.
     */
    public String text(String language, String key, Object... args) { return color(raw(language, key), args); }
    /**
     * The language is normalized, so only "en" selects the English table; everything else uses
     * Spanish. Lookup order is the chosen table, then the English table, then the key itself.
     * Example: a key found in neither table, such as "nope", comes back as "nope", so a missing
     * template shows up as its key instead of null.
     */
    public String raw(String language, String key) { return ("en".equals(normalize(language)) ? en : es).getOrDefault(key, en.getOrDefault(key, key)); }
    /**
     * Works out the sender's language first, so a player with their own language gets profession
     * names in that language.
     */
    public String professionName(CommandSender sender, NpcProfession profession) { return professionName(language(sender), profession); }
    public String professionName(String language, NpcProfession profession) {
        // A null profession renders as "-" in both languages, without any table lookup.
        if (profession == null) return "-";
        // The key is "prof_name_" plus the enum constant name in lowercase. A constant FARMER
        // would look up "prof_name_farmer" and get "Granjero" or "Farmer". A constant without a
        // matching entry falls back, through raw(), to the key text.
        return raw(language, "prof_name_" + profession.name().toLowerCase(Locale.ROOT));
    }

    /** Spanish name of a material; English uses the lowercased enum name. */
    public String materialName(Material material, String language) {
        // A null material renders as the literal word "item" in both languages.
        if (material == null) return "item";
        // Built first because it serves twice: it is the English result and the Spanish default.
        // Example: IRON_INGOT becomes "iron ingot".
        String name = material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        // The language is normalized with the global fallback, so an unrecognized language string
        // gets Spanish names whenever the global language is "es".
        if ("en".equals(normalize(language))) return name;
        // Spanish item names come from this switch, not from the es table, so reload() neither
        // clears nor refills them, and adding a name means adding a case here.
        return switch (material) {
            case GOLD_INGOT -> "lingote de oro";
            case CHARCOAL -> "carbón vegetal";
            case QUARTZ -> "cuarzo";
            case AMETHYST_SHARD -> "fragmento de amatista";
            case GOLD_NUGGET -> "pepita de oro";
            case POTATO -> "patata";
            case BAKED_POTATO -> "patata asada";
            case COOKED_PORKCHOP -> "chuleta de cerdo cocinada";
            case COOKED_CHICKEN -> "pollo asado";
            case COOKED_MUTTON -> "cordero asado";
            case COOKED_SALMON -> "salmón cocinado";
            case SUGAR_CANE -> "caña de azúcar";
            case WHEAT -> "trigo";
            case WHEAT_SEEDS -> "semillas";
            case BREAD -> "pan";
            case APPLE -> "manzana";
            case CARROT -> "zanahoria";
            case IRON_INGOT -> "lingote de hierro";
            case COAL -> "carbón";
            case COPPER_INGOT -> "lingote de cobre";
            case CHEST -> "cofre";
            case PAPER -> "papel";
            case INK_SAC -> "saco de tinta";
            case STRING -> "cuerda";
            case COD -> "bacalao";
            case SALMON -> "salmón";
            case TROPICAL_FISH -> "pez tropical";
            case BONE -> "hueso";
            case ROTTEN_FLESH -> "carne podrida";
            case ENDER_PEARL -> "perla de ender";
            case STONE -> "piedra";
            case TORCH -> "antorcha";
            case RAW_IRON -> "hierro crudo";
            case REDSTONE -> "redstone";
            case SMOOTH_STONE -> "piedra lisa";
            case OAK_LOG -> "tronco de roble";
            case GLASS_BOTTLE -> "botella vacía";
            case SUGAR -> "azúcar";
            case GHAST_TEAR -> "lágrima de ghast";
            case SPIDER_EYE -> "ojo de araña";
            case IRON_NUGGET -> "pepita de hierro";
            case FLINT -> "pedernal";
            case WHITE_WOOL -> "lana blanca";
            case RABBIT_HIDE -> "piel de conejo";
            case RABBIT_FOOT -> "pata de conejo";
            case SLIME_BALL -> "bola de slime";
            case PHANTOM_MEMBRANE -> "membrana de phantom";
            case PRISMARINE_SHARD -> "fragmento de prismarina";
            case BOOK -> "libro";
            case FEATHER -> "pluma";
            case LEATHER -> "cuero";
            case ARROW -> "flecha";
            case OAK_PLANKS -> "tablones de roble";
            case GUNPOWDER -> "pólvora";
            case BEEF -> "carne cruda";
            case SWEET_BERRIES -> "bayas dulces";
            case EMERALD -> "esmeralda";
            case GOLDEN_CARROT -> "zanahoria dorada";
            case GOLDEN_APPLE -> "manzana dorada";
            case HAY_BLOCK -> "bloque de heno";
            case BONE_MEAL -> "polvo de hueso";
            case IRON_PICKAXE -> "pico de hierro";
            case IRON_CHESTPLATE -> "peto de hierro";
            case SHIELD -> "escudo";
            case ANVIL -> "yunque";
            case NAME_TAG -> "etiqueta";
            case ENDER_CHEST -> "cofre de ender";
            case EXPERIENCE_BOTTLE -> "botella de experiencia";
            case COOKED_COD -> "bacalao cocinado";
            case FISHING_ROD -> "caña de pescar";
            case NAUTILUS_SHELL -> "concha de nautilo";
            case HEART_OF_THE_SEA -> "corazón del mar";
            case PRISMARINE_CRYSTALS -> "cristales de prismarina";
            case LAPIS_LAZULI -> "lapislázuli";
            case DIAMOND -> "diamante";
            case BLAZE_ROD -> "vara de blaze";
            case BLAZE_POWDER -> "polvo de blaze";
            case GLOWSTONE_DUST -> "polvo de piedra luminosa";
            case BREWING_STAND -> "soporte de pociones";
            case DRAGON_BREATH -> "aliento de dragón";
            case ANCIENT_DEBRIS -> "escombros ancestrales";
            case NETHERITE_UPGRADE_SMITHING_TEMPLATE -> "plantilla de mejora de netherite";
            case NETHERITE_INGOT -> "lingote de netherita";
            case NETHERITE_SCRAP -> "fragmento de netherita";
            case ENCHANTED_BOOK -> "libro encantado";
            case BOOKSHELF -> "librería";
            case LANTERN -> "linterna";
            case IRON_HELMET -> "casco de hierro";
            case DIAMOND_HELMET -> "casco de diamante";
            case DIAMOND_CHESTPLATE -> "peto de diamante";
            case DIAMOND_LEGGINGS -> "grebas de diamante";
            case DIAMOND_BOOTS -> "botas de diamante";
            case DIAMOND_SWORD -> "espada de diamante";
            case DIAMOND_PICKAXE -> "pico de diamante";
            case DIAMOND_AXE -> "hacha de diamante";
            case CROSSBOW -> "ballesta";
            case BOW -> "arco";
            case TRIDENT -> "tridente";
            case COOKED_BEEF -> "filete";
            case SADDLE -> "montura";
            case MAP -> "mapa";
            case COMPASS -> "brújula";
            case TOTEM_OF_UNDYING -> "tótem de inmortalidad";
            case ELYTRA -> "elytras";
            case SHULKER_SHELL -> "caparazón de shulker";
            case CONDUIT -> "canalizador";
            case ENCHANTED_GOLDEN_APPLE -> "manzana dorada encantada";
            case DIAMOND_HORSE_ARMOR -> "armadura de caballo de diamante";
            case PUMPKIN -> "calabaza";
            case MELON_SLICE -> "rodaja de sandía";
            case HONEY_BOTTLE -> "botella de miel";
            case PUFFERFISH -> "pez globo";
            case RAW_GOLD -> "oro crudo";
            case NETHER_WART -> "verruga del Nether";
            case OBSIDIAN -> "obsidiana";
            case MAGMA_CREAM -> "crema de magma";
            case PORKCHOP -> "chuleta de cerdo cruda";
            case ZOMBIE_HEAD -> "cabeza de zombi";
            case IRON_SWORD -> "espada de hierro";
            case IRON_LEGGINGS -> "grebas de hierro";
            case IRON_BOOTS -> "botas de hierro";
            case CHAINMAIL_CHESTPLATE -> "cota de malla";
            case LEATHER_HELMET -> "gorro de cuero";
            case LEATHER_LEGGINGS -> "pantalones de cuero";
            case LEATHER_BOOTS -> "botas de cuero";
            // A material with no case above keeps the English-style name even in Spanish. Example:
            // OAK_DOOR, which has no case, yields "oak door".
            default -> name;
        };
    }

    /**
     * Arguments are read as alternating name/value pairs. Each pair replaces every literal
     * "{name}" with String.valueOf(value), so a null value prints as "null" and numbers need no
     * formatting by the caller.
     */
    private String color(String text, Object... args) {
        String result = text;
        // The loop runs while i + 1 < length, so a trailing unpaired argument is ignored: with
        // ("a", 1, "b"), only {a} is replaced and {b} stays literal. Pairs run in order over the
        // growing result, so a value that itself contains a later "{name}" is replaced as well.
        // Names are used through their string form, so a name that is not a String also works.
        for (int i = 0; i + 1 < args.length; i += 2) result = result.replace("{" + args[i] + "}", String.valueOf(args[i + 1]));
        // Text.color runs once, after every placeholder is filled, so values inserted from the
        // arguments go through it together with the template.
        return Text.color(result);
    }

    /**
     * Every language comparison inside this class goes through this method, with the current
     * global language as fallback. That fallback is itself "en" or "es", so the result is always
     * one of the two.
     */
    private String normalize(String language) { return normalizeLanguage(language, globalLanguage()); }

    private void loadMessages() {
        // Both tables are cleared before refilling, so a reload keeps no key left over from an
        // earlier fill.
        es.clear();
        en.clear();
        // Templates embed &-prefixed codes; they stay literal here and are passed to Text.color
        // with the rest of the text at render time. The prefix key has no placeholders and is
        // identical in both languages.
        es.put("prefix", "&a[LivingRPG]&r "); en.put("prefix", "&a[LivingRPG]&r ");
        es.put("no_permission", "&cNo tienes permiso."); en.put("no_permission", "&cYou do not have permission.");
        // {language} is the only placeholder. Example: text("es", "lang_set", "language", "en")
        // yields "&aTu idioma ahora es &fen&a." before Text.color.
        es.put("lang_set", "&aTu idioma ahora es &f{language}&a."); en.put("lang_set", "&aYour language is now &f{language}&a.");
        // Takes the same single {language} placeholder as lang_set, and so does global_lang_set
        // just below.
        es.put("lang_reset", "&aAhora usarás el idioma global del servidor: &f{language}&a."); en.put("lang_reset", "&aYou will now use the server global language: &f{language}&a.");
        es.put("global_lang_set", "&aEl idioma global ahora es &f{language}&a."); en.put("global_lang_set", "&aGlobal language is now &f{language}&a.");
        // Groq command messages; the key is only accepted from the console.
        es.put("groq_set", "&aGroq quedó activado. Key guardada y lista para diálogos."); en.put("groq_set", "&aGroq is enabled. Key saved and ready for dialogue.");
        // No placeholders: color() receives an empty argument array, its loop never runs, and only
        // Text.color is applied.
        es.put("groq_usage", "&eUso: &f/lrpg apigroq <status|test|on|off|model <modelo>>&e. Para guardar la clave: &fconsola: lrpg apigroq set <key>&e o edita &fai.groq.api-key&e en config.yml y usa &f/lrpg reload&e."); en.put("groq_usage", "&eUsage: &f/lrpg apigroq <status|test|on|off|model <model>>&e. To save the key: &fconsole: lrpg apigroq set <key>&e or edit &fai.groq.api-key&e in config.yml and run &f/lrpg reload&e.");
        es.put("groq_set_console_only", "&cPor seguridad la clave no se acepta desde el chat: los comandos de jugadores quedan guardados en latest.log. Usa la consola (&flrpg apigroq set <key>&c) o edita config.yml."); en.put("groq_set_console_only", "&cFor security the key is not accepted from chat: player commands are written to latest.log. Use the console (&flrpg apigroq set <key>&c) or edit config.yml.");
        es.put("groq_key_invalid", "&cEsa no parece una API key de Groq (deben empezar por &fgsk_&c). No se ha guardado nada."); en.put("groq_key_invalid", "&cThat does not look like a Groq API key (they start with &fgsk_&c). Nothing was saved.");
        es.put("groq_off", "&eGroq quedó desactivado. Los NPC usarán diálogos locales."); en.put("groq_off", "&eGroq is disabled. NPCs will use local dialogue.");
        // Three placeholders, filled by name, so the order of the pairs does not matter:
        // ("status", "ON", "model", "m", "key", "saved") and the same pairs listed in reverse give
        // the same line.
        es.put("groq_status", "&7Groq: &f{status} &7| Modelo: &f{model} &7| Key: &f{key}"); en.put("groq_status", "&7Groq: &f{status} &7| Model: &f{model} &7| Key: &f{key}");
        es.put("groq_model_set", "&aModelo de Groq actualizado a &f{model}&a."); en.put("groq_model_set", "&aGroq model updated to &f{model}&a.");
        es.put("groq_test_start", "&7Probando Groq..."); en.put("groq_test_start", "&7Testing Groq...");
        es.put("groq_test_ok", "&aGroq respondió: &f{reply}"); en.put("groq_test_ok", "&aGroq replied: &f{reply}");
        es.put("groq_test_fail", "&cGroq no respondió bien: &f{error}"); en.put("groq_test_fail", "&cGroq did not reply correctly: &f{error}");
        // NPC conversations and ambient interruptions.
        es.put("conversation_start", "&7Hablas con &f{npc}&7. Escribe &eadiós &7para terminar; empieza con &e! &7para hablar en el chat general."); en.put("conversation_start", "&7You are talking to &f{npc}&7. Type &ebye &7to finish; start with &e! &7to talk in global chat.");
        // Two NPC names, {npc} and {other}. Replacement is by name, so their order in the
        // arguments is irrelevant.
        es.put("ambient_interrupted", "&7Interrumpiste a &f{npc} &7mientras hablaba con &f{other}&7."); en.put("ambient_interrupted", "&7You interrupted &f{npc} &7while they were talking with &f{other}&7.");
        es.put("conversation_cancelled", "&7Conversación cancelada."); en.put("conversation_cancelled", "&7Conversation cancelled.");
        es.put("conversation_none", "&7No tienes una conversación activa con ningún NPC."); en.put("conversation_none", "&7You do not have an active NPC conversation.");
        es.put("conversation_expired", "&7Ese NPC ya no está esperando tu mensaje."); en.put("conversation_expired", "&7That NPC is no longer waiting for your message.");
        es.put("npc_missing", "&cEse NPC ya no está registrado."); en.put("npc_missing", "&cThat NPC is no longer registered.");
        // Profession greetings.
        es.put("npc_greeting_farmer", "&f{npc}: &7Hola, viajero. La granja siempre necesita manos confiables."); en.put("npc_greeting_farmer", "&f{npc}: &7Hello, traveler. The farm could use a reliable pair of hands.");
        // The npc_greeting_ suffixes match the prof_name_ suffixes further down, but nothing in
        // this class builds greeting keys; they are looked up like any other key. Each greeting
        // takes only {npc}.
        es.put("npc_greeting_blacksmith", "&f{npc}: &7El horno no descansa, y yo tampoco."); en.put("npc_greeting_blacksmith", "&f{npc}: &7The forge does not rest, and neither do I.");
        es.put("npc_greeting_merchant", "&f{npc}: &7Un buen trato empieza con una buena ayuda."); en.put("npc_greeting_merchant", "&f{npc}: &7A good deal starts with good help.");
        es.put("npc_greeting_fisherman", "&f{npc}: &7El agua trae peces, problemas y secretos."); en.put("npc_greeting_fisherman", "&f{npc}: &7The water brings fish, trouble and secrets.");
        es.put("npc_greeting_adventurer", "&f{npc}: &7Los caminos son mejores cuando alguien cubre tu espalda."); en.put("npc_greeting_adventurer", "&f{npc}: &7Roads are better when someone watches your back.");
        es.put("npc_greeting_miner", "&f{npc}: &7Bajo la piedra siempre falta una herramienta más."); en.put("npc_greeting_miner", "&f{npc}: &7Under the stone, one more tool is always needed.");
        es.put("npc_greeting_alchemist", "&f{npc}: &7Una buena mezcla puede cambiarlo todo."); en.put("npc_greeting_alchemist", "&f{npc}: &7A good mixture can change everything.");
        es.put("npc_greeting_librarian", "&f{npc}: &7Los libros guardan respuestas, si sabes buscarlas."); en.put("npc_greeting_librarian", "&f{npc}: &7Books keep answers, if you know where to look.");
        es.put("npc_greeting_guard", "&f{npc}: &7La aldea duerme mejor cuando alguien vigila."); en.put("npc_greeting_guard", "&f{npc}: &7The village sleeps better when someone keeps watch.");
        es.put("npc_greeting_hunter", "&f{npc}: &7El bosque habla bajito. Hay que saber escucharlo."); en.put("npc_greeting_hunter", "&f{npc}: &7The forest speaks quietly. You need to know how to listen.");
        es.put("npc_greeting_traveler", "&f{npc}: &7Voy de paso. A veces el camino trae buenas historias."); en.put("npc_greeting_traveler", "&f{npc}: &7I am just passing through. Sometimes the road brings good stories.");
        // {npc} and {title} are separate pairs. A template that lacks a placeholder simply ignores
        // the pair given for it.
        es.put("quest_offer", "&f{npc}: &7Tengo una tarea para ti. &e{title}"); en.put("quest_offer", "&f{npc}: &7I have a task for you. &e{title}");
        // Example: text("en", "quest_objective_deliver", "amount", 16, "item",
        // materialName(Material.WHEAT, "en")) gives "&7Objective: &fDeliver &a16 wheat&f.". The
        // Spanish call, with item "trigo", gives "...Entrega &a16 trigo&f.".
        es.put("quest_objective_deliver", "&7Objetivo: &fEntrega &a{amount} {item}&f."); en.put("quest_objective_deliver", "&7Objective: &fDeliver &a{amount} {item}&f.");
        // Six placeholders. Numbers such as {x} and {radius} are inserted through String.valueOf,
        // so a double coordinate would print with its decimal part.
        es.put("quest_objective_kill", "&7Objetivo: &fMata &a{amount} {entity} &fcerca de &eX {x}, Z {z} &7(radio {radius})."); en.put("quest_objective_kill", "&7Objective: &fKill &a{amount} {entity} &fnear &eX {x}, Z {z} &7(radius {radius}).");
        es.put("quest_objective_boss", "&7Objetivo: &fDerrota al jefe &c{boss} &7({entity}) &fcerca de &eX {x}, Z {z} &7(radio {radius})."); en.put("quest_objective_boss", "&7Objective: &fDefeat boss &c{boss} &7({entity}) &fnear &eX {x}, Z {z} &7(radius {radius}).");
        es.put("quest_objective_custom_drop", "&7Objetivo: &fConsigue &a{amount} {item} &fde &e{entity} &fcerca de &eX {x}, Z {z} &7(radio {radius})."); en.put("quest_objective_custom_drop", "&7Objective: &fCollect &a{amount} {item} &ffrom &e{entity} &fnear &eX {x}, Z {z} &7(radius {radius}).");
        // The {x} and {z} pairs for this return hint are independent of those in the objective
        // lines; each template gets its own pairs when rendered.
        es.put("quest_return_hint", "&7Cuando termines, vuelve con &f{npc} &7cerca de &eX {x}, Z {z}&7."); en.put("quest_return_hint", "&7When you finish, return to &f{npc} &7near &eX {x}, Z {z}&7.");
        // Example: ("progress", 3, "amount", 10, "entity", "Zombie") renders the English line as
        // "&7Progress: &a3&7/&a10 &fZombie&7.".
        es.put("quest_kill_progress", "&7Progreso: &a{progress}&7/&a{amount} &f{entity}&7."); en.put("quest_kill_progress", "&7Progress: &a{progress}&7/&a{amount} &f{entity}&7.");
        es.put("quest_boss_warning", "&cCuidado: &f{boss} &cestá protegido por guardias y puede pedir refuerzos."); en.put("quest_boss_warning", "&cCareful: &f{boss} &cis protected by guards and may call reinforcements.");
        es.put("quest_boss_progress", "&7Aún debes derrotar a &c{boss}&7. Última zona conocida: &eX {x}, Z {z}&7."); en.put("quest_boss_progress", "&7You still need to defeat &c{boss}&7. Last known area: &eX {x}, Z {z}&7.");
        es.put("quest_boss_defeated", "&aHas derrotado a &c{boss}&a."); en.put("quest_boss_defeated", "&aYou defeated &c{boss}&a.");
        es.put("quest_boss_reinforcements", "&c{boss} llama más refuerzos."); en.put("quest_boss_reinforcements", "&c{boss} calls more reinforcements.");
        // {phase} is filled like any other value; the template adds no ordinal wording around it.
        es.put("quest_boss_phase", "&c{boss} entra en fase {phase}. La pelea se vuelve más peligrosa."); en.put("quest_boss_phase", "&c{boss} enters phase {phase}. The fight becomes more dangerous.");
        es.put("quest_custom_drop", "&dDrop de misión: &f{item}&d."); en.put("quest_custom_drop", "&dQuest drop: &f{item}&d.");
        // {collected}, {amount} and {extra} are separate values, and nothing here checks that
        // collected stays at or below amount.
        es.put("quest_item_collected", "&7Recolectado: &d{item} &a{collected}&7/&a{amount}&7. Sobrantes: &f{extra}&7."); en.put("quest_item_collected", "&7Collected: &d{item} &a{collected}&7/&a{amount}&7. Extra: &f{extra}&7.");
        es.put("quest_ready_return", "&aObjetivo completado. Vuelve cerca de &eX {x}, Z {z} &apara reclamar tu recompensa."); en.put("quest_ready_return", "&aObjective complete. Return near &eX {x}, Z {z} &ato claim your reward.");
        es.put("quest_zone_stirs", "&7La zona indicada empieza a moverse. Espera más resistencia allí."); en.put("quest_zone_stirs", "&7The marked area starts stirring. Expect more resistance there.");
        es.put("quest_zone_reinforced", "&7Notas más actividad de misión cerca. La zona no está tranquila."); en.put("quest_zone_reinforced", "&7You notice more quest activity nearby. The area is not quiet.");
        // Same layout as journal_lore_reward further down, but with a trailing period; both take
        // {amount}, {item}, {xp} and {relationship}.
        es.put("quest_reward", "&7Recompensa: &a{amount} {item} &7+ &b{xp} XP &7+ &d{relationship} relación&7."); en.put("quest_reward", "&7Reward: &a{amount} {item} &7+ &b{xp} XP &7+ &d{relationship} relationship&7.");
        es.put("quest_need_more", "&f{npc}: &7Todavía necesitas &e{amount} &7más de &f{item}&7."); en.put("quest_need_more", "&f{npc}: &7You still need &e{amount} &7more &f{item}&7.");
        es.put("quest_complete", "&f{npc}: &aGracias. Recordaré lo que hiciste."); en.put("quest_complete", "&f{npc}: &aThank you. I will remember this.");
        // {time} is inserted as given. time_minute and time_minutes further down can be rendered
        // first and passed in as that value.
        es.put("quest_cooldown", "&f{npc}: &7Ya me ayudaste hace poco. Vuelve en &e{time}&7."); en.put("quest_cooldown", "&f{npc}: &7You helped me recently. Come back in &e{time}&7.");
        es.put("quest_none", "&f{npc}: &7Ahora mismo no tengo una tarea buena para ti."); en.put("quest_none", "&f{npc}: &7I do not have a good task for you right now.");
        es.put("quest_not_active", "&7Esta misión no está activa."); en.put("quest_not_active", "&7This quest is not active.");
        // The relationship value sits at the end. As with every template, a missing pair leaves
        // "{relationship}" visible in the output.
        es.put("quest_angry_no_reward", "&f{npc}: &cTrajiste lo que pedí, pero no te daré recompensa. &7Eso sí... ya estoy menos enojado. Relación: &f{relationship}"); en.put("quest_angry_no_reward", "&f{npc}: &cYou brought what I asked for, but I will not reward you. &7Still... I am less angry now. Relationship: &f{relationship}");
        es.put("quest_angry_reduced", "&f{npc}: &eCumpliste, pero sigo molesto. Te daré menos de lo prometido."); en.put("quest_angry_reduced", "&f{npc}: &eYou delivered, but I am still upset. I will give you less than promised.");
        es.put("reward_given", "&7Recompensa: &a{amount} {item} &7+ &b{xp} XP&7. Relación: &d{relationship}&7."); en.put("reward_given", "&7Reward: &a{amount} {item} &7+ &b{xp} XP&7. Relationship: &d{relationship}&7.");
        // {delta} is printed as passed, so any sign must already be part of the value: "+5" and
        // "5" render differently.
        es.put("settlement_reputation_changed", "&7Reputación de aldea: &6{delta} &7-> &6{reputation}&7."); en.put("settlement_reputation_changed", "&7Settlement reputation: &6{delta} &7-> &6{reputation}&7.");
        es.put("player_to_npc", "&7Tú -> {npc}: &f{message}"); en.put("player_to_npc", "&7You -> {npc}: &f{message}");
        // npc_hit_warning and npc_witch_warning both end with the {relationship} value after fixed
        // text.
        es.put("npc_hit_warning", "&f{npc}: &c¡Eh! No vuelvas a golpearme. Relación: &f{relationship}"); en.put("npc_hit_warning", "&f{npc}: &cHey! Do not hit me again. Relationship: &f{relationship}");
        es.put("npc_killed", "&c[LivingRPG] Has matado a &f{npc}&c. Los NPC cercanos no olvidarán esto."); en.put("npc_killed", "&c[LivingRPG] You killed &f{npc}&c. Nearby NPCs will not forget this.");
        es.put("npc_justice_open", "&f{npc}: &cPrimero arregla tus problemas con la guardia. No quiero meterme en eso."); en.put("npc_justice_open", "&f{npc}: &cSettle your problem with the guard first. I do not want to get involved.");
        es.put("npc_guard_killer_refusal", "&f{npc}: &cTe vi enfrentarte a la guardia. Dame {time} antes de confiarte trabajo."); en.put("npc_guard_killer_refusal", "&f{npc}: &cI saw you fight the guard. Give me {time} before I trust you with work.");
        es.put("npc_stop_following", "&f{npc}: &7Me quedaré por aquí."); en.put("npc_stop_following", "&f{npc}: &7I will stay around here.");
        es.put("npc_following", "&f{npc}: &aTe sigo, pero no me alejaré demasiado de mi zona."); en.put("npc_following", "&f{npc}: &aI will follow you, but I will not go too far from my area.");
        // The witness lines use {witness} and {victim} instead of {npc}, so a pair named "npc"
        // fills nothing in them.
        es.put("npc_witness_murder", "&f{witness}: &c¡Todos vimos lo que hiciste con {victim}!"); en.put("npc_witness_murder", "&f{witness}: &cWe all saw what you did to {victim}!");
        es.put("npc_witness_hit", "&f{witness}: &eCuidado. Aquí no nos gusta ver golpes contra {victim}."); en.put("npc_witness_hit", "&f{witness}: &eCareful. We do not like seeing people hit {victim} here.");
        es.put("npc_witch_warning", "&f{npc}: &cSi sigues haciéndome daño invocaré más cosas para defenderme. Relación: &f{relationship}"); en.put("npc_witch_warning", "&f{npc}: &cIf you keep hurting me, I will summon more things to defend myself. Relationship: &f{relationship}");
        // Singular and plural are separate keys, and the caller chooses between them. Example:
        // text("es", "time_minutes", "minutes", 5) gives "5 minutos", while a single minute uses
        // time_minute, which has no placeholder.
        es.put("time_minute", "1 minuto"); en.put("time_minute", "1 minute");
        es.put("time_minutes", "{minutes} minutos"); en.put("time_minutes", "{minutes} minutes");
        // The guard's display name has its own key, but the justice_ lines below write the same
        // name straight into their templates, so renaming it means editing both.
        es.put("justice_guard_name", "Guardia oscuro"); en.put("justice_guard_name", "Dark Guard");
        es.put("justice_player_message", "&7Tú -> Guardia oscuro: &f{message}"); en.put("justice_player_message", "&7You -> Dark Guard: &f{message}");
        es.put("justice_force_response", "&8Guardia oscuro: &cEntonces responderás por la fuerza."); en.put("justice_force_response", "&8Dark Guard: &cThen you will answer by force.");
        // {options} is one preformatted string. Per-option lines come from justice_option_line and
        // the empty case from justice_no_options, both further down.
        es.put("justice_payment_prompt", "&8Guardia oscuro: &7Dime con qué quieres pagar: &e{options}&7. También puedes decir &cme niego&7."); en.put("justice_payment_prompt", "&8Dark Guard: &7Tell me what you want to pay with: &e{options}&7. You can also say &cI refuse&7.");
        es.put("justice_invalid_option", "&8Guardia oscuro: &cEsa opción de pago no existe."); en.put("justice_invalid_option", "&8Dark Guard: &cThat payment option does not exist.");
        es.put("justice_payment_options_repeat", "&8Guardia oscuro: &7Puedes pagar con &e{options}&7, o decir &cme niego&7."); en.put("justice_payment_options_repeat", "&8Dark Guard: &7You can pay with &e{options}&7, or say &cI refuse&7.");
        es.put("justice_no_fair_fine", "&8Guardia oscuro: &cNo encontramos una multa justa. Resolveremos esto por la fuerza."); en.put("justice_no_fair_fine", "&8Dark Guard: &cWe cannot find a fair fine. We will settle this by force.");
        // {item} appears inside the phrase the player is asked to type, so the value has to read
        // naturally in that sentence.
        es.put("justice_payment_later", "&7Cuando tengas el pago dime &aya tengo {item}&7 o vuelve a decir con qué item pagarás."); en.put("justice_payment_later", "&7When you have the payment, say &aI have {item}&7 or tell us what item you will pay with.");
        es.put("justice_do_not_worsen", "&8Guardia oscuro: &cNo empeores esto. Decide si pagarás o te negarás."); en.put("justice_do_not_worsen", "&8Dark Guard: &cDo not make this worse. Decide whether you will pay or refuse.");
        es.put("justice_guards_defeated", "&8Guardia oscuro: &cHas vencido a la guardia. La persecución termina, pero la aldea no olvidará esto."); en.put("justice_guards_defeated", "&8Dark Guard: &cYou defeated the guard. The chase ends, but the village will not forget this.");
        es.put("justice_death_closed", "&8Guardia oscuro: &7Tu deuda queda cerrada con tu caída."); en.put("justice_death_closed", "&8Dark Guard: &7Your debt is closed by your fall.");
        es.put("justice_time_up", "&8Guardia oscuro: &cSe acabó el tiempo. La deuda se cobra con sangre."); en.put("justice_time_up", "&8Dark Guard: &cTime is up. The debt will be paid in blood.");
        es.put("justice_ignored", "&8Guardia oscuro: &cIgnorar a la guardia también es una respuesta."); en.put("justice_ignored", "&8Dark Guard: &cIgnoring the guard is also an answer.");
        // {reason} can take an already rendered phrase such as justice_reason_murder,
        // justice_reason_attack or justice_reason_vandalism, in the same language; those carry no
        // & codes.
        es.put("justice_case_start", "&8Guardia oscuro: &c¡Alto ahí, {player}! Estamos buscándote por {reason}."); en.put("justice_case_start", "&8Dark Guard: &cStop there, {player}! We are looking for you for {reason}.");
        es.put("justice_reason_murder", "los asesinatos de aldeanos"); en.put("justice_reason_murder", "villager murders");
        es.put("justice_reason_attack", "atacar a un aldeano"); en.put("justice_reason_attack", "attacking a villager");
        // The 20% figure is fixed text in both languages and nothing here computes it, so a
        // different surcharge would need both templates changed.
        es.put("justice_surcharge", "&8Guardia oscuro: &cTambién consta que mataste a uno de los nuestros. Tu multa sube un 20%."); en.put("justice_surcharge", "&8Dark Guard: &cIt also says you killed one of ours. Your fine is 20% higher.");
        es.put("justice_murder_debt", "&8Guardia oscuro: &cEsto no es una multa menor. La aldea exige una deuda de sangre, y será más cara."); en.put("justice_murder_debt", "&8Dark Guard: &cThis is not a minor fine. The village demands a blood debt, and it will cost more.");
        es.put("justice_last_victim", "&8Guardia oscuro: &7El último nombre en el reporte es &f{victim}&7."); en.put("justice_last_victim", "&8Dark Guard: &7The last name on the report is &f{victim}&7.");
        es.put("justice_no_items", "&8Guardia oscuro: &eNo llevas nada razonable para multarte. Di &cme niego &eo espera el juicio."); en.put("justice_no_items", "&8Dark Guard: &eYou are not carrying anything reasonable for a fine. Say &cI refuse &eor wait for judgement.");
        es.put("justice_options_header", "&8Guardia oscuro: &7Puedes pagar una multa. Elige una opción:"); en.put("justice_options_header", "&8Dark Guard: &7You can pay a fine. Choose an option:");
        es.put("justice_free_reply", "&7Responde libremente con el item que prefieres pagar, por ejemplo: &a'pagaré con lapis lazuli'&7, o di &cme niego&7."); en.put("justice_free_reply", "&7Reply freely with the item you prefer, for example: &a'I will pay with lapis lazuli'&7, or say &cI refuse&7.");
        // Example: ("amount", 3, "item", "diamond") gives "&8Dark Guard: &aPayment received: &f3x
        // diamond&a. ..." in English.
        es.put("justice_paid", "&8Guardia oscuro: &aPago recibido: &f{amount}x {item}&a. No sigas causando problemas."); en.put("justice_paid", "&8Dark Guard: &aPayment received: &f{amount}x {item}&a. Do not keep causing trouble.");
        // professionName builds these keys from the enum constant name. An NpcProfession constant
        // with no prof_name_ entry here renders as its raw key.
        es.put("prof_name_farmer", "Granjero"); en.put("prof_name_farmer", "Farmer");
        es.put("prof_name_blacksmith", "Herrero"); en.put("prof_name_blacksmith", "Blacksmith");
        es.put("prof_name_merchant", "Mercader"); en.put("prof_name_merchant", "Merchant");
        es.put("prof_name_fisherman", "Pescador"); en.put("prof_name_fisherman", "Fisherman");
        es.put("prof_name_adventurer", "Aventurero"); en.put("prof_name_adventurer", "Adventurer");
        es.put("prof_name_miner", "Minero"); en.put("prof_name_miner", "Miner");
        es.put("prof_name_alchemist", "Alquimista"); en.put("prof_name_alchemist", "Alchemist");
        es.put("prof_name_librarian", "Bibliotecario"); en.put("prof_name_librarian", "Librarian");
        es.put("prof_name_guard", "Guardia"); en.put("prof_name_guard", "Guard");
        es.put("prof_name_hunter", "Cazador"); en.put("prof_name_hunter", "Hunter");
        es.put("prof_name_traveler", "Viajero"); en.put("prof_name_traveler", "Traveler");
        // {usage} is the only placeholder; the "Uso:" / "Usage:" label is part of the template.
        es.put("cmd_usage", "&cUso: &f{usage}"); en.put("cmd_usage", "&cUsage: &f{usage}");
        es.put("cmd_ingame_only", "&cEste comando solo se puede usar dentro del juego."); en.put("cmd_ingame_only", "&cThis command can only be used in game.");
        es.put("cmd_unknown", "&cSubcomando desconocido. Usa &f/lrpg help &cpara ver los comandos."); en.put("cmd_unknown", "&cUnknown subcommand. Use &f/lrpg help &cto see the commands.");
        es.put("cmd_reloaded", "&aConfiguración recargada."); en.put("cmd_reloaded", "&aConfiguration reloaded.");
        es.put("cmd_debug", "&7NPCs: &f{npcs} &7| Misiones: &f{quests}"); en.put("cmd_debug", "&7NPCs: &f{npcs} &7| Quests: &f{quests}");
        es.put("cmd_structure_info", "&aEstructuras procedurales activas."); en.put("cmd_structure_info", "&aProcedural structures are active.");
        es.put("cmd_structure_info_detail", "&7Las plantillas capturadas/BuildPaste ya no se usan para generar aldeas."); en.put("cmd_structure_info_detail", "&7Captured/BuildPaste templates are no longer used to generate villages.");
        // {valid} is a single string supplied by the caller; this table does not build the list.
        es.put("cmd_unknown_profession", "&cProfesión desconocida: &f{input}&c. Válidas: &f{valid}"); en.put("cmd_unknown_profession", "&cUnknown profession: &f{input}&c. Valid: &f{valid}");
        es.put("cmd_test_created", "&aNPC de prueba creado: &f{npc} &7({profession}) &8[{id}]"); en.put("cmd_test_created", "&aTest NPC created: &f{npc} &7({profession}) &8[{id}]");
        es.put("cmd_test_hint", "&7Haz clic derecho al NPC para recibir una misión generada."); en.put("cmd_test_hint", "&7Right-click the NPC to receive a generated quest.");
        es.put("cmd_quests_none", "&7No tienes misiones activas de LivingRPG."); en.put("cmd_quests_none", "&7You do not have active LivingRPG quests.");
        es.put("cmd_quests_header", "&aMisiones activas:"); en.put("cmd_quests_header", "&aActive quests:");
        es.put("cmd_autogen_on", "&aGeneración automática activada."); en.put("cmd_autogen_on", "&aAutomatic generation enabled.");
        es.put("cmd_autogen_off", "&eGeneración automática desactivada."); en.put("cmd_autogen_off", "&eAutomatic generation disabled.");
        es.put("cmd_npc_generate_failed", "&cNo se encontró un lugar seguro lo bastante lejos de otros NPCs."); en.put("cmd_npc_generate_failed", "&cCould not find a safe location far enough from other NPCs.");
        es.put("cmd_npc_generated", "&aNPC aleatorio generado: &f{npc} &7({profession}) &8[{id}]"); en.put("cmd_npc_generated", "&aRandom NPC generated: &f{npc} &7({profession}) &8[{id}]");
        es.put("cmd_npc_spawn_failed", "&cNo se pudo crear una estructura segura aquí."); en.put("cmd_npc_spawn_failed", "&cCould not create a safe structure here.");
        es.put("cmd_npc_spawned", "&aNPC creado: &f{npc} &7({profession}) &8[{id}]"); en.put("cmd_npc_spawned", "&aNPC created: &f{npc} &7({profession}) &8[{id}]");
        // {count} and {location} are inserted as given, so the text form of the location is up to
        // the caller.
        es.put("cmd_settlement_created", "&aAldea creada con &f{count} &aNPCs en &f{location}&a."); en.put("cmd_settlement_created", "&aSettlement created with &f{count} &aNPCs at &f{location}&a.");
        es.put("cmd_npc_not_found", "&cNPC no encontrado."); en.put("cmd_npc_not_found", "&cNPC not found.");
        es.put("cmd_npc_info_name", "&aNPC: &f{npc} &8({id})"); en.put("cmd_npc_info_name", "&aNPC: &f{npc} &8({id})");
        es.put("cmd_npc_info_profession", "&7Profesión: &f{profession} &7| Personalidad: &f{personality}"); en.put("cmd_npc_info_profession", "&7Profession: &f{profession} &7| Personality: &f{personality}");
        // Coordinates go through String.valueOf, so the caller decides whether block or exact
        // coordinates appear.
        es.put("cmd_npc_info_location", "&7Mundo: &f{world} &7| X/Y/Z: &f{x}/{y}/{z}"); en.put("cmd_npc_info_location", "&7World: &f{world} &7| X/Y/Z: &f{x}/{y}/{z}");
        es.put("cmd_npc_info_relationship", "&7Relación contigo: &d{value}"); en.put("cmd_npc_info_relationship", "&7Relationship with you: &d{value}");
        es.put("cmd_npc_info_reputation", "&7Reputación de su aldea contigo: &6{value} &8({settlement})"); en.put("cmd_npc_info_reputation", "&7Settlement reputation with you: &6{value} &8({settlement})");
        es.put("cmd_npc_info_no_settlement", "&7Reputación de aldea: &8no pertenece a ninguna aldea"); en.put("cmd_npc_info_no_settlement", "&7Settlement reputation: &8not part of a settlement");
        es.put("cmd_npc_removed", "&eNPC eliminado: &f{npc} &7| bloques limpiados: &f{blocks}"); en.put("cmd_npc_removed", "&eNPC removed: &f{npc} &7| blocks cleaned: &f{blocks}");
        es.put("cmd_clear_warning", "&7Esto borra todos los NPCs de LivingRPG, sus misiones y las estructuras que LivingRPG generó para ellos (las construcciones de jugadores no se tocan)."); en.put("cmd_clear_warning", "&7This removes all LivingRPG NPCs, their quests and the structures LivingRPG generated for them (player builds are not touched).");
        es.put("cmd_clear_done", "&cLimpieza completa: &f{npcs} &cNPCs eliminados, &f{blocks} &cbloques limpiados, &f{orphans} &chuérfanos quitados."); en.put("cmd_clear_done", "&cClear complete: &f{npcs} &cNPCs removed, &f{blocks} &cblocks cleaned, &f{orphans} &corphans removed.");
        es.put("cmd_purge_done", "&aEntidades NPC huérfanas eliminadas: &f{count}"); en.put("cmd_purge_done", "&aOrphan NPC entities removed: &f{count}");
        es.put("cmd_npc_list_empty", "&7No hay NPCs de LivingRPG."); en.put("cmd_npc_list_empty", "&7There are no LivingRPG NPCs.");
        // {page} and {pages} are inserted as given; cmd_npc_list_next supplies the follow-up
        // command with {next}. No paging arithmetic happens here.
        es.put("cmd_npc_list_header", "&aNPCs de LivingRPG &7({count}) &8- página &f{page}&8/&f{pages}"); en.put("cmd_npc_list_header", "&aLivingRPG NPCs &7({count}) &8- page &f{page}&8/&f{pages}");
        es.put("cmd_npc_list_line", "&7- &f{npc} &8{id} &7{profession} &8{state} &7{world} {x} {y} {z}"); en.put("cmd_npc_list_line", "&7- &f{npc} &8{id} &7{profession} &8{state} &7{world} {x} {y} {z}");
        es.put("cmd_npc_list_next", "&7Siguiente página: &e/lrpg npc list {next}"); en.put("cmd_npc_list_next", "&7Next page: &e/lrpg npc list {next}");
        es.put("cmd_quest_list_header", "&aMisiones de LivingRPG &7({count}):"); en.put("cmd_quest_list_header", "&aLivingRPG quests &7({count}):");
        es.put("cmd_quest_list_line", "&7- &f{title} &8{id} &7{state} &7NPC=&f{npc}"); en.put("cmd_quest_list_line", "&7- &f{title} &8{id} &7{state} &7NPC=&f{npc}");
        es.put("cmd_player_not_found", "&cJugador no encontrado o desconectado."); en.put("cmd_player_not_found", "&cPlayer not found or offline.");
        es.put("cmd_repair_done", "&aReparados &f{count} &aobjeto(s) de &f{player}&a."); en.put("cmd_repair_done", "&aRepaired &f{count} &aitem(s) for &f{player}&a.");
        es.put("cmd_repair_notice", "&aUn admin ha reparado tus objetos dañados."); en.put("cmd_repair_notice", "&aAn admin repaired your damaged items.");
        // Settlement generation failure reasons.
        es.put("settlement_fail_area_full", "&cEsta zona ya tiene suficientes aldeas o NPCs. Aléjate más para expandir el mundo."); en.put("settlement_fail_area_full", "&cThis area already has enough settlements or NPCs. Move further away to expand the world.");
        // None of the settlement failure reasons take placeholders, so each renders the same
        // whatever arguments are passed.
        es.put("settlement_fail_max_npcs", "&cNo se pudo crear la aldea: ya se alcanzó el límite de NPCs."); en.put("settlement_fail_max_npcs", "&cCould not create the settlement: the NPC limit has been reached.");
        es.put("settlement_fail_structures_disabled", "&cNo se pudo crear la aldea: las estructuras están desactivadas."); en.put("settlement_fail_structures_disabled", "&cCould not create the settlement: structures are disabled.");
        es.put("settlement_fail_invalid_amount", "&cLa configuración de aldeas no permite crear al menos 2 NPCs."); en.put("settlement_fail_invalid_amount", "&cThe settlement settings do not allow creating at least 2 NPCs.");
        es.put("settlement_fail_no_space", "&cNo se encontró una zona segura cerca. Prueba en un terreno más abierto."); en.put("settlement_fail_no_space", "&cNo safe area was found nearby. Try more open terrain.");
        // Paged /lrpg help.
        es.put("help_header", "&8&m------&r &a&lLivingRPG &7ayuda &f{page}&7/&f{pages} &8&m------"); en.put("help_header", "&8&m------&r &a&lLivingRPG &7help &f{page}&7/&f{pages} &8&m------");
        // {usage} follows a fixed "/lrpg " prefix, so the value should not repeat the command
        // root. help_example and help_next below take {example} and {next}.
        es.put("help_line", "&e/lrpg {usage} &8- &7{description}"); en.put("help_line", "&e/lrpg {usage} &8- &7{description}");
        es.put("help_example", "&8   Ejemplo: &f{example}"); en.put("help_example", "&8   Example: &f{example}");
        es.put("help_next", "&7Más comandos: &e/lrpg help {next}"); en.put("help_next", "&7More commands: &e/lrpg help {next}");
        // The help_ description keys have no placeholders. They can be rendered and passed as the
        // {description} value of help_line.
        es.put("help_help", "Muestra esta ayuda."); en.put("help_help", "Shows this help.");
        es.put("help_lang", "Cambia tu idioma o vuelve al idioma global del servidor."); en.put("help_lang", "Change your language or follow the server language.");
        es.put("help_talk", "Habla con el NPC que estás mirando."); en.put("help_talk", "Talk to the NPC you are looking at.");
        es.put("help_cancel", "Termina tu conversación con un NPC."); en.put("help_cancel", "End your conversation with an NPC.");
        es.put("help_quests", "Muestra tus misiones activas y dónde volver."); en.put("help_quests", "Show your active quests and where to return.");
        es.put("help_admin", "Abre el menú de administración."); en.put("help_admin", "Open the admin menu.");
        es.put("help_status", "Estado rápido del plugin."); en.put("help_status", "Quick plugin status.");
        es.put("help_doctor", "Diagnóstico completo (servidor, integraciones, IA, base de datos, NPCs); fix repara NPCs bugueados."); en.put("help_doctor", "Full diagnosis (server, integrations, AI, database, NPCs); fix repairs bugged NPCs.");
        es.put("help_npc_spawn", "Crea un NPC con su estructura donde estás."); en.put("help_npc_spawn", "Create an NPC with its structure where you stand.");
        es.put("help_npc_generate", "Genera un NPC aleatorio cerca con las reglas seguras."); en.put("help_npc_generate", "Generate a random NPC nearby using the safe rules.");
        es.put("help_npc_settlement", "Genera una aldea con 2-10 NPCs cerca."); en.put("help_npc_settlement", "Generate a settlement with 2-10 NPCs nearby.");
        es.put("help_npc_auto", "Activa o desactiva la generación automática."); en.put("help_npc_auto", "Turn automatic generation on or off.");
        es.put("help_npc_list", "Lista los NPCs por páginas."); en.put("help_npc_list", "List NPCs page by page.");
        es.put("help_npc_info", "Información de un NPC (basta el inicio del ID)."); en.put("help_npc_info", "Information about an NPC (the start of the ID is enough).");
        es.put("help_npc_remove", "Elimina un NPC y la estructura que generó."); en.put("help_npc_remove", "Remove an NPC and the structure it generated.");
        es.put("help_npc_purge", "Quita entidades NPC huérfanas."); en.put("help_npc_purge", "Remove orphan NPC entities.");
        es.put("help_npc_clear", "Borra TODOS los NPCs y sus estructuras generadas."); en.put("help_npc_clear", "Remove ALL NPCs and their generated structures.");
        es.put("help_test", "Crea NPCs de prueba sin estructura."); en.put("help_test", "Create test NPCs without a structure.");
        es.put("help_lang_global", "Cambia el idioma global del servidor."); en.put("help_lang_global", "Change the server language.");
        es.put("help_groq", "Gestiona la IA del proveedor activo (Groq u openai-compatible). La clave de Groq, solo desde la consola."); en.put("help_groq", "Manage the AI of the active provider (Groq or openai-compatible). The Groq key only from the console.");
        es.put("help_repair", "Repara los objetos dañados de un jugador."); en.put("help_repair", "Repair a player's damaged items.");
        es.put("help_reload", "Recarga config.yml (incluida la integración con AuraSkills)."); en.put("help_reload", "Reload config.yml (AuraSkills integration included).");
        es.put("status_header", "&aEstado"); en.put("status_header", "&aStatus");
        // {autogen} and {groq} can take rendered fragments such as diag_on or diag_off, which
        // carry their own codes.
        es.put("status_line_version", "&7Versión: &f{version} &7| Auto-generación: {autogen} &7| IA: {groq}"); en.put("status_line_version", "&7Version: &f{version} &7| Auto-generation: {autogen} &7| AI: {groq}");
        es.put("status_line_counts", "&7NPCs: &f{npcs} &7| Entidades cargadas: &f{loaded} &7| Misiones: &f{quests}"); en.put("status_line_counts", "&7NPCs: &f{npcs} &7| Loaded entities: &f{loaded} &7| Quests: &f{quests}");
        // Takes {status}, {farmer} and {miner}; the arrow characters are literal text.
        es.put("status_line_aura", "&7AuraSkills: {status} &7| farmer→&f{farmer} &7| miner→&f{miner}"); en.put("status_line_aura", "&7AuraSkills: {status} &7| farmer→&f{farmer} &7| miner→&f{miner}");
        // status_ok is a fixed sentence while status_issues embeds {issues}; choosing between them
        // is left to the caller.
        es.put("status_ok", "&aDoctor: todo correcto en los chunks cargados."); en.put("status_ok", "&aDoctor: everything looks fine in loaded chunks.");
        es.put("status_issues", "&eDoctor: {issues} posible(s) problema(s). Usa &f/lrpg doctor&e."); en.put("status_issues", "&eDoctor: {issues} possible issue(s). Use &f/lrpg doctor&e.");
        es.put("doctor_header", "&a[LivingRPG Doctor] &7Diagnóstico"); en.put("doctor_header", "&a[LivingRPG Doctor] &7Diagnosis");
        // The two entity lines split seven counters between them. doctor_summary below repeats
        // them, plus {issues}, {registered} and {loaded}, in one compact string.
        es.put("doctor_entities_line1", "&7Huérfanos: &f{orphans} &7| Duplicados: &f{duplicates} &7| Sin entidad cargada: &f{missing}"); en.put("doctor_entities_line1", "&7Orphans: &f{orphans} &7| Duplicates: &f{duplicates} &7| Missing loaded entity: &f{missing}");
        es.put("doctor_entities_line2", "&7Lejos de casa: &f{far} &7| Casas inválidas: &f{homes}"); en.put("doctor_entities_line2", "&7Far from home: &f{far} &7| Invalid homes: &f{homes}");
        es.put("doctor_ok", "&aTodo parece correcto en los chunks cargados."); en.put("doctor_ok", "&aEverything looks fine in loaded chunks.");
        es.put("doctor_hint_fix", "&eUsa &f/lrpg doctor fix &epara limpiar huérfanos y duplicados y re-sincronizar NPCs."); en.put("doctor_hint_fix", "&eUse &f/lrpg doctor fix &eto clean orphans and duplicates and re-sync NPCs.");
        es.put("doctor_fix_header", "&a[LivingRPG Doctor] Reparación ejecutada."); en.put("doctor_fix_header", "&a[LivingRPG Doctor] Repair done.");
        es.put("doctor_fix_before", "&7Antes: &f{summary}"); en.put("doctor_fix_before", "&7Before: &f{summary}");
        es.put("doctor_fix_action", "&7Acción: &f{removed} &7entidades quitadas, &f{respawned} &7NPCs re-sincronizados."); en.put("doctor_fix_action", "&7Action: &f{removed} &7entities removed, &f{respawned} &7NPCs re-synced.");
        es.put("doctor_fix_after", "&7Después: &f{summary}"); en.put("doctor_fix_after", "&7After: &f{summary}");
        // A summary without leading & codes; rendered, it can be passed as {summary} to
        // doctor_fix_before and doctor_fix_after.
        es.put("doctor_summary", "problemas={issues}, registrados={registered}, cargados={loaded}, huérfanos={orphans}, duplicados={duplicates}, sin entidad={missing}, lejos={far}"); en.put("doctor_summary", "issues={issues}, registered={registered}, loaded={loaded}, orphans={orphans}, duplicates={duplicates}, missing={missing}, far={far}");
        // Diagnostic / status lines.
        es.put("diag_yes", "&así"); en.put("diag_yes", "&ayes");
        // diag_no, diag_on and diag_off read the same in both languages, while the Spanish
        // diag_yes just above is "&a" immediately followed by "sí". These short fragments carry
        // their own codes and can fill status slots in other templates.
        es.put("diag_no", "&cno"); en.put("diag_no", "&cno");
        es.put("diag_on", "&aON"); en.put("diag_on", "&aON");
        es.put("diag_off", "&cOFF"); en.put("diag_off", "&cOFF");
        es.put("diag_server", "&7Servidor: &f{server} &7{version}"); en.put("diag_server", "&7Server: &f{server} &7{version}");
        es.put("diag_paper", "&7Paper (o fork): {paper}"); en.put("diag_paper", "&7Paper (or fork): {paper}");
        es.put("diag_plugin", "&7LivingRPG: &f{version} &7| config-version: &f{config}"); en.put("diag_plugin", "&7LivingRPG: &f{version} &7| config-version: &f{config}");
        es.put("diag_schema", "&7Esquema de la base de datos: &f{schema}&7/&f{latest}"); en.put("diag_schema", "&7Database schema: &f{schema}&7/&f{latest}");
        es.put("diag_integrations", "&7Integraciones: {list}"); en.put("diag_integrations", "&7Integrations: {list}");
        // Three integration states, each formatting {name} (and {version} for the enabled state).
        // Rendered, they can be joined into the {list} value of diag_integrations.
        es.put("diag_integration_on", "&a{name} &2{version}"); en.put("diag_integration_on", "&a{name} &2{version}");
        es.put("diag_integration_disabled", "&e{name} (desactivado)"); en.put("diag_integration_disabled", "&e{name} (disabled)");
        es.put("diag_integration_missing", "&8{name} (no)"); en.put("diag_integration_missing", "&8{name} (no)");
        // Five placeholders; {status}, {ready} and {key} can take rendered fragments such as
        // diag_on or diag_key_saved.
        es.put("diag_ai", "&7IA (&f{provider}&7): {status} &7| Responde: {ready} &7| Clave: {key} &7| Modelo: &f{model}"); en.put("diag_ai", "&7AI (&f{provider}&7): {status} &7| Answering: {ready} &7| Key: {key} &7| Model: &f{model}");
        es.put("diag_key_saved", "&aguardada"); en.put("diag_key_saved", "&asaved");
        es.put("diag_key_missing", "&cno configurada"); en.put("diag_key_missing", "&cnot set");
        es.put("diag_auraskills", "&7AuraSkills: {status}"); en.put("diag_auraskills", "&7AuraSkills: {status}");
        es.put("diag_aura_active", "&aAPI activa"); en.put("diag_aura_active", "&aAPI active");
        es.put("diag_aura_missing", "&eno instalado"); en.put("diag_aura_missing", "&enot installed");
        es.put("diag_aura_disabled", "&7desactivado en config"); en.put("diag_aura_disabled", "&7disabled in config");
        es.put("diag_aura_error", "&cinstalado, pero su API no respondió"); en.put("diag_aura_error", "&cinstalled, but its API did not respond");
        // {size} is printed as given, so any unit has to be part of the value.
        es.put("diag_db_size", "&7Base de datos: &f{size}"); en.put("diag_db_size", "&7Database: &f{size}");
        es.put("diag_db_tables", "&7Misiones: &f{quests} &7| Memorias: &f{memories} &7| Bloques generados: &f{blocks}"); en.put("diag_db_tables", "&7Quests: &f{quests} &7| Memories: &f{memories} &7| Generated blocks: &f{blocks}");
        es.put("diag_npcs", "&7NPCs: &f{registered} &7en memoria, &f{saved} &7guardados, &f{loaded} &7entidades en el mundo"); en.put("diag_npcs", "&7NPCs: &f{registered} &7in memory, &f{saved} &7saved, &f{loaded} &7entities in the world");
        es.put("diag_autogen", "&7Generación automática: {status}"); en.put("diag_autogen", "&7Automatic generation: {status}");
        es.put("diag_issues_none", "&aSin problemas en los chunks cargados."); en.put("diag_issues_none", "&aNo issues in loaded chunks.");
        es.put("diag_issues", "&e{issues} posible(s) problema(s): usa /lrpg doctor fix."); en.put("diag_issues", "&e{issues} possible issue(s): use /lrpg doctor fix.");
        // Admin GUI.
        es.put("gui_title_main", "&2LivingRPG Admin"); en.put("gui_title_main", "&2LivingRPG Admin");
        // Inventory titles are colored after placeholders are filled like any other template, so
        // gui_title_list needs "page" and "pages" pairs.
        es.put("gui_title_create", "&2Crear NPC"); en.put("gui_title_create", "&2Create NPC");
        es.put("gui_title_list", "&2NPCs &8({page}/{pages})"); en.put("gui_title_list", "&2NPCs &8({page}/{pages})");
        es.put("gui_title_tests", "&5Probar misiones"); en.put("gui_title_tests", "&5Quest tests");
        es.put("gui_title_confirm_clear", "&4¿Eliminar TODOS los NPCs?"); en.put("gui_title_confirm_clear", "&4Remove ALL NPCs?");
        es.put("gui_title_confirm_remove", "&4¿Eliminar este NPC?"); en.put("gui_title_confirm_remove", "&4Remove this NPC?");
        es.put("gui_title_status", "&2Estado de LivingRPG"); en.put("gui_title_status", "&2LivingRPG status");
        es.put("gui_back", "&cVolver"); en.put("gui_back", "&cBack");
        es.put("gui_prev", "&ePágina anterior"); en.put("gui_prev", "&ePrevious page");
        es.put("gui_next", "&eSiguiente página"); en.put("gui_next", "&eNext page");
        es.put("gui_refresh", "&aActualizar"); en.put("gui_refresh", "&aRefresh");
        es.put("gui_page_info", "&7Página &f{page}&7/&f{pages} &8({count} NPCs)"); en.put("gui_page_info", "&7Page &f{page}&7/&f{pages} &8({count} NPCs)");
        es.put("gui_status_ok", "&aEstado: OK"); en.put("gui_status_ok", "&aStatus: OK");
        es.put("gui_status_warn", "&eEstado: revisar"); en.put("gui_status_warn", "&eStatus: check");
        // Lore values contain literal \n separators, so one template holds several lore lines; no
        // splitting happens here. Example: ("npcs", 4, "loaded", 4, "issues", 0) gives four
        // English lines, ending with "&eClick to see the full status.".
        es.put("gui_status_lore", "&7NPCs: &f{npcs}\n&7Entidades cargadas: &f{loaded}\n&7Problemas: &f{issues}\n&eClic para ver el estado completo."); en.put("gui_status_lore", "&7NPCs: &f{npcs}\n&7Loaded entities: &f{loaded}\n&7Issues: &f{issues}\n&eClick to see the full status.");
        // Status screen sections.
        es.put("gui_status_section_server", "&bServidor"); en.put("gui_status_section_server", "&bServer");
        // Status-screen section headings have no placeholders; the AI heading names one provider
        // in fixed text, unlike the ai_ keys near the end, which take {provider}.
        es.put("gui_status_section_plugin", "&aLivingRPG"); en.put("gui_status_section_plugin", "&aLivingRPG");
        es.put("gui_status_section_integrations", "&6Integraciones"); en.put("gui_status_section_integrations", "&6Integrations");
        es.put("gui_status_section_ai", "&dIA (Groq)"); en.put("gui_status_section_ai", "&dAI (Groq)");
        es.put("gui_status_section_auraskills", "&dAuraSkills"); en.put("gui_status_section_auraskills", "&dAuraSkills");
        es.put("gui_status_section_database", "&eBase de datos"); en.put("gui_status_section_database", "&eDatabase");
        es.put("gui_status_section_npcs", "&aNPCs"); en.put("gui_status_section_npcs", "&aNPCs");
        es.put("gui_aura_detected", "&dAuraSkills: detectado"); en.put("gui_aura_detected", "&dAuraSkills: detected");
        es.put("gui_aura_missing", "&eAuraSkills: no instalado"); en.put("gui_aura_missing", "&eAuraSkills: not installed");
        es.put("gui_aura_off", "&7AuraSkills: desactivado"); en.put("gui_aura_off", "&7AuraSkills: disabled");
        // {config} and {api} can take rendered fragments; gui_aura_api_on and gui_aura_api_off
        // just below are the table's own values for {api}.
        es.put("gui_aura_lore", "&7XP de skills al completar misiones.\n&7Configuración: {config}\n&7API: {api}\n&eClic para ver detalles."); en.put("gui_aura_lore", "&7Skill XP when quests are completed.\n&7Config: {config}\n&7API: {api}\n&eClick for details.");
        es.put("gui_aura_api_on", "&aactiva"); en.put("gui_aura_api_on", "&aactive");
        es.put("gui_aura_api_off", "&7no disponible"); en.put("gui_aura_api_off", "&7not available");
        // AuraSkills detail screen.
        es.put("gui_aura_header", "&d[LivingRPG] AuraSkills"); en.put("gui_aura_header", "&d[LivingRPG] AuraSkills");
        // Uses the same {config} and {api} placeholders as gui_aura_lore above, on one line.
        es.put("gui_aura_state", "&7Configuración: {config} &7| API: {api}"); en.put("gui_aura_state", "&7Config: {config} &7| API: {api}");
        es.put("gui_aura_install_hint", "&eInstala AuraSkills y reinicia el servidor para activar las recompensas de skills."); en.put("gui_aura_install_hint", "&eInstall AuraSkills and restart the server to enable skill rewards.");
        es.put("gui_aura_enable_hint", "&7Pon auraskills.enabled: true en config.yml y usa &f/lrpg reload&7."); en.put("gui_aura_enable_hint", "&7Set auraskills.enabled: true in config.yml and run &f/lrpg reload&7.");
        // The profession labels here are fixed English words in both languages; only the mapped
        // values are filled in.
        es.put("gui_aura_professions", "&7Profesiones: &ffarmer→{farmer} &7miner→&f{miner} &7fisherman→&f{fisherman}"); en.put("gui_aura_professions", "&7Professions: &ffarmer→{farmer} &7miner→&f{miner} &7fisherman→&f{fisherman}");
        es.put("gui_aura_combat", "&7NPCs de combate: &fhunter→{hunter} &7guard→&f{guard} &7alchemist→&f{alchemist}"); en.put("gui_aura_combat", "&7Combat NPCs: &fhunter→{hunter} &7guard→&f{guard} &7alchemist→&f{alchemist}");
        // {deliver}, {kill} and {boss} are separate XP values; the template adds no units beyond
        // the XP label.
        es.put("gui_aura_xp", "&7XP por misión de entrega: &f{deliver} &7| combate: &f{kill} &7| jefe: &f{boss}"); en.put("gui_aura_xp", "&7XP per delivery quest: &f{deliver} &7| combat: &f{kill} &7| boss: &f{boss}");
        es.put("gui_create", "&aCrear NPC"); en.put("gui_create", "&aCreate NPC");
        es.put("gui_create_lore", "&7Elige una profesión.\n&7Se crea donde estás."); en.put("gui_create_lore", "&7Choose a profession.\n&7It is created where you stand.");
        es.put("gui_create_profession_lore", "&7Clic para crearlo aquí."); en.put("gui_create_profession_lore", "&7Click to create it here.");
        es.put("gui_random", "&bGenerar aleatorio cerca"); en.put("gui_random", "&bGenerate random nearby");
        es.put("gui_random_lore", "&7Usa las reglas de generación segura."); en.put("gui_random_lore", "&7Uses the safe generation rules.");
        es.put("gui_list", "&eLista de NPCs"); en.put("gui_list", "&eNPC list");
        es.put("gui_list_lore", "&7{count} NPCs guardados.\n&7Ver, teletransportarte o eliminar."); en.put("gui_list_lore", "&7{count} saved NPCs.\n&7View, teleport or remove.");
        es.put("gui_list_entry_name", "&a{npc} &7[{profession}]"); en.put("gui_list_entry_name", "&a{npc} &7[{profession}]");
        // Five lines separated by \n; the click instructions are fixed text in the template.
        es.put("gui_list_entry_lore", "&7ID: &f{id}\n&7Mundo: &f{world}\n&7XYZ: &f{x} {y} {z}\n&eClic izquierdo: teletransportarte\n&cClic derecho: eliminar"); en.put("gui_list_entry_lore", "&7ID: &f{id}\n&7World: &f{world}\n&7XYZ: &f{x} {y} {z}\n&eLeft click: teleport\n&cRight click: remove");
        es.put("gui_autogen_on", "&aGeneración automática: ON"); en.put("gui_autogen_on", "&aAutomatic generation: ON");
        es.put("gui_autogen_off", "&cGeneración automática: OFF"); en.put("gui_autogen_off", "&cAutomatic generation: OFF");
        es.put("gui_autogen_lore", "&7Clic para activar/desactivar.\n&7Genera NPCs por el mundo."); en.put("gui_autogen_lore", "&7Click to toggle.\n&7Generates NPCs around the world.");
        es.put("gui_doctor_scan", "&bDoctor: escanear"); en.put("gui_doctor_scan", "&bDoctor: scan");
        es.put("gui_doctor_scan_lore", "&7Revisa duplicados, huérfanos,\n&7NPCs sin entidad y casas raras."); en.put("gui_doctor_scan_lore", "&7Checks duplicates, orphans,\n&7NPCs without entity and odd homes.");
        es.put("gui_doctor_fix", "&6Doctor: reparar"); en.put("gui_doctor_fix", "&6Doctor: repair");
        es.put("gui_doctor_fix_lore", "&7Limpia entidades huérfanas o duplicadas\n&7y re-sincroniza los NPCs guardados."); en.put("gui_doctor_fix_lore", "&7Removes orphan or duplicate entities\n&7and re-syncs saved NPCs.");
        es.put("gui_settlement", "&6Generar aldea RPG"); en.put("gui_settlement", "&6Generate RPG settlement");
        es.put("gui_settlement_lore", "&7Crea una plaza con 2-10 NPCs.\n&7Cada NPC llega con su estructura."); en.put("gui_settlement_lore", "&7Creates a plaza with 2-10 NPCs.\n&7Each NPC comes with its structure.");
        es.put("gui_tests", "&dProbar misiones"); en.put("gui_tests", "&dQuest tests");
        es.put("gui_tests_lore", "&7Genera jefes y oleadas\n&7donde estás.\n&7Incluye botón de limpieza."); en.put("gui_tests_lore", "&7Spawns bosses and waves\n&7where you stand.\n&7Includes a clean-up button.");
        es.put("gui_clear_all", "&cEliminar todos"); en.put("gui_clear_all", "&cRemove all");
        es.put("gui_clear_all_lore", "&7Borra NPCs, misiones y las estructuras\n&7generadas para ellos.\n&4Pide confirmación."); en.put("gui_clear_all_lore", "&7Removes NPCs, quests and the structures\n&7generated for them.\n&4Asks for confirmation.");
        es.put("gui_confirm_clear_yes", "&aSí, eliminar todo"); en.put("gui_confirm_clear_yes", "&aYes, remove everything");
        // {count} is inserted as given; the warning lines are fixed text.
        es.put("gui_confirm_clear_yes_lore", "&7Borra los &f{count} &7NPCs de LivingRPG,\n&7sus misiones y sus estructuras.\n&4No se puede deshacer."); en.put("gui_confirm_clear_yes_lore", "&7Removes all &f{count} &7LivingRPG NPCs,\n&7their quests and their structures.\n&4This cannot be undone.");
        es.put("gui_confirm_remove_yes", "&aSí, eliminar a {npc}"); en.put("gui_confirm_remove_yes", "&aYes, remove {npc}");
        es.put("gui_confirm_remove_yes_lore", "&7Borra el NPC, sus misiones\n&7y la estructura que generó.\n&4No se puede deshacer."); en.put("gui_confirm_remove_yes_lore", "&7Removes the NPC, its quests\n&7and the structure it generated.\n&4This cannot be undone.");
        es.put("gui_confirm_remove_info", "&7ID: &f{id}\n&7Mundo: &f{world}\n&7XYZ: &f{x} {y} {z}"); en.put("gui_confirm_remove_info", "&7ID: &f{id}\n&7World: &f{world}\n&7XYZ: &f{x} {y} {z}");
        es.put("gui_cancel", "&cCancelar"); en.put("gui_cancel", "&cCancel");
        es.put("gui_cancel_lore", "&7Volver sin borrar nada."); en.put("gui_cancel_lore", "&7Go back without removing anything.");
        // Test-mob menu ("Probar misiones"): boss/wave spawners and a cleanup button.
        es.put("gui_tests_clear", "&cLimpiar pruebas"); en.put("gui_tests_clear", "&cClear tests");
        // The test-mob lore below refers to this button by its text, "Limpiar pruebas" / "Clear
        // tests", so renaming it means editing gui_test_boss_lore and gui_test_wave_lore as well.
        es.put("gui_tests_clear_lore", "&7Elimina los jefes y oleadas\n&7creados desde este menú."); en.put("gui_tests_clear_lore", "&7Removes the bosses and waves\n&7created from this menu.");
        es.put("gui_test_boss", "&cJefe {name}"); en.put("gui_test_boss", "&cBoss {name}");
        // {name} is the only placeholder in the test boss and wave entries.
        es.put("gui_test_boss_lore", "&7Genera un jefe {name}\n&7con guardias y refuerzos donde estás.\n&8Usa Limpiar pruebas para quitarlo."); en.put("gui_test_boss_lore", "&7Spawns a {name} boss\n&7with guards and reinforcements where you stand.\n&8Use Clear tests to remove it.");
        es.put("gui_test_wave", "&6Oleada {name}"); en.put("gui_test_wave", "&6Wave {name}");
        es.put("gui_test_wave_lore", "&7Genera una oleada de {name}\n&7para probar botín y combate.\n&8Usa Limpiar pruebas para quitarla."); en.put("gui_test_wave_lore", "&7Spawns a {name} wave\n&7to test drops and combat.\n&8Use Clear tests to remove it.");
        es.put("gui_msg_random_ok", "&aNPC aleatorio creado con sus reglas de estructura."); en.put("gui_msg_random_ok", "&aRandom NPC created with its structure rules.");
        es.put("gui_msg_random_fail", "&cNo se encontró una zona segura para generar."); en.put("gui_msg_random_fail", "&cNo safe area was found to generate.");
        // {before} and {after} are two counts passed in; the template does not compare them.
        es.put("gui_msg_doctor_fix", "&7Problemas antes: &f{before} &7| después: &f{after}"); en.put("gui_msg_doctor_fix", "&7Issues before: &f{before} &7| after: &f{after}");
        es.put("gui_msg_teleported", "&aTeletransportado a &f{npc}&a."); en.put("gui_msg_teleported", "&aTeleported to &f{npc}&a.");
        es.put("gui_msg_test_boss", "&aJefe de prueba creado: &f{name}&a."); en.put("gui_msg_test_boss", "&aTest boss created: &f{name}&a.");
        es.put("gui_msg_test_wave", "&aOleada de prueba creada: &f{name}&a."); en.put("gui_msg_test_wave", "&aTest wave created: &f{name}&a.");
        es.put("gui_msg_tests_cleared", "&eMobs de prueba eliminados: &f{count}"); en.put("gui_msg_tests_cleared", "&eTest mobs removed: &f{count}");
        es.put("gui_doctor_report", "&a[LivingRPG Doctor] &7NPCs=&f{npcs} &7Entidades=&f{loaded} &7Problemas=&f{issues}"); en.put("gui_doctor_report", "&a[LivingRPG Doctor] &7NPCs=&f{npcs} &7Entities=&f{loaded} &7Issues=&f{issues}");
        es.put("npc_follow_too_far", "&a{npc}&7: No puedo alejarme más, podría perderme."); en.put("npc_follow_too_far", "&a{npc}&7: I cannot go any further, I might get lost.");
        // Two refusal reasons for building, neither with placeholders.
        es.put("structure_area_protected", "&cNo se puede construir ahí: la zona está fuera del borde del mundo o protegida por otro plugin."); en.put("structure_area_protected", "&cCannot build there: the area is outside the world border or protected by another plugin.");
        es.put("structure_area_entities", "&cNo se puede construir ahí: hay jugadores, mascotas, monturas, soportes de armadura o marcos en la zona."); en.put("structure_area_entities", "&cCannot build there: there are players, pets, mounts, armor stands or item frames in the area.");
        // Structure restore (undo) of an NPC's building.
        es.put("structure_restore_started", "&7Deshaciendo &f{blocks} &7bloques generados poco a poco para no congelar el servidor..."); en.put("structure_restore_started", "&7Undoing &f{blocks} &7generated blocks gradually so the server does not freeze...");
        // The restore-done line splits the work into {restored} and {skipped};
        // structure_restore_pending_world reports blocks in unloaded worlds by {blocks}.
        es.put("structure_restore_done", "&aEstructura deshecha: &f{restored} &abloques restaurados, &f{skipped} &arespetados porque un jugador los cambió o guardan algo suyo."); en.put("structure_restore_done", "&aStructure undone: &f{restored} &ablocks restored, &f{skipped} &aleft alone because a player changed them or they hold player items.");
        es.put("structure_restore_pending_world", "&eQuedan &f{blocks} &ebloques en mundos no cargados; se deshacen solos cuando se cargue el mundo."); en.put("structure_restore_pending_world", "&eThere are &f{blocks} &eblocks left in unloaded worlds; they will be undone automatically when the world loads.");
        // AI test results.
        es.put("ai_test_not_configured", "La IA está desactivada o sin configurar (revisa ai.provider, la clave y el modelo en config.yml)."); en.put("ai_test_not_configured", "AI is disabled or not configured (check ai.provider, the key and the model in config.yml).");
        // {model} is the only placeholder. This line and ai_test_not_configured just above carry
        // no & codes, unlike most templates, so they can be embedded whole as another message's
        // {error}.
        es.put("ai_test_empty", "Respuesta vacía del modelo {model}."); en.put("ai_test_empty", "Empty response from model {model}.");
        // Ending a dialogue conversation (farewell, walking away from the NPC, or silence).
        es.put("conversation_end_bye", "&7Te despides de &f{npc}&7. Tu chat vuelve a ser público."); en.put("conversation_end_bye", "&7You say goodbye to &f{npc}&7. Your chat is public again.");
        // The three end messages each take {npc}; conversation_too_far is the refusal shown before
        // a conversation starts.
        es.put("conversation_end_far", "&7Te has alejado de &f{npc}&7; la conversación termina y tu chat vuelve a ser público."); en.put("conversation_end_far", "&7You walked away from &f{npc}&7; the conversation ends and your chat is public again.");
        es.put("conversation_end_timeout", "&f{npc} &7ya no espera tu respuesta. Tu chat vuelve a ser público."); en.put("conversation_end_timeout", "&f{npc} &7is no longer waiting for your reply. Your chat is public again.");
        es.put("conversation_too_far", "&7Acércate más a &f{npc} &7para hablar."); en.put("conversation_too_far", "&7Get closer to &f{npc} &7to talk.");
        // Food requests.
        es.put("npc_food_has_food", "&f{npc}: &7Llevas comida encima. Guárdala bien antes de pedir más."); en.put("npc_food_has_food", "&f{npc}: &7You already carry food. Keep it safe before asking for more.");
        // None of the food replies needs more than {npc}; which one is shown is decided by the
        // caller.
        es.put("npc_food_on_ground", "&f{npc}: &7Hay comida tirada cerca. Recógela primero; no me engañas tan fácil."); en.put("npc_food_on_ground", "&f{npc}: &7There is food on the ground nearby. Pick that up first; you will not trick me that easily.");
        es.put("npc_food_cooldown", "&f{npc}: &7Ya te di provisiones hace poco. Tendrás que arreglártelas un rato."); en.put("npc_food_cooldown", "&f{npc}: &7I already gave you supplies recently. You will need to manage for a while.");
        es.put("npc_food_gift", "&f{npc}: &aToma, pero me debes un favor. No desperdicies la comida."); en.put("npc_food_gift", "&f{npc}: &aHere, but you owe me a favor. Do not waste the food.");
        // NPC rumours.
        es.put("npc_rumor_village", "&f{npc}: &7He oído movimiento de otra aldea cerca de &eX {x}, Z {z}&7. Pregunta por &f{other}&7 si llegas allí."); en.put("npc_rumor_village", "&f{npc}: &7I heard village activity near &eX {x}, Z {z}&7. Ask for &f{other}&7 if you reach it.");
        // The rumour templates mix location pairs ({x}, {z}) with a second NPC ({other});
        // npc_rumor_nothing and npc_rumor_boss_refused take only {npc}.
        es.put("npc_rumor_boss", "&f{npc}: &7No es seguro, pero se habla de una presencia fuerte por &eX {x}, Z {z}&7. Ve preparado."); en.put("npc_rumor_boss", "&f{npc}: &7Not certain, but people mention a strong presence around &eX {x}, Z {z}&7. Go prepared.");
        es.put("npc_rumor_boss_refused", "&f{npc}: &7Los rumores peligrosos no se comparten con cualquiera. Gánate un poco más la confianza de la aldea."); en.put("npc_rumor_boss_refused", "&f{npc}: &7Dangerous rumors are not shared with just anyone. Earn the village's trust first.");
        es.put("npc_rumor_mine", "&f{npc}: &7Si buscas minerales, prueba hacia &eX {x}, Z {z}&7. No es exacto, pero la piedra por ahí promete."); en.put("npc_rumor_mine", "&f{npc}: &7If you want ore, try toward &eX {x}, Z {z}&7. It is not exact, but the stone there looks promising.");
        es.put("npc_rumor_ask_other", "&f{npc}: &7Pregunta a &f{other}&7. A veces sabe cosas que los demás callan."); en.put("npc_rumor_ask_other", "&f{npc}: &7Ask &f{other}&7. Sometimes they know what others keep quiet.");
        es.put("npc_rumor_nothing", "&f{npc}: &7Hoy solo se habla del clima y de caminar con cuidado."); en.put("npc_rumor_nothing", "&f{npc}: &7Today people only talk about weather and walking carefully.");
        // Quest summaries and progress labels.
        es.put("quest_summary_return", "Vuelve: {x} {z}"); en.put("quest_summary_return", "Return: {x} {z}");
        // The summary and progress labels have no & codes except quest_progress_ready, so they can
        // be embedded in colored lines such as journal_lore_progress or questcmd_line.
        es.put("quest_summary_dimension", "Dimensión: {dimension}"); en.put("quest_summary_dimension", "Dimension: {dimension}");
        es.put("quest_dimension_hint", "&7Dimensión: &f{dimension}&7."); en.put("quest_dimension_hint", "&7Dimension: &f{dimension}&7.");
        es.put("quest_title_fallback", "Misión"); en.put("quest_title_fallback", "Quest");
        // Example: ("have", 5, "amount", 8, "item", "bread") gives "Deliver 5/8 bread" in English,
        // and "Entrega 5/8 bread" in Spanish unless the item name is localized first.
        es.put("quest_progress_deliver", "Entrega {have}/{amount} {item}"); en.put("quest_progress_deliver", "Deliver {have}/{amount} {item}");
        es.put("quest_progress_kill", "Mata {progress}/{amount} {entity} @ {x} {z}"); en.put("quest_progress_kill", "Kill {progress}/{amount} {entity} @ {x} {z}");
        es.put("quest_progress_custom_drop", "Recolecta {progress}/{amount} {item} @ {x} {z}"); en.put("quest_progress_custom_drop", "Collect {progress}/{amount} {item} @ {x} {z}");
        es.put("quest_progress_boss", "Derrota a {boss} @ {x} {z}"); en.put("quest_progress_boss", "Defeat {boss} @ {x} {z}");
        es.put("quest_progress_reach", "Explora el lugar @ {x} {z}"); en.put("quest_progress_reach", "Explore the place @ {x} {z}");
        es.put("quest_progress_ready", "&a(listo, vuelve con el NPC)"); en.put("quest_progress_ready", "&a(done, return to the NPC)");
        // Quest saving, abandoning and limits.
        es.put("quest_save_failed", "&cNo se pudo guardar la misión. No has perdido nada; inténtalo de nuevo en un momento."); en.put("quest_save_failed", "&cThe quest could not be saved. You lost nothing; try again in a moment.");
        // The penalty is shown as "-{penalty}", so the value is passed without its own sign; a
        // negative value would print with two minus signs.
        es.put("quest_abandoned", "&7Has abandonado &e{title}&7. A &f{npc} &7no le ha gustado (&c-{penalty} &7relación)."); en.put("quest_abandoned", "&7You abandoned &e{title}&7. &f{npc} &7did not like that (&c-{penalty} &7relationship).");
        es.put("quest_disabled", "&f{npc}: &7Ahora mismo no estoy repartiendo tareas."); en.put("quest_disabled", "&f{npc}: &7I am not handing out tasks right now.");
        es.put("quest_max_active", "&f{npc}: &7Ya llevas demasiados encargos (máximo {max}). Termina o abandona alguno antes de pedirme otro."); en.put("quest_max_active", "&f{npc}: &7You already have too many tasks (max {max}). Finish or abandon one before asking me for another.");
        // Exploration quests.
        es.put("quest_objective_reach", "&7Objetivo: &fExplora el lugar marcado al &e{direction} &7(unos {distance} bloques), cerca de &eX {x}, Z {z}&7."); en.put("quest_objective_reach", "&7Objective: &fExplore the marked place to the &e{direction} &7(about {distance} blocks), near &eX {x}, Z {z}&7.");
        // Like quest_objective_reach above, the {x} and {z} values are printed as passed.
        // {direction} there can take a rendered quest_dir_ word.
        es.put("quest_reach_pending", "&f{npc}: &7Todavía no has llegado al lugar. Está cerca de &eX {x}, Z {z}&7."); en.put("quest_reach_pending", "&f{npc}: &7You have not reached the place yet. It is near &eX {x}, Z {z}&7.");
        es.put("quest_reach_arrived", "&aHas llegado al lugar de &e{title}&a."); en.put("quest_reach_arrived", "&aYou reached the place for &e{title}&a.");
        es.put("quest_reach_description", "Ve al lugar que te indico al {direction}, a unos {distance} bloques, y vuelve a contarme qué viste."); en.put("quest_reach_description", "Go to the place I point out to the {direction}, about {distance} blocks away, and come back to tell me what you saw.");
        // Exploration quest titles, three per profession that offers them.
        es.put("quest_reach_title_traveler_1", "Exploración: El camino olvidado"); en.put("quest_reach_title_traveler_1", "Exploration: The Forgotten Road");
        // Title keys end in _1 to _3 for each profession, so a caller can build them from a
        // profession name and an index. Only traveler, hunter and adventurer have entries in this
        // table.
        es.put("quest_reach_title_traveler_2", "Exploración: Un mirador lejano"); en.put("quest_reach_title_traveler_2", "Exploration: A Distant Lookout");
        es.put("quest_reach_title_traveler_3", "Exploración: Rumores del horizonte"); en.put("quest_reach_title_traveler_3", "Exploration: Rumors on the Horizon");
        es.put("quest_reach_title_hunter_1", "Exploración: Huellas frescas"); en.put("quest_reach_title_hunter_1", "Exploration: Fresh Tracks");
        es.put("quest_reach_title_hunter_2", "Exploración: El claro de caza"); en.put("quest_reach_title_hunter_2", "Exploration: The Hunting Clearing");
        es.put("quest_reach_title_hunter_3", "Exploración: Guarida sospechosa"); en.put("quest_reach_title_hunter_3", "Exploration: Suspicious Den");
        es.put("quest_reach_title_adventurer_1", "Exploración: Tierra sin mapa"); en.put("quest_reach_title_adventurer_1", "Exploration: Unmapped Land");
        es.put("quest_reach_title_adventurer_2", "Exploración: El campamento abandonado"); en.put("quest_reach_title_adventurer_2", "Exploration: The Abandoned Camp");
        es.put("quest_reach_title_adventurer_3", "Exploración: Señales en la colina"); en.put("quest_reach_title_adventurer_3", "Exploration: Signs on the Hill");
        // Compass directions.
        es.put("quest_dir_n", "norte"); en.put("quest_dir_n", "north");
        // Eight compass points. The quest_dir_ set is lowercase without hyphens, while the
        // journal_dir_ set below uses forms like "north-east", so in English the two sets are not
        // interchangeable.
        es.put("quest_dir_ne", "noreste"); en.put("quest_dir_ne", "northeast");
        es.put("quest_dir_e", "este"); en.put("quest_dir_e", "east");
        es.put("quest_dir_se", "sureste"); en.put("quest_dir_se", "southeast");
        es.put("quest_dir_s", "sur"); en.put("quest_dir_s", "south");
        es.put("quest_dir_sw", "suroeste"); en.put("quest_dir_sw", "southwest");
        es.put("quest_dir_w", "oeste"); en.put("quest_dir_w", "west");
        es.put("quest_dir_nw", "noroeste"); en.put("quest_dir_nw", "northwest");
        // Quest journal GUI.
        es.put("journal_title", "&2Diario de misiones"); en.put("journal_title", "&2Quest Journal");
        // Only the paged title takes {page} and {pages}; journal_title has no placeholders.
        es.put("journal_title_paged", "&2Diario de misiones &8({page}/{pages})"); en.put("journal_title_paged", "&2Quest Journal &8({page}/{pages})");
        es.put("journal_empty_name", "&7No tienes misiones activas"); en.put("journal_empty_name", "&7You have no active quests");
        es.put("journal_empty_lore", "&8Habla con los NPC de las aldeas para conseguir trabajo."); en.put("journal_empty_lore", "&8Talk to settlement NPCs to find work.");
        es.put("journal_quest_name_numbered", "&e#{number} &f{quest}"); en.put("journal_quest_name_numbered", "&e#{number} &f{quest}");
        es.put("journal_quest_name", "&f{quest}"); en.put("journal_quest_name", "&f{quest}");
        es.put("journal_lore_description", "&8{text}"); en.put("journal_lore_description", "&8{text}");
        es.put("journal_lore_giver", "&7Encargada por: &f{npc}"); en.put("journal_lore_giver", "&7Given by: &f{npc}");
        es.put("journal_lore_progress", "&7Progreso: &a{progress}"); en.put("journal_lore_progress", "&7Progress: &a{progress}");
        es.put("journal_lore_target", "&7Objetivo: {hint}"); en.put("journal_lore_target", "&7Target: {hint}");
        // Two reward lines: this one includes {amount} and {item}, and journal_lore_reward_xp just
        // below is for XP-only rewards and omits them.
        es.put("journal_lore_reward", "&7Recompensa: &a{amount} {item} &7+ &b{xp} XP &7+ &d{relationship} relación"); en.put("journal_lore_reward", "&7Reward: &a{amount} {item} &7+ &b{xp} XP &7+ &d{relationship} relationship");
        es.put("journal_lore_reward_xp", "&7Recompensa: &b{xp} XP &7+ &d{relationship} relación"); en.put("journal_lore_reward_xp", "&7Reward: &b{xp} XP &7+ &d{relationship} relationship");
        es.put("journal_lore_tracked", "&b» Rastreando esta misión"); en.put("journal_lore_tracked", "&b» Tracking this quest");
        es.put("journal_lore_click_track", "&eClic izquierdo: &frastrear con brújula"); en.put("journal_lore_click_track", "&eLeft click: &ftrack with a compass");
        es.put("journal_lore_click_retrack", "&eClic izquierdo: &factualizar la brújula"); en.put("journal_lore_click_retrack", "&eLeft click: &frefresh the compass");
        es.put("journal_lore_click_abandon", "&cClic derecho: &fabandonar"); en.put("journal_lore_click_abandon", "&cRight click: &fabandon");
        es.put("journal_unknown_npc", "desconocido"); en.put("journal_unknown_npc", "unknown");
        es.put("journal_target_unknown", "&8sin ubicación conocida"); en.put("journal_target_unknown", "&8no known location");
        es.put("journal_target_other_world", "&6en otra dimensión (&f{world}&6)"); en.put("journal_target_other_world", "&6in another dimension (&f{world}&6)");
        es.put("journal_target_here", "&aestás en la zona"); en.put("journal_target_here", "&ayou are in the area");
        // {distance} and {direction} are filled as given. In English the direction follows
        // "blocks" with no preposition, so a rendered journal_dir_ word fits directly.
        es.put("journal_target_distance", "&f{distance} &7bloques al &f{direction}"); en.put("journal_target_distance", "&f{distance} &7blocks &f{direction}");
        es.put("journal_dir_n", "norte"); en.put("journal_dir_n", "north");
        es.put("journal_dir_ne", "noreste"); en.put("journal_dir_ne", "north-east");
        es.put("journal_dir_e", "este"); en.put("journal_dir_e", "east");
        es.put("journal_dir_se", "sureste"); en.put("journal_dir_se", "south-east");
        es.put("journal_dir_s", "sur"); en.put("journal_dir_s", "south");
        es.put("journal_dir_sw", "suroeste"); en.put("journal_dir_sw", "south-west");
        es.put("journal_dir_w", "oeste"); en.put("journal_dir_w", "west");
        es.put("journal_dir_nw", "noroeste"); en.put("journal_dir_nw", "north-west");
        // The world labels are identical in both languages.
        es.put("journal_world_nether", "Nether"); en.put("journal_world_nether", "Nether");
        es.put("journal_world_end", "End"); en.put("journal_world_end", "End");
        es.put("journal_info_name", "&aTu diario"); en.put("journal_info_name", "&aYour journal");
        es.put("journal_info_count", "&7Misiones activas: &f{count}"); en.put("journal_info_count", "&7Active quests: &f{count}");
        es.put("journal_info_tracked", "&7Rastreando: &f{quest}"); en.put("journal_info_tracked", "&7Tracking: &f{quest}");
        es.put("journal_info_hint", "&8También: /lrpg quest list | track <n> | abandon <n>"); en.put("journal_info_hint", "&8Also: /lrpg quest list | track <n> | abandon <n>");
        es.put("journal_none", "ninguna"); en.put("journal_none", "none");
        es.put("journal_prev", "&ePágina anterior"); en.put("journal_prev", "&ePrevious page");
        es.put("journal_next", "&ePágina siguiente"); en.put("journal_next", "&eNext page");
        es.put("journal_close", "&cCerrar"); en.put("journal_close", "&cClose");
        es.put("journal_untrack_name", "&bDejar de rastrear"); en.put("journal_untrack_name", "&bStop tracking");
        es.put("journal_untrack_lore", "&7Quita la brújula de rastreo."); en.put("journal_untrack_lore", "&7Removes the tracking compass.");
        // The confirm-screen texts have no placeholders; journal_abandoned and
        // journal_abandon_failed after them take {quest}.
        es.put("journal_confirm_title", "&4¿Abandonar misión?"); en.put("journal_confirm_title", "&4Abandon quest?");
        es.put("journal_confirm_yes", "&aSí, abandonar"); en.put("journal_confirm_yes", "&aYes, abandon it");
        es.put("journal_confirm_yes_lore", "&7Perderás el progreso de esta misión."); en.put("journal_confirm_yes_lore", "&7You will lose the progress of this quest.");
        es.put("journal_confirm_no", "&cNo, volver"); en.put("journal_confirm_no", "&cNo, go back");
        es.put("journal_abandoned", "&7Has abandonado &f{quest}&7."); en.put("journal_abandoned", "&7You abandoned &f{quest}&7.");
        es.put("journal_abandon_failed", "&cNo se pudo abandonar &f{quest}&c."); en.put("journal_abandon_failed", "&cCould not abandon &f{quest}&c.");
        es.put("journal_quest_gone", "&7Esa misión ya no está activa."); en.put("journal_quest_gone", "&7That quest is no longer active.");
        // The tracking compass.
        es.put("journal_compass_name", "&bRastreo: &f{quest}"); en.put("journal_compass_name", "&bTracking: &f{quest}");
        // The lore lines are fixed text; only the compass name above takes {quest}.
        es.put("journal_compass_lore_1", "&7Apunta al objetivo de la misión."); en.put("journal_compass_lore_1", "&7Points to the quest objective.");
        es.put("journal_compass_lore_2", "&8Si la tiras, desaparece."); en.put("journal_compass_lore_2", "&8It vanishes if you drop it.");
        // Combines {quest} and {hint}; {hint} can be a rendered journal_target_ string, which
        // brings its own codes.
        es.put("journal_actionbar", "&b{quest} &8| {hint}"); en.put("journal_actionbar", "&b{quest} &8| {hint}");
        es.put("journal_track_started", "&aAhora rastreas &f{quest}&a. Sigue la brújula."); en.put("journal_track_started", "&aNow tracking &f{quest}&a. Follow the compass.");
        es.put("journal_track_stopped", "&7Has dejado de rastrear la misión."); en.put("journal_track_stopped", "&7You stopped tracking the quest.");
        es.put("journal_track_no_target", "&7La misión &f{quest} &7no tiene una ubicación que rastrear."); en.put("journal_track_no_target", "&7The quest &f{quest} &7has no location to track.");
        es.put("journal_track_inventory_full", "&cNo tienes hueco en el inventario para la brújula de rastreo."); en.put("journal_track_inventory_full", "&cYou have no inventory space for the tracking compass.");
        es.put("journal_track_finished", "&7La misión &f{quest} &7ya no está activa. Rastreo terminado."); en.put("journal_track_finished", "&7The quest &f{quest} &7is no longer active. Tracking ended.");
        es.put("journal_track_dropped", "&7Tiraste la brújula: se desvanece y el rastreo termina."); en.put("journal_track_dropped", "&7You dropped the compass: it fades away and tracking ends.");
        // /lrpg quest command.
        es.put("questcmd_usage", "&7Uso: &f/lrpg quest &8[&flist&8|&fabandon <n>&8|&ftrack <n>&8|&funtrack&8]"); en.put("questcmd_usage", "&7Usage: &f/lrpg quest &8[&flist&8|&fabandon <n>&8|&ftrack <n>&8|&funtrack&8]");
        // The usage strings spell out the subcommands literally, so renaming a subcommand means
        // editing these texts by hand.
        es.put("questcmd_usage_abandon", "&7Uso: &f/lrpg quest abandon <número|id>"); en.put("questcmd_usage_abandon", "&7Usage: &f/lrpg quest abandon <number|id>");
        es.put("questcmd_usage_track", "&7Uso: &f/lrpg quest track <número>"); en.put("questcmd_usage_track", "&7Usage: &f/lrpg quest track <number>");
        es.put("questcmd_usage_admin", "&7Admin: &f/lrpg quest admin list <jugador> &8| &fadmin abandon <jugador> <n> &8| &fadmin all"); en.put("questcmd_usage_admin", "&7Admin: &f/lrpg quest admin list <player> &8| &fadmin abandon <player> <n> &8| &fadmin all");
        es.put("questcmd_players_only", "&cEste comando solo lo pueden usar jugadores."); en.put("questcmd_players_only", "&cOnly players can use this command.");
        es.put("questcmd_none", "&7No tienes misiones activas."); en.put("questcmd_none", "&7You have no active quests.");
        es.put("questcmd_header", "&aMisiones activas &7({count}):"); en.put("questcmd_header", "&aActive quests &7({count}):");
        // {tracked} comes right after {hint} with no separator. It works with the rendered
        // questcmd_tracked_marker, which starts with a space, or with an empty string.
        es.put("questcmd_line", "&e#{number} &f{quest} &8- &a{progress} &8| &7{npc} &8| {hint}{tracked} &8[{id}]"); en.put("questcmd_line", "&e#{number} &f{quest} &8- &a{progress} &8| &7{npc} &8| {hint}{tracked} &8[{id}]");
        es.put("questcmd_tracked_marker", " &b(rastreada)"); en.put("questcmd_tracked_marker", " &b(tracked)");
        es.put("questcmd_footer", "&8Usa /lrpg quest para abrir el diario."); en.put("questcmd_footer", "&8Use /lrpg quest to open the journal.");
        es.put("questcmd_not_found", "&cNo encuentro la misión &f{ref}&c. Usa /lrpg quest list."); en.put("questcmd_not_found", "&cQuest &f{ref} &cnot found. Use /lrpg quest list.");
        es.put("questcmd_not_tracking", "&7No estás rastreando ninguna misión."); en.put("questcmd_not_tracking", "&7You are not tracking any quest.");
        es.put("questcmd_player_offline", "&cEl jugador &f{player} &cno está conectado."); en.put("questcmd_player_offline", "&cPlayer &f{player} &cis not online.");
        es.put("questcmd_admin_header", "&aMisiones activas de &f{player} &7({count}):"); en.put("questcmd_admin_header", "&aActive quests of &f{player} &7({count}):");
        es.put("questcmd_admin_none", "&f{player} &7no tiene misiones activas."); en.put("questcmd_admin_none", "&f{player} &7has no active quests.");
        es.put("questcmd_admin_abandoned", "&7Misión &f{quest} &7abandonada para &f{player}&7."); en.put("questcmd_admin_abandoned", "&7Quest &f{quest} &7abandoned for &f{player}&7.");
        es.put("questcmd_abandoned_by_admin", "&7Un administrador ha retirado tu misión &f{quest}&7."); en.put("questcmd_abandoned_by_admin", "&7An administrator removed your quest &f{quest}&7.");
        es.put("questcmd_admin_all_header", "&aTodas las misiones guardadas &7({count}):"); en.put("questcmd_admin_all_header", "&aAll stored quests &7({count}):");
        es.put("questcmd_admin_all_line", "&7- &f{quest} &8{id} &7{state} &7NPC=&f{npc} &7jugador=&f{player}"); en.put("questcmd_admin_all_line", "&7- &f{quest} &8{id} &7{state} &7NPC=&f{npc} &7player=&f{player}");
        // PlaceholderAPI values.
        es.put("papi_none", "Ninguna"); en.put("papi_none", "None");
        // The papi_ values carry no & codes; papi_rep_ gives five reputation tiers from hated to
        // honored.
        es.put("papi_rep_none", "Sin asentamiento cercano"); en.put("papi_rep_none", "No nearby settlement");
        es.put("papi_rep_hated", "Enemigo"); en.put("papi_rep_hated", "Enemy");
        es.put("papi_rep_distrusted", "Desconfiado"); en.put("papi_rep_distrusted", "Distrusted");
        es.put("papi_rep_neutral", "Neutral"); en.put("papi_rep_neutral", "Neutral");
        es.put("papi_rep_respected", "Apreciado"); en.put("papi_rep_respected", "Respected");
        es.put("papi_rep_honored", "Héroe"); en.put("papi_rep_honored", "Hero");
        // Dark-guard payment message pieces and justice-state messages.
        es.put("justice_option_line", "&7{index}. &e{amount}x {item}"); en.put("justice_option_line", "&7{index}. &e{amount}x {item}");
        // Example: justice_option_line with ("index", 1, "amount", 4, "item", "emerald") gives
        // "&71. &e4x emerald"; several rendered lines can be joined into the {options} of
        // justice_payment_prompt, with justice_no_options for the empty case.
        es.put("justice_no_options", "ningún objeto"); en.put("justice_no_options", "no item");
        // {seconds} is printed as given.
        es.put("justice_not_enough_time", "&8Guardia oscuro: &eNo llevas suficiente. Tienes {seconds} segundos. Te seguiremos hasta que pagues."); en.put("justice_not_enough_time", "&8Dark Guard: &eYou do not have enough. You have {seconds} seconds. We will follow you until you pay.");
        es.put("justice_wanted_rejoin", "&8Guardia oscuro: &cSe busca. &7Tu caso sigue abierto; la guardia vendrá a por ti en unos segundos."); en.put("justice_wanted_rejoin", "&8Dark Guard: &cWanted. &7Your case is still open; the guard will come for you in a few seconds.");
        es.put("justice_wanted_left_world", "&8&oSe busca: &7la guardia no puede seguirte hasta aquí, pero tu caso sigue abierto. Te esperarán a tu vuelta."); en.put("justice_wanted_left_world", "&8&oWanted: &7the guard cannot follow you here, but your case is still open. They will wait for your return.");
        es.put("justice_wanted_found", "&8Guardia oscuro: &cTe hemos encontrado. Tu deuda sigue pendiente."); en.put("justice_wanted_found", "&8Dark Guard: &cWe found you. Your debt is still pending.");
        es.put("justice_death_wanted", "&8Guardia oscuro: &7Morir no salda tu deuda. Seguiremos buscándote."); en.put("justice_death_wanted", "&8Dark Guard: &7Dying does not settle your debt. We will keep looking for you.");
        es.put("justice_death_unpaid", "&7La aldea recordará que caíste sin pagar tu multa."); en.put("justice_death_unpaid", "&7The village will remember that you fell without paying your fine.");
        es.put("justice_pardoned_player", "&8Guardia oscuro: &aHas sido perdonado. Tu caso queda cerrado."); en.put("justice_pardoned_player", "&8Dark Guard: &aYou have been pardoned. Your case is closed.");
        // /lrpg justice (list / pardon / clear).
        es.put("justice_usage", "&cUso: /lrpg justice list | pardon <jugador> | clear"); en.put("justice_usage", "&cUsage: /lrpg justice list | pardon <player> | clear");
        // {count} is the only placeholder in the list header.
        es.put("justice_list_header", "&6[LivingRPG] Casos de justicia abiertos: &f{count}"); en.put("justice_list_header", "&6[LivingRPG] Open justice cases: &f{count}");
        // {extra} comes at the end with no separator, matching justice_list_offline and
        // justice_list_wanted, which both start with a space; an empty string leaves the line
        // unchanged.
        es.put("justice_list_entry", "&7- &f{player} &8| &7{state} &8| &f{settlement} &8| &7puntos: &f{points} &8| &7guardias: &f{guards}{extra}"); en.put("justice_list_entry", "&7- &f{player} &8| &7{state} &8| &f{settlement} &8| &7points: &f{points} &8| &7guards: &f{guards}{extra}");
        es.put("justice_list_offline", " &8(desconectado)"); en.put("justice_list_offline", " &8(offline)");
        es.put("justice_list_wanted", " &8(se busca)"); en.put("justice_list_wanted", " &8(wanted)");
        es.put("justice_state_demanding", "exige pago"); en.put("justice_state_demanding", "demanding payment");
        es.put("justice_state_paying", "pagando"); en.put("justice_state_paying", "paying");
        es.put("justice_state_hostile", "hostil"); en.put("justice_state_hostile", "hostile");
        // {player} is the only placeholder in the pardon messages; the English "done" line adds a
        // possessive right after it.
        es.put("justice_pardon_done", "&a[LivingRPG] Caso de {player} perdonado."); en.put("justice_pardon_done", "&a[LivingRPG] {player}'s case was pardoned.");
        es.put("justice_pardon_none", "&e[LivingRPG] {player} no tiene ningún caso abierto."); en.put("justice_pardon_none", "&e[LivingRPG] {player} has no open case.");
        es.put("justice_clear_done", "&a[LivingRPG] Guardias eliminadas: &f{count}&a. Los casos abiertos volverán a llamar a la guardia."); en.put("justice_clear_done", "&a[LivingRPG] Guards removed: &f{count}&a. Open cases will call the guard again.");
        // Reputation titles.
        es.put("rep_title_outlaw", "&4Proscrito"); en.put("rep_title_outlaw", "&4Outlaw");
        // Unlike the papi_rep_ texts, these titles carry & codes, so they suit the {title} value
        // of rep_nearest, rep_entry and settlement_enter_subtitle.
        es.put("rep_title_distrusted", "&cDesconfiado"); en.put("rep_title_distrusted", "&cDistrusted");
        es.put("rep_title_neutral", "&7Neutral"); en.put("rep_title_neutral", "&7Neutral");
        es.put("rep_title_respected", "&aRespetado"); en.put("rep_title_respected", "&aRespected");
        es.put("rep_title_hero", "&6Héroe"); en.put("rep_title_hero", "&6Hero");
        // Hero welcome; supports {player} and {settlement}.
        es.put("rep_hero_welcome", "&6¡Bienvenido, {player}! &7En {settlement}&7 te reciben como a un &6héroe&7."); en.put("rep_hero_welcome", "&6Welcome, {player}! &7{settlement}&7 greets you as a &6hero&7.");
        // Outlaw dialogue refusal.
        es.put("rep_outlaw_no_missions", "&f{npc}: &cNo doy trabajo a proscritos. Vete de esta aldea."); en.put("rep_outlaw_no_missions", "&f{npc}: &cI do not give work to outlaws. Leave this village.");
        // Settlement labels for reputation messages; {id} is the internal id.
        es.put("rep_settlement_label", "aldea de {npc} &8({id})"); en.put("rep_settlement_label", "{npc}'s village &8({id})");
        // When the owning NPC is unknown, only {id} remains. The two languages order the label
        // differently: English puts the NPC name first, Spanish after "aldea de".
        es.put("rep_settlement_unknown", "aldea &8({id})"); en.put("rep_settlement_unknown", "village &8({id})");
        // /lrpg rep: reputation per settlement.
        es.put("rep_header", "&6[LivingRPG] Tu reputación en las aldeas:"); en.put("rep_header", "&6[LivingRPG] Your village reputation:");
        // {settlement} can be a rendered rep_settlement_label, and {title} a rendered rep_title_
        // value; both bring their own codes.
        es.put("rep_nearest", "&7Aldea más cercana: &f{settlement}&7 → &6{value} &7({title}&7)"); en.put("rep_nearest", "&7Nearest village: &f{settlement}&7 → &6{value} &7({title}&7)");
        es.put("rep_no_nearest", "&7No estás cerca de ninguna aldea."); en.put("rep_no_nearest", "&7You are not near any village.");
        es.put("rep_entry", "&7- &f{settlement}&7: &6{value} &7({title}&7)"); en.put("rep_entry", "&7- &f{settlement}&7: &6{value} &7({title}&7)");
        es.put("rep_none", "&7Todavía no tienes reputación en ninguna aldea."); en.put("rep_none", "&7You do not have reputation in any village yet.");
        es.put("rep_other_header", "&6[LivingRPG] Reputación de {player}:"); en.put("rep_other_header", "&6[LivingRPG] Reputation of {player}:");
        // {value} is inserted as given; the reset line states 0 as fixed text.
        es.put("rep_set_done", "&a[LivingRPG] Reputación de {player} en {settlement}&a: &6{value}&a."); en.put("rep_set_done", "&a[LivingRPG] {player}'s reputation in {settlement}&a: &6{value}&a.");
        es.put("rep_reset_done", "&a[LivingRPG] Reputación de {player} en {settlement}&a reiniciada a 0."); en.put("rep_reset_done", "&a[LivingRPG] {player}'s reputation in {settlement}&a reset to 0.");
        es.put("rep_usage", "&cUso: /lrpg rep [jugador] [aldea] get | set <n> | reset"); en.put("rep_usage", "&cUsage: /lrpg rep [player] [village] get | set <n> | reset");
        es.put("rep_player_not_found", "&c[LivingRPG] Jugador no encontrado: {player}"); en.put("rep_player_not_found", "&c[LivingRPG] Player not found: {player}");
        es.put("rep_settlement_not_found", "&c[LivingRPG] Aldea no encontrada. Indica su id (o el inicio) o acércate a ella."); en.put("rep_settlement_not_found", "&c[LivingRPG] Village not found. Give its id (or its start) or stand near it.");
        // The -100 to 100 range appears only in the message text; nothing in this class checks it.
        es.put("rep_invalid_number", "&c[LivingRPG] Número no válido: {value} (debe estar entre -100 y 100)."); en.put("rep_invalid_number", "&c[LivingRPG] Invalid number: {value} (must be between -100 and 100).");
        // More /lrpg help entries.
        es.put("help_quest_journal", "Diario de misiones: ver, rastrear con brújula o abandonar."); en.put("help_quest_journal", "Quest journal: view, track with a compass or abandon.");
        // More help descriptions without placeholders, usable as help_line's {description}.
        es.put("help_rep_self", "Tu reputación y título en las aldeas que conoces."); en.put("help_rep_self", "Your reputation and title in the villages you know.");
        es.put("help_rep", "Ver o cambiar la reputación de un jugador."); en.put("help_rep", "View or change a player's reputation.");
        es.put("help_justice", "Casos de justicia: listar, perdonar o quitar guardias atascadas."); en.put("help_justice", "Justice cases: list, pardon or remove stuck guards.");
        // World restriction and the End.
        es.put("generation_world_not_allowed", "&cLa generación de NPCs y aldeas no está permitida en este mundo (revisa &fnpc-generation.worlds&c)."); en.put("generation_world_not_allowed", "&cNPC and settlement generation is not allowed in this world (check &fnpc-generation.worlds&c).");
        // No placeholders; the world-restriction line above names the config key in its text.
        es.put("generation_end_blocked", "&cEn el End no se generan casas ni aldeas."); en.put("generation_end_blocked", "&cHouses and settlements are never generated in the End.");
        es.put("generation_structures_disabled", "&cNo se pudo crear el NPC: las estructuras están desactivadas y son obligatorias."); en.put("generation_structures_disabled", "&cCould not create the NPC: structures are disabled but required.");
        // NPC lifecycle: death, mourning, revival and respawn.
        es.put("npc_died_mourning", "&7[LivingRPG] Los vecinos lloran a &f{npc}&7. Su casa quedará vacía hasta que vuelva (unos {minutes} min)."); en.put("npc_died_mourning", "&7[LivingRPG] The neighbours mourn &f{npc}&7. Their house stays empty until they return (about {minutes} min).");
        // {minutes} is printed as given; the wording "unos" / "about" suits a rounded value.
        es.put("npc_died_quest_paused", "&eTu misión &f{title}&e con &f{npc}&e queda en pausa: podrás entregársela cuando vuelva (unos {minutes} min)."); en.put("npc_died_quest_paused", "&eYour quest &f{title}&e for &f{npc}&e is on hold: you can hand it in when they return (about {minutes} min).");
        es.put("npc_respawned", "&a[LivingRPG] &f{npc}&a ha vuelto a su casa."); en.put("npc_respawned", "&a[LivingRPG] &f{npc}&a is back home.");
        es.put("npc_respawned_quest", "&f{npc}&a ha vuelto: ya puedes entregarle &f{title}&a."); en.put("npc_respawned_quest", "&f{npc}&a is back: you can hand in &f{title}&a now.");
        es.put("npc_removed_quest_closed", "&eLa misión &f{title}&e se ha cerrado: &f{npc}&e ya no está en este mundo. No pierdes relación."); en.put("npc_removed_quest_closed", "&eThe quest &f{title}&e was closed: &f{npc}&e is no longer in this world. You lose no relationship.");
        // /lrpg npc revive.
        es.put("cmd_npc_info_dead", "&cCaído: &7reaparece en unos &f{minutes} min &8(/lrpg npc revive {id})"); en.put("cmd_npc_info_dead", "&cFallen: &7returns in about &f{minutes} min &8(/lrpg npc revive {id})");
        // {minutes} and {id} in cmd_npc_info_dead are inserted as given, with the id placed inside
        // the suggested revive command.
        es.put("cmd_npc_revived", "&a{npc} ha reaparecido en su casa."); en.put("cmd_npc_revived", "&a{npc} has returned to their house.");
        es.put("cmd_npc_not_dead", "&e{npc} no está caído."); en.put("cmd_npc_not_dead", "&e{npc} is not fallen.");
        es.put("help_npc_revive", "Hace reaparecer ya a un NPC caído."); en.put("help_npc_revive", "Bring a fallen NPC back right now.");
        // NPC id prefix errors.
        es.put("cmd_npc_id_too_short", "&cEscribe al menos {min} caracteres del id del NPC (mira /lrpg npc list)."); en.put("cmd_npc_id_too_short", "&cType at least {min} characters of the NPC id (see /lrpg npc list).");
        // {input} and {count} are plain values; cmd_npc_id_ambiguous_line formats each candidate
        // afterwards.
        es.put("cmd_npc_id_ambiguous", "&c'{input}' coincide con {count} NPC. Escribe más caracteres del id:"); en.put("cmd_npc_id_ambiguous", "&c'{input}' matches {count} NPCs. Type more characters of the id:");
        es.put("cmd_npc_id_ambiguous_line", "&7- &f{npc} &8{id} &7{world} {x} {y} {z}"); en.put("cmd_npc_id_ambiguous_line", "&7- &f{npc} &8{id} &7{world} {x} {y} {z}");
        // /lrpg npc remove confirmation.
        es.put("cmd_npc_remove_confirm", "&eVas a quitar para siempre a &f{npc} &8({id})&e en &f{world} {x} {y} {z}&e. Se desharán &f{blocks}&e bloques generados; sus misiones activas se cerrarán y se borrarán sus recuerdos."); en.put("cmd_npc_remove_confirm", "&eYou are about to remove &f{npc} &8({id})&e for good at &f{world} {x} {y} {z}&e. &f{blocks}&e generated blocks will be undone; its active quests will be closed and its memories deleted.");
        // {command} and {seconds} form the confirmation hint; db_prune_confirm_hint further down
        // uses the same wording and placeholders.
        es.put("cmd_npc_remove_confirm_hint", "&7Para confirmar escribe &f{command}&7 en los próximos {seconds} s."); en.put("cmd_npc_remove_confirm_hint", "&7To confirm, type &f{command}&7 within {seconds} s.");
        es.put("cmd_npc_remove_expired", "&cNo había nada que confirmar para ese NPC (o pasó el tiempo). Revisa los datos y vuelve a confirmar:"); en.put("cmd_npc_remove_expired", "&cThere was nothing to confirm for that NPC (or the time ran out). Check the details and confirm again:");
        // Database diagnostics and backup/pruning commands.
        es.put("help_db", "Base de datos: copia de seguridad, estadísticas y limpieza de datos huérfanos."); en.put("help_db", "Database: backup, statistics and cleanup of orphaned data.");
        // No placeholders; db_failed and db_backup_failed just below take {error} as given.
        es.put("db_busy", "&eYa hay una copia o una limpieza en marcha. Espera a que termine."); en.put("db_busy", "&eA backup or cleanup is already running. Wait for it to finish.");
        es.put("db_failed", "&cError de la base de datos: &f{error}"); en.put("db_failed", "&cDatabase error: &f{error}");
        es.put("db_backup_start", "&7Haciendo copia de seguridad de la base de datos..."); en.put("db_backup_start", "&7Backing up the database...");
        es.put("db_backup_done", "&aCopia guardada: &f{file} &7({size})"); en.put("db_backup_done", "&aBackup saved: &f{file} &7({size})");
        es.put("db_backup_failed", "&cNo se pudo hacer la copia: &f{error}"); en.put("db_backup_failed", "&cCould not make the backup: &f{error}");
        es.put("db_stats_header", "&6--- Base de datos de LivingRPG ---"); en.put("db_stats_header", "&6--- LivingRPG database ---");
        // Seven placeholders on one line: two sizes, the mode, and the schema pair
        // {version}/{latest}.
        es.put("db_stats_file", "&7Archivo: &f{size} &7| WAL: &f{wal} &7| Modo: &f{mode} &7| Esquema: &f{version}/{latest}"); en.put("db_stats_file", "&7File: &f{size} &7| WAL: &f{wal} &7| Mode: &f{mode} &7| Schema: &f{version}/{latest}");
        es.put("db_stats_tables", "&7Filas: &f{list}"); en.put("db_stats_tables", "&7Rows: &f{list}");
        // Counts for seven kinds of orphaned data on one line; db_stats_orphans_none is the
        // alternative line when there are none, and the caller chooses which one to show.
        es.put("db_stats_orphans", "&7Huérfanos: &f{memories}&7 recuerdos, &f{relationships}&7 relaciones, &f{quests}&7 misiones cerradas, &f{cooldowns}&7 esperas, &f{reputations}&7 reputaciones, &f{structures}&7 estructuras sin NPC (&f{blocks}&7 bloques). &8/lrpg db prune"); en.put("db_stats_orphans", "&7Orphans: &f{memories}&7 memories, &f{relationships}&7 relationships, &f{quests}&7 closed quests, &f{cooldowns}&7 cooldowns, &f{reputations}&7 reputations, &f{structures}&7 structures without an NPC (&f{blocks}&7 blocks). &8/lrpg db prune");
        es.put("db_stats_orphans_none", "&7Huérfanos: &aninguno"); en.put("db_stats_orphans_none", "&7Orphans: &anone");
        es.put("db_stats_active_orphans", "&e{count} misiones activas son de NPC que ya no existen; sus jugadores pueden abandonarlas en /lrpg quest."); en.put("db_stats_active_orphans", "&e{count} active quests belong to NPCs that no longer exist; their players can abandon them in /lrpg quest.");
        es.put("db_stats_backups", "&7Copias: &f{count} &7| Última: &f{latest}"); en.put("db_stats_backups", "&7Backups: &f{count} &7| Latest: &f{latest}");
        es.put("db_stats_backups_none", "&7Copias: &fninguna &8(/lrpg db backup)"); en.put("db_stats_backups_none", "&7Backups: &fnone &8(/lrpg db backup)");
        es.put("db_building_note", "&8Hay una aldea en construcción: sus bloques aún no tienen NPC y no se tocan."); en.put("db_building_note", "&8A settlement is being built: its blocks have no NPC yet and are left alone.");
        es.put("db_prune_nothing", "&aNo hay datos huérfanos que limpiar."); en.put("db_prune_nothing", "&aThere is no orphaned data to clean up.");
        es.put("db_prune_preview_header", "&eLa limpieza borraría:"); en.put("db_prune_preview_header", "&eThe cleanup would delete:");
        es.put("db_prune_preview", "&f{memories}&7 recuerdos y &f{relationships}&7 relaciones de NPC que ya no existen, &f{quests}&7 misiones cerradas y &f{cooldowns}&7 esperas de esos NPC, &f{reputations}&7 reputaciones de aldeas sin NPC y el registro de &f{structures}&7 estructuras sin NPC (&f{blocks}&7 bloques)."); en.put("db_prune_preview", "&f{memories}&7 memories and &f{relationships}&7 relationships of NPCs that no longer exist, &f{quests}&7 closed quests and &f{cooldowns}&7 cooldowns of those NPCs, &f{reputations}&7 reputations of villages without NPCs and the record of &f{structures}&7 structures without an NPC (&f{blocks}&7 blocks).");
        // Fixed text describing the cleanup to the player; this class neither performs nor checks
        // any of it.
        es.put("db_prune_preview_safe", "&7Antes se hace una copia de seguridad. Las casas se quedan en el mundo tal cual (solo se olvida su registro), las misiones activas y los NPC caídos no se tocan."); en.put("db_prune_preview_safe", "&7A backup is made first. Houses stay in the world as they are (only their record is forgotten); active quests and fallen NPCs are not touched.");
        es.put("db_prune_confirm_hint", "&7Para confirmar escribe &f{command}&7 en los próximos {seconds} s."); en.put("db_prune_confirm_hint", "&7To confirm, type &f{command}&7 within {seconds} s.");
        es.put("db_prune_expired", "&cNo hay ninguna limpieza pendiente de confirmar (o pasó el tiempo). Usa primero &f/lrpg db prune&c."); en.put("db_prune_expired", "&cThere is no cleanup waiting for confirmation (or the time ran out). Use &f/lrpg db prune&c first.");
        es.put("db_prune_backup", "&7Haciendo copia de seguridad antes de limpiar..."); en.put("db_prune_backup", "&7Making a backup before cleaning up...");
        es.put("db_prune_backup_failed", "&cNo se pudo hacer la copia, así que no se ha borrado nada: &f{error}"); en.put("db_prune_backup_failed", "&cThe backup failed, so nothing was deleted: &f{error}");
        es.put("db_prune_building", "&eHay una aldea en construcción: las estructuras sin NPC se dejan para otra vez."); en.put("db_prune_building", "&eA settlement is being built: structures without an NPC are left for another time.");
        // {file} is the backup name, inserted as given.
        es.put("db_prune_done", "&aLimpieza hecha. Copia previa: &f{file}"); en.put("db_prune_done", "&aCleanup done. Backup taken before: &f{file}");
        es.put("db_prune_removed", "&7Borrado: &f{memories}&7 recuerdos, &f{relationships}&7 relaciones, &f{quests}&7 misiones, &f{cooldowns}&7 esperas, &f{reputations}&7 reputaciones, &f{structures}&7 registros de estructura (&f{blocks}&7 bloques)."); en.put("db_prune_removed", "&7Deleted: &f{memories}&7 memories, &f{relationships}&7 relationships, &f{quests}&7 quests, &f{cooldowns}&7 cooldowns, &f{reputations}&7 reputations, &f{structures}&7 structure records (&f{blocks}&7 blocks).");
        es.put("diag_db_orphans", "&7Datos huérfanos: &f{memories}&7 recuerdos, &f{relationships}&7 relaciones, &f{quests}&7 misiones, &f{reputations}&7 reputaciones, &f{structures}&7 estructuras sin NPC. &8Limpia con /lrpg db prune"); en.put("diag_db_orphans", "&7Orphaned data: &f{memories}&7 memories, &f{relationships}&7 relationships, &f{quests}&7 quests, &f{reputations}&7 reputations, &f{structures}&7 structures without an NPC. &8Clean up with /lrpg db prune");
        es.put("diag_db_orphans_none", "&7Datos huérfanos: &aninguno"); en.put("diag_db_orphans_none", "&7Orphaned data: &anone");
        // Justice reason, structure protection and quest offer messages.
        es.put("justice_reason_vandalism", "destrozar edificios de la aldea"); en.put("justice_reason_vandalism", "wrecking village buildings");
        // No placeholders. justice_reason_vandalism just above has no & codes, like the other
        // justice_reason_ keys, so it can fill {reason} in justice_case_start.
        es.put("structure_block_protected", "&7Ese bloque es de la aldea: romperlo no te da nada."); en.put("structure_block_protected", "&7That block belongs to the village: breaking it gives you nothing.");
        es.put("quest_accepted", "&aHas aceptado &e{title}&a. &7Lo tienes en tu diario: &f/lrpg quest"); en.put("quest_accepted", "&aYou accepted &e{title}&a. &7It is in your journal: &f/lrpg quest");
        es.put("quest_offer_none", "&7No tienes ninguna oferta de misión pendiente. Pídele una a un NPC."); en.put("quest_offer_none", "&7You have no pending quest offer. Ask an NPC for one.");
        es.put("quest_offer_declined", "&f{npc}: &7Entendido. Si cambias de idea, pídemelo otra vez: el encargo sigue en pie un rato."); en.put("quest_offer_declined", "&f{npc}: &7Understood. If you change your mind, ask me again: the task stays open for a while.");
        es.put("quest_generation_cooldown", "&f{npc}: &7Dame un momento para pensar en algún encargo... (&e{time}&7)"); en.put("quest_generation_cooldown", "&f{npc}: &7Give me a moment to think of a task... (&e{time}&7)");
        // quest_cooldown_abandon speaks as the NPC with {npc} and {time}; quest_abandon_cooldown
        // just after states the same wait in the narrator's voice.
        es.put("quest_cooldown_abandon", "&f{npc}: &7Dejaste mi último encargo a medias. No te daré otro hasta dentro de &e{time}&7."); en.put("quest_cooldown_abandon", "&f{npc}: &7You left my last task unfinished. I will not give you another one for &e{time}&7.");
        es.put("quest_abandon_cooldown", "&f{npc} &7no te dará otro encargo durante &e{time}&7. Abandonar a menudo alarga la espera."); en.put("quest_abandon_cooldown", "&f{npc} &7will not give you another task for &e{time}&7. Abandoning often makes the wait longer.");
        es.put("quest_abandoned_grace", "&7Has devuelto &e{title} &7a &f{npc} &7sin penalización: lo aceptaste hace muy poco."); en.put("quest_abandoned_grace", "&7You handed &e{title} &7back to &f{npc} &7with no penalty: you had just accepted it.");
        // {tier} can take a rendered quest_reward_tier_ word, which brings its own code.
        es.put("quest_reward_hidden", "&7Recompensa: {tier} &7(se revela al completarla) &7+ &d{relationship} relación&7."); en.put("quest_reward_hidden", "&7Reward: {tier} &7(revealed when you complete it) &7+ &d{relationship} relationship&7.");
        es.put("quest_reward_tier_common", "&fcomún"); en.put("quest_reward_tier_common", "&fcommon");
        es.put("quest_reward_tier_uncommon", "&apoco común"); en.put("quest_reward_tier_uncommon", "&auncommon");
        es.put("quest_reward_tier_rare", "&9rara"); en.put("quest_reward_tier_rare", "&9rare");
        es.put("quest_reward_tier_epic", "&5épica"); en.put("quest_reward_tier_epic", "&5epic");
        // The quest area gradually stops spawning creatures.
        es.put("quest_budget_exhausted", "&7La zona de &e{title} &7se ha calmado: ya casi no aparecerán criaturas. Si perdiste objetos de misión, irán saliendo poco a poco."); en.put("quest_budget_exhausted", "&7The area of &e{title} &7has calmed down: hardly any creatures will appear now. If you lost quest items, they will turn up slowly.");
        // /lrpg quest admin all — paged, with a per-state summary.
        es.put("questcmd_admin_all_states", "&7Activas: &f{active} &8| &7Completadas: &f{completed} &8| &7Abandonadas: &f{abandoned} &8| &7Otras: &f{other}"); en.put("questcmd_admin_all_states", "&7Active: &f{active} &8| &7Completed: &f{completed} &8| &7Abandoned: &f{abandoned} &8| &7Other: &f{other}");
        // {page}, {pages} and {next} are inserted as given; questcmd_admin_all_states above takes
        // four counters and does not add them up.
        es.put("questcmd_admin_all_page", "&7Página &f{page}&7/&f{pages}&7. Siguiente: &f/lrpg quest admin all {next}"); en.put("questcmd_admin_all_page", "&7Page &f{page}&7/&f{pages}&7. Next: &f/lrpg quest admin all {next}");
        // Quest boss bar.
        es.put("quest_bossbar_title", "&e{quest} &8· &f{progress} &8· {hint}"); en.put("quest_bossbar_title", "&e{quest} &8· &f{progress} &8· {hint}");
        // The boss-bar title uses "·" separators and no {npc}; {hint} can carry its own codes.
        es.put("quest_bossbar_following", "&7Sigues &f{quest} &7en la barra superior. &f/lrpg quest untrack &7la oculta."); en.put("quest_bossbar_following", "&7You are following &f{quest} &7in the top bar. &f/lrpg quest untrack &7hides it.");
        // Chat dialogue menu.
        es.put("dialogue_menu_label", "&8» &7"); en.put("dialogue_menu_label", "&8» &7");
        // No placeholders; the words it suggests are display text only, and nothing in this class
        // reads them back.
        es.put("dialogue_menu_hint", "&7Puedes pedirle &emisión&7, &erumores &7o &ecomida&7, o decirle &esígueme&7."); en.put("dialogue_menu_hint", "&7You can ask for a &equest&7, &erumors &7or &efood&7, or say &efollow me&7.");
        es.put("dialogue_menu_expired", "&7Esas opciones ya no sirven. Vuelve a hablar con el NPC."); en.put("dialogue_menu_expired", "&7Those options expired. Talk to the NPC again.");
        es.put("dialogue_menu_too_far", "&7Estás demasiado lejos de &f{npc}&7. Acércate y vuelve a hablarle."); en.put("dialogue_menu_too_far", "&7You are too far from &f{npc}&7. Get closer and talk again.");
        // Menu buttons and hover help.
        es.put("dialogue_btn_quest", "[Pedir misión]"); en.put("dialogue_btn_quest", "[Ask for a quest]");
        // Button captions include their brackets and carry no & codes, while the matching
        // dialogue_hover_ texts use \n to split hover lines and take {npc}.
        es.put("dialogue_btn_deliver", "[Entregar misión]"); en.put("dialogue_btn_deliver", "[Turn in quest]");
        es.put("dialogue_btn_rumors", "[Rumores]"); en.put("dialogue_btn_rumors", "[Rumors]");
        es.put("dialogue_btn_food", "[Comida]"); en.put("dialogue_btn_food", "[Food]");
        es.put("dialogue_btn_follow", "[Sígueme]"); en.put("dialogue_btn_follow", "[Follow me]");
        es.put("dialogue_btn_bye", "[Adiós]"); en.put("dialogue_btn_bye", "[Goodbye]");
        es.put("dialogue_hover_quest", "&7Pide una misión a &f{npc}&7.\n&8También puedes escribir: &emisión"); en.put("dialogue_hover_quest", "&7Ask &f{npc} &7for a quest.\n&8You can also type: &equest");
        es.put("dialogue_hover_deliver", "&7Entrega o revisa tu misión con &f{npc}&7.\n&8También puedes escribir: &eentregar"); en.put("dialogue_hover_deliver", "&7Turn in or check your quest with &f{npc}&7.\n&8You can also type: &edeliver");
        es.put("dialogue_hover_rumors", "&7Pregunta por rumores: otras aldeas, peligros, minas.\n&8También puedes escribir: &erumores&8, &ealdeas&8, &epeligro&8, &eminas"); en.put("dialogue_hover_rumors", "&7Ask for rumors: other villages, dangers, mines.\n&8You can also type: &erumors&8, &evillages&8, &edanger&8, &emines");
        es.put("dialogue_hover_food", "&7Pide algo de comida si vas sin nada.\n&8También puedes escribir: &ecomida"); en.put("dialogue_hover_food", "&7Ask for some food if you have none.\n&8You can also type: &efood");
        es.put("dialogue_hover_follow", "&f{npc} &7te seguirá un rato.\n&8También puedes escribir: &esígueme &8(y &equieto &8para parar)"); en.put("dialogue_hover_follow", "&f{npc} &7will follow you for a while.\n&8You can also type: &efollow me &8(and &estop &8to stop)");
        es.put("dialogue_hover_bye", "&7Termina la conversación; tu chat vuelve a ser público.\n&8También puedes escribir: &eadiós"); en.put("dialogue_hover_bye", "&7End the conversation; your chat is public again.\n&8You can also type: &ebye");
        // Quest-offer Accept/Decline buttons and their feedback.
        es.put("quest_offer_question", "&7¿Aceptas? "); en.put("quest_offer_question", "&7Do you accept? ");
        // The question line just above ends with a space so the buttons can follow on the same
        // line.
        es.put("dialogue_btn_accept", "[Aceptar]"); en.put("dialogue_btn_accept", "[Accept]");
        es.put("dialogue_btn_decline", "[Rechazar]"); en.put("dialogue_btn_decline", "[Decline]");
        es.put("dialogue_hover_accept", "&aAcepta la misión.\n&8O escribe: &e/lrpg quest accept"); en.put("dialogue_hover_accept", "&aAccept the quest.\n&8Or type: &e/lrpg quest accept");
        // {minutes} appears only in the decline hover text.
        es.put("dialogue_hover_decline", "&cRechaza la misión, sin penalización.\n&7La oferta seguirá ahí {minutes} min si cambias de idea.\n&8O escribe: &e/lrpg quest decline"); en.put("dialogue_hover_decline", "&cDecline the quest, no penalty.\n&7The offer stays for {minutes} min if you change your mind.\n&8Or type: &e/lrpg quest decline");
        es.put("quest_offer_accepted", "&aAceptas la tarea de &f{npc}&a: &e{title}"); en.put("quest_offer_accepted", "&aYou accept &f{npc}&a's task: &e{title}");
        es.put("quest_offer_expired", "&7Esa oferta ya caducó. Vuelve a pedir una misión."); en.put("quest_offer_expired", "&7That offer has expired. Ask for a quest again.");
        es.put("quest_offer_too_far", "&7Acércate a &f{npc} &7para responder a su oferta."); en.put("quest_offer_too_far", "&7Get closer to &f{npc} &7to answer the offer.");
        es.put("quest_offer_already_active", "&7Ya tienes una misión activa con &f{npc}&7. Termínala o abandónala antes de pedir otra."); en.put("quest_offer_already_active", "&7You already have an active quest with &f{npc}&7. Finish or abandon it first.");
        es.put("npc_food_cooldown_global", "&f{npc}: &7Ya te han dado comida en la aldea hace poco. Vuelve más tarde."); en.put("npc_food_cooldown_global", "&f{npc}: &7Someone already gave you food recently. Come back later.");
        es.put("npc_rumor_wait", "&f{npc}: &7Despacio, déjame pensar..."); en.put("npc_rumor_wait", "&f{npc}: &7Slow down, let me think...");
        // config.yml parse error on /lrpg reload.
        es.put("config_file_invalid", "&cconfig.yml tiene errores de formato y no se ha tocado: &f{error}&c. Corrígelo y usa &f/lrpg reload&c."); en.put("config_file_invalid", "&cconfig.yml has format errors and was left untouched: &f{error}&c. Fix it and run &f/lrpg reload&c.");
        // Reload scope note.
        es.put("cmd_reloaded_note", "&7Las obras en curso siguen. &8npc-appearance.* &7y &8performance.* &7se aplican al reiniciar."); en.put("cmd_reloaded_note", "&7Builds in progress continue. &8npc-appearance.* &7and &8performance.* &7apply after a restart.");
        // Provider-neutral AI strings.
        es.put("ai_status", "&7IA (&f{provider}&7): {status} &7| Responde: {ready} &7| Modelo: &f{model} &7| Clave: {key}"); en.put("ai_status", "&7AI (&f{provider}&7): {status} &7| Answering: {ready} &7| Model: &f{model} &7| Key: {key}");
        // These provider-neutral versions of the groq_ status, off and model lines add {provider}.
        es.put("ai_off", "&eIA (&f{provider}&e) desactivada. Los NPC usarán diálogos locales."); en.put("ai_off", "&eAI (&f{provider}&e) disabled. NPCs will use local dialogue.");
        es.put("ai_model_set", "&aModelo de la IA (&f{provider}&a) actualizado a &f{model}&a."); en.put("ai_model_set", "&aAI model (&f{provider}&a) updated to &f{model}&a.");
        // Hint when a Groq key is configured but the active provider is not Groq.
        es.put("ai_groq_key_inactive", "&eOjo: ai.provider es &f{provider}&e. La clave de Groq solo se usará con &fai.provider: groq&e."); en.put("ai_groq_key_inactive", "&eNote: ai.provider is &f{provider}&e. The Groq key is only used with &fai.provider: groq&e.");
        // A short fragment with its own code, usable as a {key} value like diag_key_saved and
        // diag_key_missing.
        es.put("diag_key_optional", "&7opcional"); en.put("diag_key_optional", "&7optional");
        es.put("status_ai_provider", " &8({provider})"); en.put("status_ai_provider", " &8({provider})");
        // /lrpg perf: performance screen.
        es.put("help_perf", "Tiempos de LivingRPG por subsistema (media y pico en 1 y 5 min)."); en.put("help_perf", "LivingRPG timings per subsystem (average and peak over 1 and 5 min).");
        // No placeholders; perf_header and perf_line below take their values as given.
        es.put("help_quest_admin", "Misiones de otros jugadores: listar, abandonar o ver todas."); en.put("help_quest_admin", "Other players' quests: list, abandon or show all.");
        es.put("perf_header", "&6Rendimiento de LivingRPG &7(obras en cola: &f{builds}&7). &8carga = ms por segundo en 1 min"); en.put("perf_header", "&6LivingRPG performance &7(queued builds: &f{builds}&7). &8load = ms per second over 1 min");
        // Nine placeholders: one load figure; average, peak and call count over one minute; and
        // average and peak over five. perf_line_short uses only {name}, {avg1} and {peak1}.
        es.put("perf_line", "&f{name}&7: carga &f{load1} &8| &71 min: media &f{avg1} &7pico &f{peak1} &7ms ({calls1}) &8| &75 min: &f{avg5}&7/&f{peak5} &7ms"); en.put("perf_line", "&f{name}&7: load &f{load1} &8| &71 min: avg &f{avg1} &7peak &f{peak1} &7ms ({calls1}) &8| &75 min: &f{avg5}&7/&f{peak5} &7ms");
        es.put("perf_line_short", "&f{name}&7: &f{avg1}&7/&f{peak1} &7ms (1 min)"); en.put("perf_line_short", "&f{name}&7: &f{avg1}&7/&f{peak1} &7ms (1 min)");
        es.put("perf_empty", "&7Aún no hay medidas (espera unos segundos)."); en.put("perf_empty", "&7No measurements yet (wait a few seconds).");
        es.put("perf_footer", "&8Un tick dura 50 ms. Picos altos y repetidos en un subsistema indican dónde está el lag."); en.put("perf_footer", "&8A tick lasts 50 ms. Repeated high peaks in one subsystem show where the lag comes from.");
        es.put("gui_status_section_perf", "&6Rendimiento (/lrpg perf)"); en.put("gui_status_section_perf", "&6Performance (/lrpg perf)");
        // Manual generation progress.
        es.put("generation_busy", "&cYa hay una generación manual en marcha. Espera a que termine."); en.put("generation_busy", "&cA manual generation is already running. Wait until it finishes.");
        // The generation_ messages carry no placeholders.
        es.put("generation_cancelled", "&cLa construcción se canceló (mundo descargado, error o plugin deshabilitado); lo colocado se ha deshecho."); en.put("generation_cancelled", "&cThe build was cancelled (world unloaded, error or plugin disabled); what was placed has been undone.");
        es.put("generation_settlement_searching", "&7Buscando sitio y construyendo la aldea por tandas... te aviso al terminar."); en.put("generation_settlement_searching", "&7Looking for a spot and building the settlement in batches... you will be told when it is done.");
        // Settlement banner on entry.
        es.put("settlement_enter_title", "&6{name}"); en.put("settlement_enter_title", "&6{name}");
        // The banner title, subtitle and action bar share {name} and {title}; settlement_label and
        // settlement_label_admin wrap {name}, and the admin form adds {id}.
        es.put("settlement_enter_subtitle", "&7Reputación: {title}"); en.put("settlement_enter_subtitle", "&7Reputation: {title}");
        es.put("settlement_enter_actionbar", "&6{name} &8· &7Reputación: {title}"); en.put("settlement_enter_actionbar", "&6{name} &8· &7Reputation: {title}");
        es.put("settlement_label", "{name}"); en.put("settlement_label", "{name}");
        es.put("settlement_label_admin", "{name} &8({id})"); en.put("settlement_label_admin", "{name} &8({id})");
        // /lrpg talk.
        es.put("talk_no_npc_near", "&cNo hay ningún NPC cerca. Acércate a uno (o míralo) y vuelve a usar &f/lrpg talk&c."); en.put("talk_no_npc_near", "&cThere is no NPC nearby. Walk up to one (or look at it) and use &f/lrpg talk&c again.");
    }
}
