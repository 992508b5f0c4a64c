/*
 * Stand-in of Bukkit's Villager for the stand-in server, which implements it: a villager with a
 * profession, a biome type and trading experience. Profession and Type are constant holders
 * identified by their minecraft: keys, as in Paper 1.21.4 where they are no longer enums.
 */
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface Villager extends Ageable {

    void setProfession(Profession profession);

    void setVillagerType(Type type);

    int getVillagerExperience();

    void setVillagerExperience(int experience);

    // A villager's job.
    final class Profession implements Keyed {
        /**
         * Each constant is built here from a fixed name, whereas Bukkit looks each one up in the
         * server's villager profession registry.
         */
        public static final Profession NONE = new Profession("none");
        public static final Profession ARMORER = new Profession("armorer");
        public static final Profession BUTCHER = new Profession("butcher");
        public static final Profession CARTOGRAPHER = new Profession("cartographer");
        public static final Profession CLERIC = new Profession("cleric");
        public static final Profession FARMER = new Profession("farmer");
        public static final Profession FISHERMAN = new Profession("fisherman");
        public static final Profession FLETCHER = new Profession("fletcher");
        public static final Profession LEATHERWORKER = new Profession("leatherworker");
        public static final Profession LIBRARIAN = new Profession("librarian");
        public static final Profession MASON = new Profession("mason");
        public static final Profession NITWIT = new Profession("nitwit");
        public static final Profession SHEPHERD = new Profession("shepherd");
        public static final Profession TOOLSMITH = new Profession("toolsmith");
        public static final Profession WEAPONSMITH = new Profession("weaponsmith");

        private final NamespacedKey key;

        private Profession(String name) {
            this.key = NamespacedKey.minecraft(name);
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        // Upper-case constant name, e.g. "FARMER".
        @Override
        public String toString() {
            return key.getKey().toUpperCase(Locale.ROOT);
        }
    }

    // The biome look of a villager.
    final class Type implements Keyed {
        /**
         * Like Profession, these are built from fixed names rather than looked up in the server's
         * villager type registry as in Bukkit.
         */
        public static final Type DESERT = new Type("desert");
        public static final Type JUNGLE = new Type("jungle");
        public static final Type PLAINS = new Type("plains");
        public static final Type SAVANNA = new Type("savanna");
        public static final Type SNOW = new Type("snow");
        public static final Type SWAMP = new Type("swamp");
        public static final Type TAIGA = new Type("taiga");

        private final NamespacedKey key;

        private Type(String name) {
            this.key = NamespacedKey.minecraft(name);
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public String toString() {
            return key.getKey().toUpperCase(Locale.ROOT);
        }
    }
}
