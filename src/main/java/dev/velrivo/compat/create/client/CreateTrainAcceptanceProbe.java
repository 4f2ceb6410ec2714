/*
 * Runs an end-to-end check, from the client tick, that a media frame carried on a Create train
 * keeps displaying, and reports each step through greppable log markers. In driver mode a stage
 * machine moves forward as each condition is met. World changes that block are handed to the
 * integrated server with server.execute, and their results come back through volatile fields that
 * later client ticks read. In observer mode a separate stage machine only reads the client world.
 * Every failure goes through fail, which logs a FAIL marker and calls finish to stop ticking,
 * restore the world and player, and optionally stop the client.
 */
package dev.velrivo.compat.create.client;

import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import dev.velrivo.api.PlaybackState;
import dev.velrivo.client.ClientMediaBootstrap;
import dev.velrivo.client.ClientMediaRuntime;
import dev.velrivo.client.media.DefaultMediaPlayer;
import dev.velrivo.client.media.bootstrap.BootstrapState;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.registry.ModBlocks;
import dev.velrivo.common.time.RealtimeClock;
import dev.velrivo.compat.create.CreateCompatMod;
import dev.velrivo.compat.create.MovingFrameInteraction;
import dev.velrivo.compat.create.scenario.CreateTrainScenario;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Automatic acceptance probe (client half). Enabled with
 * {@code VELRIVO_CREATE_ACCEPTANCE=true} and
 * {@code VELRIVO_CREATE_ACCEPTANCE_URL}: builds a Create train scenario
 * near the player, assembles the train, then verifies from the client side
 * that the frame becomes a virtual display, keeps displaying while the train
 * moves (with two screenshots and a click check on the moving frame), detects
 * station arrival via a server query, disassembles the train and verifies the
 * frame comes back as a real block with source and playing state intact.
 *
 * <p>Observer mode ({@code VELRIVO_CREATE_ACCEPTANCE_ROLE=observer}): runs
 * in a remote client, watches a train carrying a frame, checks that it keeps
 * displaying while moving and that a real frame plays again near the last
 * position after disassembly. With {@code VELRIVO_CREATE_ACCEPTANCE_RETURN=true}
 * the train leaving range once is expected, and on its return the local and
 * server playback positions are logged.
 *
 * <p>A hard timeout always terminates the run with a greppable PASS/FAIL marker.
 */
@EventBusSubscriber(modid = CreateCompatMod.MOD_ID, value = Dist.CLIENT)
public final class CreateTrainAcceptanceProbe {
    /**
     * Read once when the class loads; parseBoolean treats anything other than a case-insensitive
     * "true" as false, so a missing or misspelled value leaves the probe inactive.
     */
    private static final boolean ENABLED = Boolean.parseBoolean(System.getenv().getOrDefault("VELRIVO_CREATE_ACCEPTANCE", "false"));
    /**
     * May be null; the driver fails on its first tick when this is null or blank, while the
     * observer never reads it.
     */
    private static final String URL = System.getenv("VELRIVO_CREATE_ACCEPTANCE_URL");
    /**
     * Only when this is true does exit stop the client after a pass or fail; otherwise the game
     * keeps running with the probe idle in DONE.
     */
    private static final boolean EXIT_WHEN_DONE =
            Boolean.parseBoolean(System.getenv().getOrDefault("VELRIVO_CLIENT_ACCEPTANCE_EXIT", "false"));
    /**
     * Driver budget, measured with System.nanoTime from the first driver tick; going past it fails
     * the run and names the current stage.
     */
    private static final long TIMEOUT_NANOS = Duration.ofMinutes(5).toNanos();
    /** The observer scenario runs longer and gets its own timeout. */
    private static final long OBSERVER_TIMEOUT_NANOS = Duration.ofMinutes(20).toNanos();
    /** Observer return check: log playback parity when the train re-enters client range. */
    private static final boolean RETURN_TEST =
            Boolean.parseBoolean(System.getenv().getOrDefault("VELRIVO_CREATE_ACCEPTANCE_RETURN", "false"));

    /** Selects the remote observer role instead of the single-player driver. */
    private static final boolean OBSERVER =
            "observer".equalsIgnoreCase(System.getenv().getOrDefault("VELRIVO_CREATE_ACCEPTANCE_ROLE", ""));

    /** Distance threshold after which the train counts as moving reliably. */
    private static final double TARGET_MOVED_BLOCKS = 5.0;
    /**
     * Number of consecutive non-displaying ticks tolerated on the moving train; at the standard 20
     * ticks per second, 100 ticks is about five seconds, and tick 101 fails the run.
     */
    private static final int MAX_NON_PLAYING_TICKS = 100;
    /**
     * Display host shared with the client compat entry point; the probe asks it for the display's
     * world center and whether it claims a display.
     */
    private static final ContraptionDisplayHost HOST = CreateCompatClient.HOST;

    /** Probe stages; server steps complete through the flag-handshake helper. */
    private enum Stage {
        /**
         * Driver stages advance one step at a time through next in declaration order, except that
         * any failure jumps straight to DONE.
         */
        WAIT_BOOTSTRAP, WAIT_WORLD, BUILDING, SETTLING, ASSEMBLING, WAIT_ENTITY,
        WAIT_PLAYING, MOVING, DISASSEMBLING, DONE
    }

