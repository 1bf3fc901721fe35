// Stand-in for a Minecraft server: loads the jars in plugins/, runs their tasks and reads console commands.
package org.bukkit;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final Scheduler scheduler = new Scheduler();

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        for (File jar : new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"))) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()), jar.getParentFile());
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) {
                lines.add(in.nextLine());
            }
            lines.add("stop");
        });
        console.setDaemon(true);
        console.start();
        for (String line = null; !"stop".equals(line); line = lines.poll(50, TimeUnit.MILLISECONDS)) {
            if (line == null) {
                server.scheduler.tick();
            } else {
                server.dispatchCommand(Bukkit.getConsoleSender(), line);
            }
        }
    }

    public void load(ClassLoader loader, File pluginsFolder) throws Exception {
        JavaPlugin plugin = JavaPlugin.load(this, loader, pluginsFolder);
        this.plugins.add(plugin);
        plugin.onEnable();
    }

    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    public Scheduler getScheduler() {
        return this.scheduler;
    }

    // "ping" plays a server-list ping
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (words[0].equals("say")) {
            System.out.println("[Server] " + String.join(" ", args));
            return true;
        } else if (words[0].equals("ping")) {
            ServerListPingEvent event = new ServerListPingEvent("A Minecraft Server");
            this.pluginManager.callEvent(event);
            sender.sendMessage(event.getMotd());
            return true;
        }
        for (JavaPlugin plugin : this.plugins) {
            Command command = plugin.getCommand(words[0]);
            // Unlike Bukkit, no plugin.yml permission is checked. A disabled plugin's command
            // falls through to the message below, where Bukkit would fail because the plugin is
            // disabled.
            if (command != null && plugin.enabled) {
                return command.executor.onCommand(sender, command, words[0], args);
            }
        }
        sender.sendMessage("No enabled plugin runs \"" + words[0] + "\".");
        return false;
    }

    public static class Scheduler {

        private final List<Runnable> tasks = new ArrayList<>();
        private long currentTick;

        /**
         * Bukkit returns a task id for cancelling; here nothing is returned, and a task can't be
         * cancelled.
         */
        public void scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
            long[] nextTick = {this.currentTick + delay};
            this.tasks.add(() -> {
                if (this.currentTick >= nextTick[0]) {
                    nextTick[0] += period;
                    task.run();
                }
            });
        }

        public void tick() {
            this.currentTick++;
            for (Runnable task : this.tasks) {
                task.run();
            }
        }

    }

}
