/*
 * Provides the /velrivo_create test subcommands, limited to permission level 2. Each step drives
 * CreateTrainScenario and reports through run as a tagged log line and a chat message. follow and
 * unfollow edit a shared set of player UUIDs, and onServerTick uses that set to pin each online
 * follower in front of the frame centre, facing it.
 */
package dev.velrivo.compat.create.scenario;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.velrivo.compat.create.CreateCompatMod;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Runtime-test commands. They are registered only when {@value #ENABLE_VARIABLE}
 * is set to {@code true}.
 */
public final class CreateAcceptanceCommands {
    public static final String ENABLE_VARIABLE = "VELRIVO_CREATE_ACCEPTANCE_COMMANDS";

    /**
     * This is a set, so following the same player twice keeps one entry.
     */
    private static final Set<UUID> FOLLOWERS = ConcurrentHashMap.newKeySet();

    private CreateAcceptanceCommands() {}

    public static boolean enabled() {
        // Only a case-insensitive "true" enables the commands; an unset or any other value leaves
        // them off.
        return Boolean.parseBoolean(System.getenv().getOrDefault(ENABLE_VARIABLE, "false"));
    }

    public static void register(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        // The greedy url argument must stay last because it consumes the rest of the input, spaces
        // included.
        var test = Commands.literal("test")
            .then(Commands.literal("build")
                .then(Commands.argument("x", IntegerArgumentType.integer())
                    .then(Commands.argument("y", IntegerArgumentType.integer())
                        .then(Commands.argument("z", IntegerArgumentType.integer())
                            .then(Commands.argument("url", StringArgumentType.greedyString())
                                .executes(CreateAcceptanceCommands::build))))))
            .then(Commands.literal("assemble").executes(context -> run(context, "assemble", () ->
                CreateTrainScenario.assemble(context.getSource().getServer().overworld(),
                    context.getSource().getPlayer() == null ? null : context.getSource().getPlayer().getUUID()))))
            .then(Commands.literal("depart").executes(context -> run(context, "depart", () ->
                CreateTrainScenario.depart(context.getSource().getServer()))))
            .then(Commands.literal("disassemble").executes(context -> run(context, "disassemble", () ->
                CreateTrainScenario.disassemble(context.getSource().getServer()))))
            .then(Commands.literal("follow")
                .then(Commands.argument("player", EntityArgument.player()).executes(CreateAcceptanceCommands::follow)))
            .then(Commands.literal("unfollow").executes(context -> run(context, "unfollow", () -> {
                // This stops every follower, not just the caller, and the null return counts as
                // success in run.
                FOLLOWERS.clear();
                return null;
            })))
            .then(Commands.literal("cleanup").executes(context -> run(context, "cleanup", () -> {
                // cleanup returns nothing, so the lambda returns null to report success.
                CreateTrainScenario.cleanup(context.getSource().getServer());
                return null;
            })));
        dispatcher.register(Commands.literal("velrivo_create")
            .requires(source -> source.hasPermission(2))
            .then(test));
        // The logged text is a fixed marker string a log reader can match.
        CreateCompatMod.LOGGER.info("VELRIVO_CREATE_TEST_COMMANDS_REGISTERED");
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        // When nobody follows, the frame-centre lookup is skipped entirely.
        if (FOLLOWERS.isEmpty()) {
            return;
        }
        var position = CreateTrainScenario.frameCenter(event.getServer().overworld());
        if (position == null) {
            return;
        }
        // For example, a centre at (10, 64, 20) gives an eye point of (10.9, 64.35, 22.5). With an
        // eye height of 1.62, the feet land at y 62.73.
        Vec3 eye = position.add(0.9, 0.35, 2.5);
        for (UUID id : FOLLOWERS) {
            // An offline follower is skipped but stays in the set, so it is pinned again once it
            // rejoins.
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(id);
            if (player != null) {
                // Fall distance is reset on every tick, so the repeated repositioning never builds
                // up fall damage.
                player.fallDistance = 0;
                player.teleportTo(eye.x, eye.y - player.getEyeHeight(), eye.z);
                player.lookAt(EntityAnchorArgument.Anchor.EYES, position);
            }
        }
    }

    private static int follow(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The player selector is resolved before run, so a bad selector throws to Brigadier
        // instead of being reported as a test failure.
        UUID id = EntityArgument.getPlayer(context, "player").getUUID();
        return run(context, "follow", () -> {
            FOLLOWERS.add(id);
            return null;
        });
    }

    private static int build(CommandContext<CommandSourceStack> context) {
        BlockPos origin = new BlockPos(
            IntegerArgumentType.getInteger(context, "x"),
            IntegerArgumentType.getInteger(context, "y"),
            IntegerArgumentType.getInteger(context, "z"));
        String url = StringArgumentType.getString(context, "url");
        return run(context, "build", () ->
            CreateTrainScenario.build(context.getSource().getServer().overworld(), origin, url));
    }

    /**
     * The supplier returns null on success or a reason string on failure. A RuntimeException is
     * logged with its stack trace and turned into a reason. The result is 1 on success and 0 on
     * failure.
     */
    private static int run(CommandContext<CommandSourceStack> context, String stage, Supplier<String> check) {
        String failure;
        try {
            failure = check.get();
        } catch (RuntimeException error) {
            CreateCompatMod.LOGGER.error("VELRIVO_CREATE_TEST_FAIL step={}", stage, error);
            failure = "exception " + error;
        }
        if (failure == null) {
            CreateCompatMod.LOGGER.info("VELRIVO_CREATE_TEST_OK step={}", stage);
            // Passing true also broadcasts the success message to other operators.
            context.getSource().sendSuccess(() -> Component.literal("VELRIVO_CREATE_TEST_OK " + stage), true);
            return 1;
        }
        CreateCompatMod.LOGGER.error("VELRIVO_CREATE_TEST_FAIL step={} reason={}", stage, failure);
        context.getSource().sendFailure(Component.literal("VELRIVO_CREATE_TEST_FAIL " + stage + ": " + failure));
        return 0;
    }
}
