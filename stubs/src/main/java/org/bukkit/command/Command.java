// Stand-in for the Paper server API (not the real one): a command declared in plugin.yml.
package org.bukkit.command;

import java.util.List;

public class Command {

    private final String name;
    private final List<String> aliases;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return tabCompleter; }
    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }
}
