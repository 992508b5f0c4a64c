/*
 * Stand-in of Bukkit's PluginCommand for the stand-in server: a command declared in a plugin's
 * plugin.yml. Running it checks the owner is enabled and the permission, then calls the
 * executor (the owning plugin until another is set); a false result sends the usage text, if
 * any, with <command> replaced by the label used. Completion asks the tab completer, or else the
 * executor when it is also a TabCompleter.
 */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.executor = owner;
        setUsage("");
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) return false;
        if (!testPermission(sender)) return true;
        boolean handled = executor.onCommand(sender, this, commandLabel, args);
        if (!handled && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return handled;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter source = completer != null ? completer
                : executor instanceof TabCompleter executorCompleter ? executorCompleter : null;
        List<String> completions = source == null ? null : source.onTabComplete(sender, this, alias, args);
        return completions == null ? List.of() : completions;
    }

    // Null puts the owning plugin back.
    public void setExecutor(CommandExecutor executor) {
        this.executor = executor == null ? owningPlugin : executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
