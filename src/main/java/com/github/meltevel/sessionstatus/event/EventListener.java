/*
 * Refreshes the status on each server list ping, limited by pingCheckInterval, and puts in the
 * configured offline MOTD while the session flag is down.
 */
package com.github.meltevel.sessionstatus.event;

import com.github.meltevel.sessionstatus.SessionStatusPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

public class EventListener implements Listener {

    private SessionStatusPlugin plugin;

    public EventListener(SessionStatusPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Update server list status (MOTD) if the session server is offline
     */
    @EventHandler
    public void onServerListPing(ServerListPingEvent event) {
        plugin.updateStatus(plugin.config_pingCheckInterval, false);
        if (!plugin.sessionServerIsOnline()) {
            // While the session flag is up, the MOTD is left as the server set it.
            event.setMotd(plugin.config_sessionOfflineMotd);
        }
    }

}
