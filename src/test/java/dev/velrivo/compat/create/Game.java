/*
 * Gives tests two ways to drive the game. Static helpers reach the client returned by Main.boot,
 * called on each lookup, and derive the server, overworld and player named Dev from it. They tick
 * server and client together, and command runs text through the server's dispatcher with a source
 * that collects replies. serve and png hand out image URLs from a loopback HTTP server started on
 * first use. Child launches Main in a separate JVM with its own temp folder and a filtered
 * environment, and a background thread gathers the output that await and commandUntilOk poll.
 */
package dev.velrivo.compat.create;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sun.net.httpserver.HttpServer;

import dev.velrivo.compat.create.scenario.CreateTrainScenario;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The game booted in this JVM as the launcher boots it, ticked by the tests; and games started as child processes. */
public final class Game {
    /**
     * Bodies served by the HTTP handler, keyed by the request path without its leading slash;
     * serving a name again replaces its bytes. Concurrent because the server's handler thread
     * reads it while tests write to it.
     */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /**
     * Created by the first serve call and reused after that; serve is synchronized so two first
     * calls cannot both create one.
     */
    private static HttpServer http;

    private Game() {}

    /**
     * Wraps any checked failure from boot in an IllegalStateException so the getters below need no
     * throws clause.
     */
    public static Minecraft client() {
        try {
            return Main.boot(new String[0]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static MinecraftServer server() { return client().getConnectedServer(); }

    public static ServerLevel level() { return server().overworld(); }

    /**
     * Null when no player named Dev is on the server, as getPlayerByName gives for an unknown
     * name.
     */
    public static ServerPlayer dev() { return server().getPlayerList().getPlayerByName("Dev"); }

    /**
     * One server tick then one client tick per step; a count of zero or below does nothing.
     */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server().tickServer();
            client().runTick();
        }
    }

    /** Runs a command with the given permission level and returns its reply. */
    public static String command(String command, int permission) throws CommandSyntaxException {
        // Both overridden reply methods append to this one buffer, so successes and failures come
        // back joined in the order sent. A command that does not parse throws instead of replying.
        StringBuilder reply = new StringBuilder();
        server().getCommands().getDispatcher().execute(command, new CommandSourceStack(server(), null, permission) {
            @Override
            public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
                reply.append(message.get().getString());
            }

            @Override
            public void sendFailure(Component message) { reply.append(message.getString()); }
        });
        return reply.toString();
    }

    /** Runs a test step as the console. */
    public static String test(String step) throws CommandSyntaxException { return command("velrivo_create test " + step, 4); }

    /**
     * Removes what the train scenario built, through the current server.
     */
    public static void cleanup() { CreateTrainScenario.cleanup(server()); }

    /** Serves the bytes on this machine and returns their URL. */
    public static synchronized String serve(String name, byte[] body) throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                // substring(1) drops the leading slash, so /a.png looks up "a.png"; an unknown
                // name gives null and a 404.
                byte[] file = FILES.get(exchange.getRequestURI().getPath().substring(1));
                // A length of -1 tells HttpServer that no body follows, as the 404 needs; a 200
                // declares exactly the file's length.
                exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
                if (file != null) {
                    exchange.getResponseBody().write(file);
                }
                exchange.close();
            });
            http.start();
        }
        // Stored before the URL is returned, so the file is present by the time any caller can
        // request it.
        FILES.put(name, body);
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
    }

    /**
     * A new TYPE_INT_RGB image is all zero pixels, so this is a black 32x18 (16:9) PNG. The
     * checked exception is rethrown unchecked so callers need no throws clause.
     */
    public static byte[] png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The launcher in a child process, in its own folder, with only the given VELRIVO variables. */
    public static final class Child implements AutoCloseable {
        /**
         * A fresh temp folder per child, used as its working directory, so files it writes such as
         * screenshots land where file() resolves them.
         */
        public final Path directory = Files.createTempDirectory("game");
        private final Process process;
        private final PrintWriter input;
        /**
         * StringBuffer because the reader thread appends while test threads read; it keeps the
         * child's whole output.
         */
        private final StringBuffer output = new StringBuffer();

        public Child(Map<String, String> environment, String... args) throws IOException {
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            // Same java binary and class path as this JVM, with extra args after Main's name.
            // stderr is merged into stdout so one reader sees every line.
            ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                Main.class.getName()).directory(directory.toFile()).redirectErrorStream(true);
            builder.command().addAll(List.of(args));
            // Strips every inherited variable starting with VELRIVO before adding the given map,
            // so settings in the runner's environment cannot reach the child; with Map.of() it
            // sees none.
            builder.environment().keySet().removeIf(key -> key.startsWith("VELRIVO"));
            builder.environment().putAll(environment);
            process = builder.start();
            input = new PrintWriter(process.getOutputStream(), true);
            // Daemon, so a child whose output never closes does not keep the test JVM alive; the
            // thread ends when the stream ends.
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream()))
                .lines().forEach(line -> output.append(line).append('\n')));
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * The writer autoflushes on println, so each line reaches the child's console input at
         * once.
         */
        public void send(String line) { input.println(line); }

        public String output() { return output.toString(); }

        /** Waits until the output holds the token, failing after the given seconds. */
        public void await(String token, int seconds) throws InterruptedException {
            // Polls every 100 ms. The final assert rechecks, so a token arriving right at the
            // deadline still passes, and a failure prints the whole output.
            long end = System.nanoTime() + seconds * 1_000_000_000L;
            while (output.indexOf(token) < 0 && System.nanoTime() < end) {
                Thread.sleep(100);
            }
            assertTrue(output.indexOf(token) >= 0, () -> "no " + token + " in:\n" + output);
        }

        /** Sends the command until it reports OK. */
        public void commandUntilOk(String step, int seconds) throws InterruptedException {
            long end = System.nanoTime() + seconds * 1_000_000_000L;
            // Waits for a new OK line for the step's first word, so an OK left by an earlier run
            // of that step does not count. For "build 0 70 0 url" it waits for another
            // "VELRIVO_CREATE_TEST_OK build" line, resending each second in case the game was not
            // ready.
            String ok = "VELRIVO_CREATE_TEST_OK " + step.split(" ")[0] + "\n";
            int before = count(ok);
            while (count(ok) == before && System.nanoTime() < end) {
                send("velrivo_create test " + step);
                Thread.sleep(1000);
            }
            assertTrue(count(ok) > before, () -> step + " never OK:\n" + output);
        }

        /**
         * Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the count of
         * matches: "a X b X" split on "X" gives three pieces, two matches. The token is read as a
         * regex.
         */
        private int count(String token) { return output().split(token, -1).length - 1; }

        public File file(String path) { return directory.resolve(path).toFile(); }

        /**
         * True only if the child ended within the wait; false while it still runs.
         */
        public boolean exited(int seconds) throws InterruptedException {
            return process.waitFor(seconds, TimeUnit.SECONDS);
        }

        @Override
        public void close() { process.destroyForcibly(); }
    }
}
