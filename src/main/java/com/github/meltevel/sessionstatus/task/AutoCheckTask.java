/*
 * Runs on the repeating schedule set in onEnable, fetching a fresh report on every run and logging
 * both statuses.
 */
package com.github.meltevel.sessionstatus.task;

import com.github.meltevel.sessionstatus.SessionStatusPlugin;

public class AutoCheckTask implements Runnable {

    SessionStatusPlugin plugin;

    public AutoCheckTask(SessionStatusPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // Passing true re-announces a down state on each run.
        plugin.updateStatus(0, true);
        plugin.logger.info("Session servers: " + plugin.getSessionMessage() + ". " + "Login servers: " + plugin.getLoginMessage() + ".");
    }

}
