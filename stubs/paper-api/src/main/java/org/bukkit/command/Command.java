/*
 * Stand-in of Bukkit's Command for the stand-in server: a named command with its description,
 * usage text, aliases and required permission (several may be given, separated by ';', any one
 * suffices). Subclasses run it and complete its arguments.
 */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {

    private final String name;
    private String description = "";
    private String usageMessage;
    private List<String> aliases = new ArrayList<>();
    private String permission;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    // Runs the command; false when it was not handled.
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    // Completions for the last argument; empty when there are none.
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    // True when the sender may run the command; otherwise tells the sender so.
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String single : permission.split(";")) {
            if (target.hasPermission(single)) return true;
        }
        target.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command.");
        return false;
    }

    @Override
    public String toString() {
        return getClass().getName() + "(" + name + ")";
    }
}
