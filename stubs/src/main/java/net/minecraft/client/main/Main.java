// Stand-in for the game's launcher, doing NeoForge's loader part too: loads the mods found beside
// it, starts a server with the player Dev and a client joined to it, runs console commands and
// ticks both, server then client, 20 times a second on one thread.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;

public class Main {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static Minecraft minecraft;

    public static void main(String[] args) throws Exception {
        Minecraft minecraft = boot(args);
        MinecraftServer server = minecraft.getConnectedServer();
        Thread console = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines()
            .filter(line -> !line.isBlank()).forEach(line -> server.execute(() ->
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line))));
        console.setDaemon(true);
        console.start();
        // The server and client tick in turn on this one thread, whereas in the game the server
        // ticks on its own thread.
        while (minecraft.isRunning()) {
            long start = System.nanoTime();
            server.tickServer();
            minecraft.runTick();
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
        System.exit(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized Minecraft boot(String[] args) throws Exception {
        if (minecraft != null) {
            return minecraft;
        }
        Minecraft client = new Minecraft();
        Map<String, Class<?>> mods = new TreeMap<>();
        List<Class<?>> subscribers = new ArrayList<>();
        // Every class in the folder or jar that holds the launcher.
        Path jar = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Mods are found by @Mod annotations on classes beside the launcher, unlike NeoForge,
        // which reads mod metadata files from mod jars.
        Path root = Files.isDirectory(jar) ? jar : FileSystems.newFileSystem(jar).getPath("/");
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(file -> file.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace(".class", "")
                    .replace(root.getFileSystem().getSeparator(), ".");
                try {
                    Class<?> type = Class.forName(name, false, Main.class.getClassLoader());
                    Mod mod = type.getAnnotation(Mod.class);
                    EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                    if (mod != null) {
                        mods.put(mod.value(), type);
                    }
                    if (subscriber != null && List.of(subscriber.value()).contains(Dist.CLIENT)) {
                        subscribers.add(type);
                    }
                } catch (ReflectiveOperationException | LinkageError skipped) {
                    // not a loadable class
                }
            }
        }
        Map<String, IEventBus> buses = new TreeMap<>();
        for (var mod : mods.entrySet()) {
            LOGGER.info("Loading mod {}", mod.getKey());
            IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            buses.put(mod.getKey(), bus);
            try {
                // Only an IEventBus or a no-argument constructor is tried, unlike NeoForge, which
                // also accepts ModContainer and Dist parameters.
                mod.getValue().getConstructor(IEventBus.class).newInstance(bus);
            } catch (NoSuchMethodException e) {
                mod.getValue().getConstructor().newInstance();
            }
        }
        // Static @SubscribeEvent methods: mod-bus events go to the subscriber's mod bus, others to the game bus.
        for (Class<?> type : subscribers) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            for (Method method : type.getDeclaredMethods()) {
                SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
                if (annotation != null && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1) {
                    Class eventType = method.getParameterTypes()[0];
                    method.setAccessible(true);
                    IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType)
                        ? buses.get(subscriber.modid()) : NeoForge.EVENT_BUS;
                    bus.addListener(annotation.priority(), annotation.receiveCanceled(), eventType,
                        event -> invoke(method, event));
                }
            }
        }
        buses.values().forEach(bus -> bus.post(new RegisterEvent(Registries.BLOCK)));
        buses.values().forEach(bus -> bus.post(new RegisterEvent(Registries.BLOCK_ENTITY_TYPE)));
        buses.values().forEach(bus -> bus.post(new FMLCommonSetupEvent()).runEnqueuedWork());
        buses.values().forEach(bus -> bus.post(new FMLClientSetupEvent()).runEnqueuedWork());

        // --remote only swaps the server type within this process, whereas a real client joins a
        // dedicated server over the network.
        MinecraftServer server = List.of(args).contains("--remote") ? new DedicatedServer() : new IntegratedServer();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        // This hashes the bare name, unlike the game's offline UUIDs, which hash "OfflinePlayer:"
        // followed by the name.
        UUID id = UUID.nameUUIDFromBytes("Dev".getBytes());
        ServerPlayer serverPlayer = new ServerPlayer(server.overworld(), id, "Dev");
        serverPlayer.setPos(0.5, 64, 0.5);
        server.getPlayerList().placeNewPlayer(serverPlayer);
        LOGGER.info("Dev joined the game");
        client.connect(server, serverPlayer);
        LOGGER.info("Started {}", server instanceof IntegratedServer ? "single-player"
            : "remote client of a dedicated server");
        return minecraft = client;
    }

    private static void invoke(Method method, Object event) {
        try {
            method.invoke(null, event);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            throw cause instanceof RuntimeException runtime ? runtime : new RuntimeException(cause);
        }
    }
}
