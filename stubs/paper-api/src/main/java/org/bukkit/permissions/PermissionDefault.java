/*
 * Stand-in of Bukkit's PermissionDefault for the stand-in server: who holds a permission that was
 * neither granted nor denied explicitly: everyone, nobody, operators only or non-operators only.
 * getByName reads the spellings plugin.yml uses ("true", "false", "op", "not op"...).
 */
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE,
    FALSE,
    OP,
    NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    // Null for a name that is none of the known spellings.
    public static PermissionDefault getByName(String name) {
        String key = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        return switch (key) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> NOT_OP;
            default -> null;
        };
    }
}