    /** A blocking server step executed once on the server thread. */
    @FunctionalInterface
    private interface ServerTask {
        /**
         * Called on the server thread with the server-side player that has the local player's
         * UUID; errors are reported by setting serverFailure, and serverStep also catches anything
         * thrown.
         */
        void run(MinecraftServer server, ServerPlayer player);
    }

    /**
     * Shared by both modes: finish and the observer pass both set it to DONE, and onClientTick
     * checks this to stop ticking.
     */
    private static Stage stage = Stage.WAIT_BOOTSTRAP;
    /**
     * Zero means not started; the first tick of either mode sets it, and it is the reference point
     * for both timeouts.
     */
    private static long startedAt;
    /**
     * Client ticks spent in the current driver stage, reset to 0 by next, so waits such as 60
     * ticks or polls every 10 or 20 ticks count from stage entry.
     */
    private static long stageTicks;
    /**
     * Set once the current stage's server task is queued, so serverStep queues it only once no
     * matter how many ticks it waits.
     */
    private static boolean serverTaskPending;
    /**
     * Written on the server thread and read on the client thread, hence volatile; next clears it
     * so a result from one stage cannot advance the following one.
     */
    private static volatile boolean serverResultReady;
    /**
     * Any non-null value written by server code fails the run on the next driver tick; nothing
     * ever resets it.
     */
    private static volatile String serverFailure;

    // Data gathered from the server steps.
    private static volatile UUID trainId;
    /**
     * Frame block position set by build and passed to every followTeleport call.
     */
    private static volatile BlockPos frameWorldPos;
    /**
     * World box of the built scenario; disassembling scans every block in it for the returned
     * frame, and finish treats a non-null value as the signal that cleanup is due.
     */
    private static volatile AABB clearBox;
    /**
     * Position and the two flight flags are saved before build changes anything; finish restores
     * all three.
     */
    private static volatile Vec3 savedPlayerPos;
    private static volatile boolean savedMayFly;
    private static volatile boolean savedFlying;
    /**
     * Latest world center of the display on the train, copied into the teleport task that keeps
     * the server player beside the moving frame.
     */
    private static volatile Vec3 followCenter;
    /**
     * Set by the server-side station poll in moving; once true it is never cleared.
     */
    private static volatile boolean arrived;

    // Client bookkeeping.
    private static CarriageContraptionEntity trainEntity;
    /**
     * Key into the contraption's local block map, not a world position.
     */
    private static BlockPos localFramePos;
    /**
     * Block entity inside the client-side contraption; it is the key both for finding the media
     * player and for asking the host where the display is in the world.
     */
    private static MediaDisplayBlockEntity virtualDisplay;
    /**
     * Media player of the virtual display; waitPlaying assigns it before the driver enters MOVING,
     * so moving can read it without a null check.
     */
    private static DefaultMediaPlayer player;
    private static Vec3 startCenter;
    private static boolean movingPassLogged;
    private static boolean clickDone;
    private static boolean shot1;
    private static boolean shot2;
    private static boolean navigationStarted;
    /**
     * Shared by driver and observer; any tick in which the display is displaying resets it to
     * zero.
     */
    private static int nonPlayingTicks;
    /**
     * Largest distance from startCenter seen so far, reported in the arrival and pass markers; the
     * per-tick distance can shrink again, this value cannot.
     */
    private static double maxMoved;
    private static boolean disassembleRequested;
    /**
     * RealtimeClock millis taken on the server thread right after assembly; the disassembly scan
     * logs the time elapsed since then.
     */
    private static long assembledAtMs;
    /**
     * Set only by the server-side disassembly scan; the client logs PASS at its next poll after
     * seeing it.
     */
    private static volatile boolean succeeded;

    private CreateTrainAcceptanceProbe() {
    }

