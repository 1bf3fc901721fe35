/*
 * Runs the session status plugin inside a Server and checks what it prints to the console. Each
 * test writes a status.json report into a temporary folder, points the plugin's config.yml at that
 * file's URI and then loads the plugin from the test class loader. A later report call rewrites
 * the file the plugin reads. Output is caught by swapping System.out while one command runs or
 * while the scheduler ticks for a minute, and is compared as a single line.
 */
package com.github.meltevel.sessionstatus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class SessionStatusPluginTest {

    /**
     * Kept so that console can put the real stream back after each capture.
     */
    private static final PrintStream SYSTEM_OUT = System.out;
    private static final String SESSION_OFFLINE = "[Server] The session servers are offline.";

    /**
     * JUnit gives each test a fresh empty directory, which serves as the plugins folder and holds
     * status.json.
     */
    @TempDir
    File folder;

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own server with
     * no plugins or tasks left from another test.
     */
    private final Server server = new Server();

    /**
     * The statuses are pasted into the JSON unescaped, so they must not contain quotes or
     * backslashes.
     */
    private void report(String session, String login) throws Exception {
        Files.write(new File(this.folder, "status.json").toPath(), ("{\"report\":{\"session\":{\"status\":\"" + session
                + "\"},\"login\":{\"status\":\"" + login + "\"}}}").getBytes());
    }

    /**
     * The report and config.yml must exist before load, because load reads config.yml and enables
     * the plugin straight away. Extra config lines follow jsonFileUrl, and SnakeYAML keeps the
     * last of duplicate keys, so start("up","up","jsonFileUrl: not a url") makes the plugin see
     * "not a url".
     */
    private void start(String session, String login, String config) throws Exception {
        report(session, login);
        new File(this.folder, "SessionStatus").mkdir();
        Files.write(new File(this.folder, "SessionStatus/config.yml").toPath(),
                ("jsonFileUrl: " + new File(this.folder, "status.json").toURI() + "\n" + config).getBytes());
        this.server.load(getClass().getClassLoader(), this.folder);
    }

    // The console's output for the line, or for a minute of ticks
    private String console(CommandSender sender, String commandLine) {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        // A null command line runs 20 * 60 = 1200 ticks, a minute at 20 ticks a second. Given a
        // command, no tick runs.
        for (int tick = 0; commandLine == null && tick < 20 * 60; tick++) {
            this.server.getScheduler().tick();
        }
        if (commandLine != null) {
            this.server.dispatchCommand(sender, commandLine);
        }
        System.setOut(SYSTEM_OUT);
        // Line breaks become spaces, so printed lines "a" and "b" compare as "a b".
        return console.toString().trim().replace(System.lineSeparator(), " ");
    }

    private String console(String commandLine) {
        return console(Bukkit.getConsoleSender(), commandLine);
    }

    @Test
    void startReadsTheReportAndCommandKeepsItWithinPingCheckInterval() throws Exception {
        start("up", "down", "");
        // With the default config this new report is not read yet, and the command answers with
        // the statuses read at start.
        report("down", "up");
        assertEquals("Session servers: online. Login servers: offline.", console("mcstatus"));
    }

    @Test
    void commandReadsTheReportAgainAndKeepsStatusesItCannotRead() throws Exception {
        // An interval of 0 makes every command read the report again.
        start("down", "up", "pingCheckInterval: 0");
        // The session's unreadable value leaves it offline with no broadcast. Login goes from up
        // to down, and that broadcast comes before the reply.
        report("maybe", "down");
        assertEquals("[Server] The login servers are offline. Session servers: offline. Login servers: offline.",
                console("mcstatus"));
        // With the file gone neither status can be read, so both keep their values and nothing is
        // broadcast.
        new File(this.folder, "status.json").delete();
        assertEquals("Session servers: offline. Login servers: offline.", console("mcstatus"));
    }

    @Test
    void testModeFlipsStatusAndBroadcastsOnlyWithPermission() throws Exception {
        start("up", "up", "");
        // A sender without permission still gets the status reply, but the test argument changes
        // nothing.
        assertEquals("Session servers: online. Login servers: online.", console(permission -> false, "mcstatus sessiontest"));
        assertEquals(SESSION_OFFLINE + " [Test mode] Set session server status to offline.", console("mcstatus sessiontest"));
        assertEquals("[Server] The login servers are offline. [Test mode] Set login server status to offline.",
                console("mcstatus logintest"));
    }

    @Test
    void pingShowsOfflineMotdWhileSessionServersAreDown() throws Exception {
        start("up", "up", "pingCheckInterval: 0");
        assertEquals("A Minecraft Server", console("ping"));
        report("down", "up");
        // Reading at ping time broadcasts the change first. The MOTD then carries a § colour code.
        assertEquals(SESSION_OFFLINE + " \u00a7cSession servers are offline", console("ping"));
    }

    @Test
    void autoCheckBroadcastsChangesAndAgainWhileDown() throws Exception {
        // Each console(null) call is a minute of ticks, and one broadcast is expected per minute:
        // the change, the same message again while still down, then the recovery.
        start("up", "up", "autoCheckInterval: 1");
        report("down", "up");
        assertEquals(SESSION_OFFLINE, console(null));
        assertEquals(SESSION_OFFLINE, console(null));
        report("up", "up");
        assertEquals("[Server] The session servers are back online.", console(null));
    }

    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void startGoesOnWhenTheStatusHostDoesNotAnswer() throws Exception {
        // Port 0 picks a free port, and nothing ever answers on it. A start that hangs is cut off
        // by the 20-second timeout, which runs in a separate thread.
        try (ServerSocket host = new ServerSocket(0)) {
            start("up", "up", "jsonFileUrl: http://127.0.0.1:" + host.getLocalPort());
        }
    }

    @Test
    void invalidUrlDisablesThePlugin() throws Exception {
        start("up", "up", "jsonFileUrl: not a url");
        // The disabled plugin's command is skipped, so the server prints its fallback message.
        assertEquals("No enabled plugin runs \"mcstatus\".", console("mcstatus"));
    }

}
