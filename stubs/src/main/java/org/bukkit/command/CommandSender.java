// Stand-in for the Bukkit API's CommandSender: every sender here is at the server's console.
package org.bukkit.command;

public interface CommandSender {

    default void sendMessage(String message) {
        System.out.println(message);
    }

    boolean hasPermission(String permission);

}