    /**
     * Runs after every client tick. Exceptions from a stage become a logged FAIL that ends the run
     * instead of repeating each tick, and LinkageError is caught too, so missing or mismatched
     * Create classes also end the run.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!ENABLED || stage == Stage.DONE) {
            return;
        }
        try {
            tick();
        } catch (RuntimeException | LinkageError error) {
            CreateCompatMod.LOGGER.error("VELRIVO_CREATE_ACCEPTANCE_FAIL probe exception", error);
            fail("probe exception " + error);
        }
    }

    /**
     * Observer mode skips the URL check, the driver timeout and the serverFailure check;
     * observerTick applies its own timeout.
     */
    private static void tick() {
        if (OBSERVER) {
            observerTick(Minecraft.getInstance());
            return;
        }
        if (URL == null || URL.isBlank()) {
            fail("VELRIVO_CREATE_ACCEPTANCE_URL is not set");
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (startedAt == 0L) {
            startedAt = System.nanoTime();
            CreateCompatMod.LOGGER.info("VELRIVO_CREATE_ACCEPTANCE_START");
        }
        // Checked before serverFailure and the stage switch, so a stage stuck waiting on a server
        // task that never reports still ends.
        if (System.nanoTime() - startedAt > TIMEOUT_NANOS) {
            fail("timed out in stage " + stage);
            return;
        }
        // Because this runs before the switch, a server task that set serverFailure and then
        // returned normally (and so also set serverResultReady) fails here before serverStep could
        // advance.
        if (serverFailure != null) {
            fail(serverFailure);
            return;
        }
        // Incremented before the switch, so a stage's first tick sees 1 and a condition such as
        // stageTicks > 60 first holds on its 61st tick.
        stageTicks++;
        switch (stage) {
            case WAIT_BOOTSTRAP -> {
                BootstrapState state = ClientMediaBootstrap.snapshot().state();
                if (state == BootstrapState.FAILED) {
                    fail("bootstrap failed");
                } else if (state == BootstrapState.READY) {
                    next(Stage.WAIT_WORLD);
                }
            }
            case WAIT_WORLD -> {
                // The 60-tick wait counts from entering WAIT_WORLD; for example, if the world is
                // ready on tick 10, the probe moves on at tick 61.
                if (minecraft.player != null && minecraft.level != null
                        && minecraft.getSingleplayerServer() != null && stageTicks > 60) {
                    next(Stage.BUILDING);
                }
            }
            // SETTLING starts only after build has finished on the server, then gives the world 60
            // more ticks before assembly.
            case BUILDING -> serverStep(minecraft, CreateTrainAcceptanceProbe::build, Stage.SETTLING);
            case SETTLING -> {
                if (stageTicks > 60) {
                    next(Stage.ASSEMBLING);
                }
            }
            // A successful assemble sets trainId, which waitEntity needs before it can match a
            // carriage.
            case ASSEMBLING -> serverStep(minecraft, CreateTrainAcceptanceProbe::assemble, Stage.WAIT_ENTITY);
            case WAIT_ENTITY -> waitEntity(minecraft);
            case WAIT_PLAYING -> waitPlaying();
            case MOVING -> moving(minecraft);
            case DISASSEMBLING -> disassembling(minecraft);
            default -> {
            }
        }
    }

    /**
     * Clearing both handshake flags lets the next serverStep stage queue its own task from
     * scratch.
     */
    private static void next(Stage target) {
        stage = target;
        stageTicks = 0;
        serverResultReady = false;
        serverTaskPending = false;
    }

    /**
     * Two-phase handshake: the first call queues the task and returns, and later calls only check
     * serverResultReady. While there is no integrated server or local player it returns without
     * queueing and retries on the next tick. A task that throws never sets the ready flag, so its
     * failure reaches the run through serverFailure instead.
     */
    private static void serverStep(Minecraft minecraft, ServerTask task, Stage target) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null || minecraft.player == null) {
            return;
        }
        if (!serverTaskPending) {
            serverTaskPending = true;
            UUID playerId = minecraft.player.getUUID();
            server.execute(() -> {
                try {
                    // The server's own player object is resolved inside the task, on the server
                    // thread, from the client player's UUID.
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    if (player == null) {
                        serverFailure = "server player missing";
                        return;
                    }
                    task.run(server, player);
                    serverResultReady = true;
                } catch (RuntimeException | LinkageError error) {
                    CreateCompatMod.LOGGER.error("VELRIVO_CREATE server step failed", error);
                    serverFailure = "server step exception " + error;
                }
            });
            return;
        }
        if (serverResultReady) {
            next(target);
        }
    }

    /**
     * Saves the player state before touching anything. If the start search or the build fails,
     * clearBox stays null, so finish skips both cleanup and player restore.
     */
    private static void build(MinecraftServer server, ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        savedPlayerPos = player.position();
        savedMayFly = player.getAbilities().mayfly;
        savedFlying = player.getAbilities().flying;
        // The search starts at the player's block position; a null result ends the run.
        BlockPos start = CreateTrainScenario.findFreeStart(level, player.blockPosition());
        if (start == null) {
            serverFailure = "no free air volume found above the player";
            return;
        }
        String error = CreateTrainScenario.build(level, start, URL);
        if (error != null) {
            serverFailure = error;
            return;
        }
        frameWorldPos = CreateTrainScenario.frameWorldPos();
        clearBox = CreateTrainScenario.clearBox();
        // Flight is switched on so the player can stay at the teleported height beside the frame;
        // onUpdateAbilities sends the change to the client.
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        // The first follow targets the centre of the frame block, since the frame is not on a
        // train yet.
        followTeleport(player, frameWorldPos, Vec3.atCenterOf(frameWorldPos));
    }

    private static void assemble(MinecraftServer server, ServerPlayer player) {
        // Assembly runs under this player's UUID.
        String error = CreateTrainScenario.assemble(player.serverLevel(), player.getUUID());
        if (error != null) {
            serverFailure = error;
            return;
        }
        trainId = CreateTrainScenario.trainId();
        // Taken on the server thread immediately after a successful assembly.
        assembledAtMs = RealtimeClock.nowMillis();
    }

    /**
     * Scans rendered entities for a carriage whose trainId matches the assembled train and whose
     * contraption holds a media frame; if several frames match, the last one found wins. It moves
     * on only when the client contraption has a MediaDisplayBlockEntity at that local position.
     * Until then it rescans every tick, bounded only by the timeout.
     */
    private static void waitEntity(Minecraft minecraft) {
        if (minecraft.level == null || trainId == null) {
            return;
        }
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof CarriageContraptionEntity carriage
                    && trainId.equals(carriage.trainId) && carriage.getContraption() != null) {
                for (Map.Entry<BlockPos, StructureTemplate.StructureBlockInfo> entry
                        : carriage.getContraption().getBlocks().entrySet()) {
                    if (entry.getValue().state().is(ModBlocks.MEDIA_FRAME.get())) {
                        trainEntity = carriage;
                        localFramePos = entry.getKey();
                    }
                }
            }
        }
        if (trainEntity == null || localFramePos == null) {
            return;
        }
        BlockEntity be = trainEntity.getContraption().getOrCreateClientContraptionLazy()
                .getBlockEntity(localFramePos);
        if (be instanceof MediaDisplayBlockEntity display) {
            virtualDisplay = display;
            CreateCompatMod.LOGGER.info("VELRIVO_CREATE_CLIENT_ENTITY entity={} localFrame={}",
                    trainEntity.getId(), localFramePos);
            next(Stage.WAIT_PLAYING);
        }
    }

    /**
     * Waits until the client has a player for the virtual display that is
     * actually displaying, before the train departs.
     */
    private static void waitPlaying() {
        // Departure has not been requested yet, so a removed carriage here means the train
        // disappeared between assembly and playback.
        if (trainEntity == null || trainEntity.isRemoved()) {
            fail("train entity vanished before playback");
            return;
        }
        // Null means no player exists yet; the stage keeps polling until the overall timeout.
        DefaultMediaPlayer found = ClientMediaRuntime.existingPlayerFor(virtualDisplay);
        if (found != null) {
            player = found;
            // The follow position is refreshed already here, although only moving sends it to the
            // server.
            updateFollow();
            if (displaying(found)) {
                CreateCompatMod.LOGGER.info(
                        "VELRIVO_CREATE_PLAYING_ON_TRAIN state={} displayed={} positionMs={} hosted={}",
                        found.state(), found.statistics().displayedFrames(),
                        found.position().toMillis(), HOST.claims(virtualDisplay));
                next(Stage.MOVING);
            } else if (found.state() == PlaybackState.ERROR) {
                fail("player error while waiting for playback on the train");
            }
        }
    }

    /** Current world center of the display on the contraption. */
    private static Vec3 currentCenter() {
        // May be null; callers then keep the previous follow position and count the distance as 0.
        return HOST.worldCenter(virtualDisplay);
    }

    /** Remembers the display center as the follow position for the server player. */
    private static void updateFollow() {
        Vec3 center = currentCenter();
        if (center != null) {
            followCenter = center;
        }
    }

    /**
     * The first tick only records the start center and asks the server to depart, and checks begin
     * on the next tick. Each later tick runs the playback watchdog, distance tracking, the
     * one-time moving pass, the click check, two screenshots, the follow teleport and a station
     * poll every 20 ticks. It moves on only when all of these have passed, the train has arrived
     * and more than 40 ticks have gone by.
     */
    private static void moving(Minecraft minecraft) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null || trainEntity == null || trainEntity.isRemoved() || virtualDisplay == null) {
            fail("train or display vanished while moving");
            return;
        }
        updateFollow();
        Vec3 center = currentCenter();

        if (!navigationStarted) {
            navigationStarted = true;
            // If the host reports no center here, startCenter stays null and every later distance
            // is 0.
            startCenter = center;
            server.execute(() -> {
                String error = CreateTrainScenario.depart(server);
                if (error != null) {
                    serverFailure = "navigation: " + error;
                }
            });
            return;
        }

        PlaybackState state = player.state();
        nonPlayingTicks = displaying(player) ? 0 : nonPlayingTicks + 1;
        if (nonPlayingTicks > MAX_NON_PLAYING_TICKS) {
            fail("playback left PLAYING for " + nonPlayingTicks + " ticks while moving (state=" + state + ")");
            return;
        }

        // Straight-line distance from the start: for example, a start of (0, 70, 0) and a current
        // center of (3, 70, 4) give exactly 5.0, which reaches TARGET_MOVED_BLOCKS.
        double moved = center == null || startCenter == null ? 0.0 : center.distanceTo(startCenter);
        maxMoved = Math.max(maxMoved, moved);
        long displayed = player.statistics().displayedFrames();
        if (!movingPassLogged && moved >= TARGET_MOVED_BLOCKS && displaying(player)) {
            movingPassLogged = true;
            CreateCompatMod.LOGGER.info(
                    "VELRIVO_CREATE_MOVING_PASS distanceMoved={} state={} displayed={}",
                    String.format("%.2f", moved), state, displayed);
        }
        // While moving, a click on the frame must stay exactly one client call
        // and open no screen.
        if (!clickDone && movingPassLogged && moved >= 12.0 && stageTicks % 10 == 0) {
            // Tried only every 10th tick once the display is at least 12 blocks away and the
            // moving pass is logged; a false result means the aim missed, and the next try comes
            // 10 ticks later.
            clickDone = simulateMovingClick(minecraft, center);
        }
        // Each flag is set before the grab, so each screenshot, at 10 and 28 blocks, is attempted
        // exactly once.
        if (!shot1 && moved >= 10.0) {
            shot1 = true;
            screenshot("velrivo-create-train-1.png");
        }
        if (!shot2 && moved >= 28.0) {
            shot2 = true;
            screenshot("velrivo-create-train-2.png");
        }
        // Every tick queues a teleport of the first player in the server list beside the frame;
        // the center is copied to a local so the task uses this tick's value.
        if (followCenter != null) {
            Vec3 target = followCenter;
            server.execute(() -> {
                ServerPlayer follow = server.getPlayerList().getPlayers().stream().findFirst().orElse(null);
                if (follow != null) {
                    followTeleport(follow, frameWorldPos, target);
                }
            });
        }
        // The answer comes back asynchronously, so arrival is noticed on a later tick.
        if (stageTicks % 20 == 0) {
            server.execute(() -> {
                if (CreateTrainScenario.trainAtStationB(server)) {
                    arrived = true;
                }
            });
        }
        // A missing click does not block forever here: the else branch ignores clickDone, so a
        // train that arrived without a click keeps retrying until the overall timeout.
        if (arrived && shot1 && shot2 && movingPassLogged && clickDone && stageTicks > 40) {
            CreateCompatMod.LOGGER.info(
                    "VELRIVO_CREATE_ARRIVED distanceMoved={} state={} displayed={}",
                    String.format("%.2f", maxMoved), state, displayed);
            next(Stage.DISASSEMBLING);
        } else if (arrived && stageTicks > 200 && (!shot1 || !shot2 || !movingPassLogged)) {
            fail("train arrived but moving checks incomplete (moved=" + maxMoved + ")");
        }
    }

    /**
     * Null or frameless players count as not displaying. Images count in PLAYING or PAUSED; other
     * media count only in PLAYING with at least one displayed frame, so a video in PLAYING with 0
     * displayed frames returns false.
     */
    private static boolean displaying(DefaultMediaPlayer candidate) {
        if (candidate == null || !candidate.hasVideoFrame()) {
            return false;
        }
        PlaybackState state = candidate.state();
        return candidate.isImage()
                ? state == PlaybackState.PLAYING || state == PlaybackState.PAUSED
                : state == PlaybackState.PLAYING && candidate.statistics().displayedFrames() > 0;
    }

    /**
     * Fires a right click at the moving display through the same entry point as
     * a real player ({@code InputEvent.InteractionKeyMappingTriggered}) and
     * checks that it is handled exactly once without opening a screen.
     */
    private static boolean simulateMovingClick(Minecraft minecraft, Vec3 center) {
        // Returns true once the click has been handled, even when the check then fails the run, so
        // a misbehaving click is never retried.
        LocalPlayer localPlayer = minecraft.player;
        if (localPlayer == null || center == null) {
            return false;
        }
        // Aim at the display center like a real player would.
        localPlayer.lookAt(EntityAnchorArgument.Anchor.EYES, center);
        // Counters are read before and after the post, so only calls caused by this event are
        // counted; the event bus posts synchronously.
        int clientBefore = MovingFrameInteraction.CLIENT_CALLS.get();
        int serverBefore = MovingFrameInteraction.SERVER_CALLS.get();
        InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(
                1, minecraft.options.keyUse, InteractionHand.MAIN_HAND);
        NeoForge.EVENT_BUS.post(event);
        int clientCalls = MovingFrameInteraction.CLIENT_CALLS.get() - clientBefore;
        // Not cancelled, or no client call, means nothing took the click.
        if (!event.isCanceled() || clientCalls == 0) {
            return false; // Display not under the aim: retry on a later tick.
        }
        // Server calls are only logged, not checked.
        int serverCalls = MovingFrameInteraction.SERVER_CALLS.get() - serverBefore;
        boolean screenOpen = minecraft.screen != null;
        CreateCompatMod.LOGGER.info(
                "VELRIVO_CREATE_MOVING_CLICK_{} clientCalls={} serverCallsSoFar={} screenOpen={}",
                clientCalls == 1 && !screenOpen ? "PASS" : "FAIL", clientCalls, serverCalls, screenOpen);
        if (clientCalls != 1 || screenOpen) {
            fail("click on a moving frame misbehaved (clientCalls=" + clientCalls + ", screenOpen=" + screenOpen + ")");
        }
        return true;
    }

    /** Teleports the server player to a fixed offset from the target and makes it look at the target. */
    private static void followTeleport(ServerPlayer player, BlockPos frame, Vec3 target) {
        // The frame faces SOUTH, a Z step of +1, so the eye ends up at target + (0.9, 0.35, 2.5).
        Direction facing = CreateTrainScenario.frameFacing();
        // The z term follows the facing: with NORTH (step -1) the offset is 0.8 - 1.7 = -0.9
        // instead of 2.5.
        Vec3 eye = target.add(0.9, 0.35, 0.8 + 1.7 * facing.getStepZ());
        // Cleared on every teleport so fall distance cannot build up between repeated moves.
        player.fallDistance = 0.0F;
        // teleportTo takes the feet position, so the eye height is subtracted to put the eyes at
        // eye.
        player.teleportTo(eye.x, eye.y - player.getEyeHeight(), eye.z);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, target);
    }

    /**
     * The first tick queues the disassembly; after that, from tick 10 and every 10 ticks, it
     * either reports PASS when succeeded is set or queues another server scan of clearBox. The run
     * fails if no pass arrives within 400 ticks.
     */
    private static void disassembling(Minecraft minecraft) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            return;
        }
        if (!disassembleRequested) {
            disassembleRequested = true;
            server.execute(() -> {
                String error = CreateTrainScenario.disassemble(server);
                if (error != null) {
                    serverFailure = error;
                }
            });
            return;
        }
        // Polls every 10 ticks: once the frame is back as a block with source
        // and playing flag, the run passes.
        if (stageTicks < 10 || stageTicks % 10 != 0) {
            return;
        }
        // succeeded comes from a scan queued at an earlier poll, so PASS is logged at the first
        // poll after the scan finds the frame.
        if (succeeded) {
            CreateCompatMod.LOGGER.info("VELRIVO_CREATE_ACCEPTANCE_PASS");
            finish();
            return;
        }
        server.execute(() -> {
            // Skips a scan queued before an earlier one reported success.
            if (succeeded) {
                return;
            }
            // Always scans the overworld, not the player's current level.
            ServerLevel level = server.overworld();
            AABB box = clearBox;
            // Both corners are included and containing floors the coordinates, so a box from 0.0
            // to 10.0 covers 11 blocks per axis.
            for (BlockPos pos : BlockPos.betweenClosed(
                    BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                if (!level.getBlockState(pos).is(ModBlocks.MEDIA_FRAME.get())) {
                    continue;
                }
                if (level.getBlockEntity(pos) instanceof MediaDisplayBlockEntity display) {
                    // The source must equal the configured URL exactly.
                    boolean source = display.data().sourceUrl() != null
                            && display.data().sourceUrl().equals(URL);
                    boolean playing = display.data().playback().playing();
                    long now = RealtimeClock.nowMillis();
                    CreateCompatMod.LOGGER.info(
                            "VELRIVO_CREATE_DISASSEMBLED_PASS frame={} source={} playing={} positionMs={} sinceAssemblyMs={}",
                            pos, source, playing,
                            display.data().playback().positionAt(now), now - assembledAtMs);
                    // The first frame with a display block entity decides pass or fail, and the
                    // scan stops there.
                    if (source && playing) {
                        succeeded = true;
                    } else {
                        serverFailure = "disassembled frame lost its source or playing flag";
                    }
                    return;
                }
            }
        });
        // Polls fall on multiples of 10, so this first fires at tick 410, after that tick's
        // succeeded check.
        if (stageTicks > 400) {
            fail("frame did not come back to the real world after disassembly");
        }
    }

    // --- MP observer ----------------------------------------

    private enum ObserverStage { WAIT_ENTITY, WAIT_PLAYING, MOVING, WAIT_DISASSEMBLY, DONE }

    /**
     * Observer stage state is kept apart from the driver's, but trainEntity, virtualDisplay,
     * player, startCenter, nonPlayingTicks and maxMoved are the same fields the driver uses.
     */
    private static ObserverStage observerStage = ObserverStage.WAIT_ENTITY;
    private static long observerStageTicks;
    /**
     * Last known world center while the train was visible; once it is gone, the disassembly search
     * is centered on it.
     */
    private static Vec3 lastCenter;
    private static boolean observerMovingPass;
    private static boolean observerShot;
    /**
     * In return mode, losing the train after a moving pass sets this; seeing playback again clears
     * it and sets observerReturned, so losing range is tolerated only once.
     */
    private static boolean observerLeftRange;
    private static boolean observerReturned;
    /**
     * Makes sure the missing-block-entity warning is logged only once per run.
     */
    private static boolean noBlockEntityLogged;

    /**
     * Unlike next, there are no handshake flags to clear.
     */
    private static void observerNext(ObserverStage target) {
        observerStage = target;
        observerStageTicks = 0;
    }

    /**
     * Waits for a world and player without counting ticks. Only a FAILED bootstrap is checked;
     * READY is not required.
     */
    private static void observerTick(Minecraft minecraft) {
        if (startedAt == 0L) {
            startedAt = System.nanoTime();
            CreateCompatMod.LOGGER.info("VELRIVO_CREATE_MP_OBSERVER_START");
        }
        if (System.nanoTime() - startedAt > OBSERVER_TIMEOUT_NANOS) {
            fail("observer timed out in stage " + observerStage);
            return;
        }
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        if (ClientMediaBootstrap.snapshot().state() == BootstrapState.FAILED) {
            fail("bootstrap failed");
            return;
        }
        observerStageTicks++;
        switch (observerStage) {
            case WAIT_ENTITY -> observerWaitEntity(minecraft);
            case WAIT_PLAYING -> observerWaitPlaying();
            case MOVING -> observerMoving(minecraft);
            case WAIT_DISASSEMBLY -> observerWaitDisassembly(minecraft);
            default -> {
            }
        }
    }

    /**
     * Takes the first carriage of any train whose client contraption holds a media frame backed by
     * a MediaDisplayBlockEntity; there is no train id to match against here.
     */
    private static void observerWaitEntity(Minecraft minecraft) {
        // Waits until both the carriage entity and the frame's block entity are
        // known on this client.
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof CarriageContraptionEntity carriage)) {
                continue;
            }
            if (carriage.getContraption() == null) {
                continue;
            }
            for (Map.Entry<BlockPos, StructureTemplate.StructureBlockInfo> entry
                    : carriage.getContraption().getBlocks().entrySet()) {
                if (!entry.getValue().state().is(ModBlocks.MEDIA_FRAME.get())) {
                    continue;
                }
                BlockEntity be = carriage.getContraption().getOrCreateClientContraptionLazy()
                        .getBlockEntity(entry.getKey());
                if (be instanceof MediaDisplayBlockEntity display) {
                    trainEntity = carriage;
                    localFramePos = entry.getKey();
                    virtualDisplay = display;
                    CreateCompatMod.LOGGER.info(
                            "VELRIVO_CREATE_MP_CLIENT_ENTITY entity={} localFrame={} sourcePresent={} hosted={}",
                            carriage.getId(), localFramePos, !display.data().sourceUrl().isBlank(),
                            HOST.claims(display));
                    observerNext(ObserverStage.WAIT_PLAYING);
                    return;
                }
                // After 200 ticks in this stage it logs the frame position and whatever block
                // entity was found, then keeps waiting.
                if (!noBlockEntityLogged && observerStageTicks > 200) {
                    noBlockEntityLogged = true;
                    CreateCompatMod.LOGGER.warn(
                            "VELRIVO_CREATE_MP_NO_BLOCK_ENTITY entity={} localFrame={} found={}",
                            carriage.getId(), entry.getKey(), be);
                }
            }
        }
    }

    private static void observerWaitPlaying() {
        // Also reached after a return, when trainEntity is the newly found carriage.
        if (trainEntity.isRemoved()) {
            // Entity gone: look for it again.
            observerNext(ObserverStage.WAIT_ENTITY);
            return;
        }
        DefaultMediaPlayer found = ClientMediaRuntime.existingPlayerFor(virtualDisplay);
        if (found == null) {
            return;
        }
        player = found;
        if (!displaying(found)) {
            if (found.state() == PlaybackState.ERROR) {
                fail("player error while waiting for playback on the train");
            }
            return;
        }
        // Reset on every entry, so after a return the distance counts from where the train was
        // seen again, while maxMoved keeps the earlier maximum.
        startCenter = HOST.worldCenter(virtualDisplay);
        lastCenter = startCenter;
        CreateCompatMod.LOGGER.info(
                "VELRIVO_CREATE_MP_PLAYING_ON_TRAIN state={} image={} displayed={} positionMs={} serverPositionMs={} hosted={}",
                found.state(), found.isImage(), found.statistics().displayedFrames(),
                found.position().toMillis(), virtualDisplay.data().playback().positionAt(RealtimeClock.nowMillis()),
                HOST.claims(virtualDisplay));
        // Gap example: a local position of 12,300 ms and a server position of 12,050 ms log
        // gapMs=250; the gap is logged only, never checked.
        if (observerLeftRange) {
            observerLeftRange = false;
            observerReturned = true;
            long localMs = found.position().toMillis();
            long serverMs = virtualDisplay.data().playback().positionAt(RealtimeClock.nowMillis());
            CreateCompatMod.LOGGER.info(
                    "VELRIVO_CREATE_MP_RETURN_PASS gapMs={} positionMs={} serverPositionMs={} hosted={}",
                    Math.abs(localMs - serverMs), localMs, serverMs, HOST.claims(virtualDisplay));
        }
        observerNext(ObserverStage.MOVING);
    }

    private static void observerMoving(Minecraft minecraft) {
        // The train counts as gone when the entity is removed or the level maps its id to a
        // different object.
        if (trainEntity.isRemoved() || minecraft.level.getEntity(trainEntity.getId()) != trainEntity) {
            // Before a moving pass, losing the train only restarts the search.
            if (!observerMovingPass) {
                observerNext(ObserverStage.WAIT_ENTITY);
                return;
            }
            // With RETURN_TEST the train leaving range once is expected; the
            // parity check runs when it is found again.
            if (RETURN_TEST && !observerReturned) {
                observerLeftRange = true;
                CreateCompatMod.LOGGER.info("VELRIVO_CREATE_MP_TRAIN_LEFT_RANGE lastCenter={}", lastCenter);
                observerNext(ObserverStage.WAIT_ENTITY);
                return;
            }
            CreateCompatMod.LOGGER.info("VELRIVO_CREATE_MP_TRAIN_GONE lastCenter={}", lastCenter);
            observerNext(ObserverStage.WAIT_DISASSEMBLY);
            return;
        }
        Vec3 center = HOST.worldCenter(virtualDisplay);
        if (center != null) {
            lastCenter = center;
        }
        // Fetched again each tick instead of reusing player, so a missing or replaced player
        // counts as not displaying.
        DefaultMediaPlayer current = ClientMediaRuntime.existingPlayerFor(virtualDisplay);
        nonPlayingTicks = displaying(current) ? 0 : nonPlayingTicks + 1;
        if (nonPlayingTicks > MAX_NON_PLAYING_TICKS) {
            fail("playback stopped displaying for " + nonPlayingTicks + " ticks on the moving train (state="
                    + (current == null ? "no player" : current.state()) + ")");
            return;
        }
        double moved = center == null || startCenter == null ? 0.0 : center.distanceTo(startCenter);
        maxMoved = Math.max(maxMoved, moved);
        if (!observerMovingPass && moved >= TARGET_MOVED_BLOCKS && current != null && displaying(current)) {
            observerMovingPass = true;
            CreateCompatMod.LOGGER.info(
                    "VELRIVO_CREATE_MP_MOVING_PASS distanceMoved={} state={} displayed={} positionMs={} serverPositionMs={}",
                    String.format("%.2f", moved), current.state(),
                    current.statistics().displayedFrames(), current.position().toMillis(),
                    virtualDisplay.data().playback().positionAt(RealtimeClock.nowMillis()));
        }
        // One screenshot, taken once the moving pass is logged and the display is 10 blocks away.
        if (observerMovingPass && !observerShot && moved >= 10.0) {
            observerShot = true;
            screenshot("velrivo-create-mp-train.png");
        }
    }

    /**
     * Polls every 10 ticks with no timeout of its own apart from the observer timeout; the first
     * displaying frame found near lastCenter passes the run.
     */
    private static void observerWaitDisassembly(Minecraft minecraft) {
        if (observerStageTicks % 10 != 0 || lastCenter == null) {
            return;
        }
        // The remote observer has no server query; it passes once a real
        // VelriVo display near the last train position is displaying again.
        BlockPos around = BlockPos.containing(lastCenter);
        // The offsets are inclusive, giving a cube of 25 blocks per axis, or 15,625 positions.
        for (BlockPos pos : BlockPos.betweenClosed(around.offset(-12, -12, -12), around.offset(12, 12, 12))) {
            if (!minecraft.level.getBlockState(pos).is(ModBlocks.MEDIA_FRAME.get())) {
                continue;
            }
            if (!(minecraft.level.getBlockEntity(pos) instanceof MediaDisplayBlockEntity display)) {
                continue;
            }
            DefaultMediaPlayer candidate = ClientMediaRuntime.existingPlayerFor(display);
            if (displaying(candidate)) {
                CreateCompatMod.LOGGER.info(
                        "VELRIVO_CREATE_MP_DISASSEMBLED_PASS frame={} state={} image={} displayed={}",
                        pos, candidate.state(), candidate.isImage(),
                        candidate.statistics().displayedFrames());
                CreateCompatMod.LOGGER.info("VELRIVO_CREATE_MP_ACCEPTANCE_PASS maxDistanceMoved={}",
                        String.format("%.2f", maxMoved));
                // Sets both stage fields to DONE so onClientTick stops, and calls exit directly
                // because there is no server state to clean up.
                observerStage = ObserverStage.DONE;
                stage = Stage.DONE;
                exit(minecraft);
                return;
            }
        }
    }

    /**
     * The result message is logged from the grab callback.
     */
    private static void screenshot(String name) {
        Minecraft minecraft = Minecraft.getInstance();
        Screenshot.grab(minecraft.gameDirectory, name, minecraft.getMainRenderTarget(),
                result -> CreateCompatMod.LOGGER.info("VELRIVO_CREATE_SCREENSHOT {} {}", name, result.getString()));
    }

    /**
     * For example, a message with an http or https address followed by a space keeps the space and
     * the text after it, with the address replaced by [URL].
     */
    private static void fail(String reason) {
        // reason can contain raw URLs; keep them out of the log.
        CreateCompatMod.LOGGER.error("VELRIVO_CREATE_ACCEPTANCE_FAIL {}",
                reason.replaceAll("https?://\\S+", "[URL]"));
        finish();
    }

    /**
     * Sets DONE first so no further probe ticks run. With a server and a built scenario, cleanup
     * and the player restore are queued on the server, and exit is sent back to the client thread
     * in finally so it runs even if cleanup throws. On a remote client there is no singleplayer
     * server, so it exits at once.
     */
    private static void finish() {
        stage = Stage.DONE;
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server != null && clearBox != null) {
            server.execute(() -> {
                try {
                    CreateTrainScenario.cleanup(server);
                    // Restores the first listed player, the same player the follow teleports
                    // moved.
                    ServerPlayer player = server.getPlayerList().getPlayers().stream().findFirst().orElse(null);
                    if (player != null && savedPlayerPos != null) {
                        player.getAbilities().mayfly = savedMayFly;
                        player.getAbilities().flying = savedFlying;
                        player.onUpdateAbilities();
                        player.teleportTo(savedPlayerPos.x, savedPlayerPos.y, savedPlayerPos.z);
                    }
                } catch (RuntimeException error) {
                    CreateCompatMod.LOGGER.error("VELRIVO_CREATE cleanup failed", error);
                } finally {
                    minecraft.execute(() -> exit(minecraft));
                }
            });
            return;
        }
        exit(minecraft);
    }

    /**
     * Does nothing unless EXIT_WHEN_DONE is set.
     */
    private static void exit(Minecraft minecraft) {
        if (EXIT_WHEN_DONE) {
            minecraft.stop();
        }
    }
}
