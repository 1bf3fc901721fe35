/*
 * Handles the mcstatus command: a permitted sender with one argument can flip either flag by hand
 * for testing, and any other call refreshes the status through the ping throttle and reports both
 * flags.
 */
package com.github.meltevel.sessionstatus.command;

import com.github.meltevel.sessionstatus.SessionStatusPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class CommandMcstatus implements CommandExecutor {

    private SessionStatusPlugin plugin;

    public CommandMcstatus(SessionStatusPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        // Without the permission, or with zero or several arguments, the sender gets the report; a
        // permitted sender giving one unknown argument gets no reply.
        if (args.length == 1 && sender.hasPermission("sessionstatus.test")) {
            if (args[0].equalsIgnoreCase("sessiontest")) {
                // The flipped value always differs, so it is still announced in chat when
                // broadcasting is enabled.
                plugin.setSessionServer(!plugin.sessionServerIsOnline(), false);
                sender.sendMessage("[Test mode] Set session server status to " + plugin.getSessionMessage() + ".");
            } else if (args[0].equalsIgnoreCase("logintest")) {
                plugin.setLoginServer(!plugin.loginServerIsOnline(), false);
                sender.sendMessage("[Test mode] Set login server status to " + plugin.getLoginMessage() + ".");
            }
        } else {
            plugin.updateStatus(plugin.config_pingCheckInterval, false);
            sender.sendMessage("Session servers: " + plugin.getSessionMessage() + ".");
            sender.sendMessage("Login servers: " + plugin.getLoginMessage() + ".");
        }
        return true;
    }

}
