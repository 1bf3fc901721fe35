/*
 * Tracks whether the remote session and login services are up by fetching a JSON status report
 * from the configured URL, and keeps both flags in memory for the rest of the plugin. onEnable
 * reads the config, does one fetch at startup, then registers the ping listener, the repeating
 * auto-check task and the mcstatus command, all of which call back into updateStatus and the
 * getters here. updateStatus is the only code here that reads the network: it throttles on
 * lastCheckTimestamp and passes each parsed status to setSessionServer or setLoginServer, which
 * decide whether to announce a change in chat before storing it.
 */
package com.github.meltevel.sessionstatus;

import com.github.meltevel.sessionstatus.command.CommandMcstatus;
import com.github.meltevel.sessionstatus.event.EventListener;
import com.github.meltevel.sessionstatus.task.AutoCheckTask;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SessionStatusPlugin extends JavaPlugin {

    private SessionStatusPlugin plugin;
    public Logger logger;

    public URL config_jsonFileUrl;
    public int config_pingCheckInterval;
    public int config_autoCheckInterval;
    public boolean config_broadcastInGame;
    public String config_sessionOfflineMotd;
    private String config_sessionIsOfflineMessage;
    private String config_sessionBackOnlineMessage;
    private String config_loginIsOfflineMessage;
    private String config_loginBackOnlineMessage;

    /**
     * Unix time in seconds of the last report whose two statuses were both read; it starts at 0.
     */
    public int lastCheckTimestamp;
    /**
     * Both flags start as online, so a first report of down counts as a change and is announced
     * when broadcasting is enabled.
     */
    private boolean sessionServerOnline = true;

    private boolean loginServerOnline = true;


    @Override
    public void onEnable() {
        plugin = this;
        this.logger = plugin.getLogger();

        // Fills missing keys with default values and writes the file back; this must happen before
        // any key below is read.
        plugin.getConfig().options().copyDefaults(true);
        plugin.saveConfig();

        PluginManager pluginManager = plugin.getServer().getPluginManager();
        String urlString = plugin.getConfig().getString("jsonFileUrl");
        try {
            this.config_jsonFileUrl = new URL(urlString);
        } catch (MalformedURLException e) {
            logger.warning("\"" + urlString + "\" is not a valid URL.");
            // Returning here leaves the listener, the task and the command unregistered.
            pluginManager.disablePlugin(plugin);
            return;
        }
        this.config_pingCheckInterval = plugin.getConfig().getInt("pingCheckInterval");
        this.config_autoCheckInterval = plugin.getConfig().getInt("autoCheckInterval");
        this.config_broadcastInGame = plugin.getConfig().getBoolean("broadcastInGame");
        // Only the MOTD has & colour codes translated; the chat messages are sent as written.
        this.config_sessionOfflineMotd = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("sessionOfflineMotd"));
        this.config_sessionIsOfflineMessage = plugin.getConfig().getString("sessionIsOfflineMessage");
        this.config_sessionBackOnlineMessage = plugin.getConfig().getString("sessionBackOnlineMessage");
        this.config_loginIsOfflineMessage = plugin.getConfig().getString("loginIsOfflineMessage");
        this.config_loginBackOnlineMessage = plugin.getConfig().getString("loginBackOnlineMessage");

        // A diff of 0 skips the throttle, so the startup fetch always runs.
        plugin.updateStatus(0, false);
        logger.info("Session servers: " + plugin.getSessionMessage() + ". " + "Login servers: " + plugin.getLoginMessage() + ".");

        pluginManager.registerEvents(new EventListener(this), this);

        // Delay and period are in server ticks at 20 per second, so an autoCheckInterval of 5
        // minutes gives 20 * 60 * 5 = 6000 ticks.
        plugin.getServer().getScheduler().scheduleSyncRepeatingTask(
                this, new AutoCheckTask(plugin), 20L * 60 * config_autoCheckInterval, 20L * 60 * config_autoCheckInterval);

        this.getCommand("mcstatus").setExecutor(new CommandMcstatus(plugin));
    }


    public boolean sessionServerIsOnline() {
        return this.sessionServerOnline;
    }

    public void setSessionServer(boolean online, boolean broadcast) {
        // Announces when broadcasting is enabled and either the state changed or the caller asked
        // to broadcast while down; with broadcast true, an unchanged down state is announced again
        // on each call, while an unchanged up state stays silent.
        if (this.config_broadcastInGame && (online != this.sessionServerOnline || (broadcast && !online))) {
            this.broadcastSessionMsg(online);
        }
        this.sessionServerOnline = online;

    }

    public void broadcastSessionMsg(boolean online) {
        if (!online) {
            // Going through the console say command sends the text as a server-wide chat
            // announcement.
            this.getServer().dispatchCommand(Bukkit.getConsoleSender(), "say " + config_sessionIsOfflineMessage);
        } else {
            this.getServer().dispatchCommand(Bukkit.getConsoleSender(), "say " + config_sessionBackOnlineMessage);
        }
    }

    public String getSessionMessage() {
        return plugin.sessionServerIsOnline() ? "online" : "offline";
    }

    public boolean loginServerIsOnline() {
        return this.loginServerOnline;
    }

    public void setLoginServer(boolean online, boolean broadcast) {
        // Same rule as setSessionServer, applied to the login flag.
        if (this.config_broadcastInGame && (online != this.loginServerOnline || (broadcast && !online))) {
            this.broadcastloginMsg(online);
        }
        this.loginServerOnline = online;

    }

    public void broadcastloginMsg(boolean online) {
        if (!online) {
            this.getServer().dispatchCommand(Bukkit.getConsoleSender(), "say " + config_loginIsOfflineMessage);
        } else {
            this.getServer().dispatchCommand(Bukkit.getConsoleSender(), "say " + config_loginBackOnlineMessage);
        }
    }

    public String getLoginMessage() {
        return plugin.loginServerIsOnline() ? "online" : "offline";
    }


    /**
     * diff is the minimum age in minutes of the last good check: for diff 5, a last check at 1000
     * and now 1200, 200 < 300, so the stored flags are kept without fetching. Zero or negative
     * diff always fetches.
     */
    public void updateStatus(int diff, boolean broadcast) {
        String sessionstatus;
        String loginstatus;
        int timestamp = plugin.getTimestamp();
        if (diff > 0) {
            int timeDiff = timestamp - plugin.lastCheckTimestamp;
            if (timeDiff < (diff * 60)) {
                return;
            }
        }

        JSONObject json;

        // Fetch the status JSON with a browser user agent
        try {
            URLConnection uc = this.config_jsonFileUrl.openConnection();
            // Each timeout is 5000 ms, which bounds how long a connect or a read can block the
            // calling thread.
            uc.setConnectTimeout(5000);
            uc.setReadTimeout(5000);
            uc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB; " +
                    "    rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");
            InputStream in = uc.getInputStream();
            json = new JSONObject(new JSONTokener(in));
        } catch (Exception e) {
            // A failed fetch leaves both flags and lastCheckTimestamp unchanged, so the next
            // throttled call tries again.
            logger.warning("Can't refresh McStatus data: " + e.getMessage());
            return;
        }

        try {
            sessionstatus = json.getJSONObject("report").getJSONObject("session").getString("status");
            if (sessionstatus.equals("up")) {
                this.setSessionServer(true, broadcast);

            } else if (sessionstatus.equals("down")) {
                this.setSessionServer(false, broadcast);
            } else {
                logger.warning("Unknown session server status \"" + sessionstatus + "\". "
                        + "Please report at dev.bukkit.org/server-mods/sessionstatus/");
            }

            loginstatus = json.getJSONObject("report").getJSONObject("login").getString("status");
            if (loginstatus.equals("up")) {
                this.setLoginServer(true, broadcast);
            } else if (loginstatus.equals("down")) {
                this.setLoginServer(false, broadcast);
            } else {
                logger.warning("Unknown login server status \"" + loginstatus + "\". "
                        + "Please report at dev.bukkit.org/server-mods/sessionstatus/");
            }
            // Reached only when both statuses were read; a missing key throws before this point,
            // so the session flag may already be updated while the timestamp is not, and the next
            // call fetches again.
            plugin.lastCheckTimestamp = timestamp;
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Seconds since the epoch, cast to int to match lastCheckTimestamp.
     */
    public int getTimestamp() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

}
