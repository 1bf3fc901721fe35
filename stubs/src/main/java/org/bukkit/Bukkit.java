// Stand-in for the Bukkit API's Bukkit: only the console sender, which has every permission.
package org.bukkit;

import org.bukkit.command.CommandSender;

public final class Bukkit {

    public static CommandSender getConsoleSender() {
        return permission -> true;
    }

}
