package dev.velrivo.compat.create.scenario;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;

import dev.velrivo.common.block.MediaDisplayBlock;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.control.DisplayController;
import dev.velrivo.common.display.DisplayLimits;
import dev.velrivo.common.display.MediaQuality;
import dev.velrivo.common.network.DisplayAction;
import dev.velrivo.common.registry.ModBlocks;
import dev.velrivo.common.time.RealtimeClock;
import dev.velrivo.compat.create.CreateCompatMod;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Builds, drives and tears down a real Create train carrying a media frame: stations, bogey,
 * train controls and the assembly all go through Create's own code paths.
 *
 * Everything happens in the overworld at a free anchor (see {@link #findFreeStart}), and
 * everything is removed in {@link #cleanup}.
 *
 * <pre>
 *   y=0   track          x = ox .. ox+{@value #TRACK_LENGTH}   (XO shape)
 *   y=0   station A      x = ox+0, one block north of the track
 *   y=0   station B      x = ox+{@value #STATION_B_OFFSET}, one block north of the track
 *   y=1   bogey          x = ox+1
 *   y=1   slime block    x = ox+2
 *   y=1   casing         x = ox+3   (the frame's support)
 *   y=1   media frame    x = ox+3, south of the support
 *   y=2   train controls x = ox+2, facing EAST
 * </pre>
 */
public final class CreateTrainScenario {

    /** Length of the straight track in blocks. */
    public static final int TRACK_LENGTH = 60;

    /** X offset of station B from the start of the track. */
    public static final int STATION_B_OFFSET = 55;

    /** Side of the support the frame is placed on; also the frame's facing. */
    private static final Direction FRAME_FACING = Direction.SOUTH;

    /** Scenario state is server-global: one scenario at a time. */
    private static volatile UUID trainId;
    private static volatile BlockPos origin;
    private static volatile BlockPos stationA;
    private static volatile BlockPos stationB;
    /** World position of the frame block; updated when the frame is found elsewhere in the box. */
    private static volatile BlockPos frameWorldPos;
    /** The reserved build volume; cleanup clears blocks and carriage entities in and around it. */
    private static volatile AABB clearBox;

    private CreateTrainScenario() {
    }

    public static @Nullable BlockPos origin() {
        return origin;
    }

    public static @Nullable BlockPos frameWorldPos() {
        return frameWorldPos;
    }

    public static @Nullable AABB clearBox() {
        return clearBox;
    }

    public static @Nullable UUID trainId() {
        return trainId;
    }

    public static @Nullable BlockPos stationB() {
        return stationB;
    }

    /** The volume the scenario occupies for a track starting at (ox, y, z). */
    private static AABB boxFor(int ox, int y, int z) {
        // Closed range, so for a track at (100, 64, 0) the box spans x 98..163, y 63..69 and z
        // -3..4. That covers track, both stations at z-1, the frame at z+1 and the controls at
        // y+2.
        return new AABB(ox - 2, y - 1, z - 3,
                ox + TRACK_LENGTH + 3, y + 5, z + 4);
    }

    /**
     * Finds a free anchor near {@code around}, trying up to four heights 6 blocks apart.
     */
    public static @Nullable BlockPos findFreeStart(ServerLevel level, BlockPos around) {
        // The anchor sits 8 blocks west of and 14 above the given position. Each failed attempt
        // moves it 6 higher: +14, +20, +26, +32.
        int ox = around.getX() - 8;
        int z = around.getZ();
        int y = around.getY() + 14;
        for (int lift = 0; lift < 4; lift++, y += 6) {
            // The box reaches y+5, so stop before the build would come near the top of the world.
            if (y > level.getMaxBuildHeight() - 12) {
                return null;
            }
            if (isAllAir(level, boxFor(ox, y, z))) {
                return new BlockPos(ox, y, z);
            }
        }
        return null;
    }

    /** Builds one scenario starting at {@code trackStart}; returns an error message, or {@code null} on success. */
    public static @Nullable String build(ServerLevel level, BlockPos trackStart, String mediaUrl) {
        AABB box = boxFor(trackStart.getX(), trackStart.getY(), trackStart.getZ());
        if (!isAllAir(level, box)) {
            return "build volume is not all loaded air at " + trackStart;
        }
        // The box is recorded before any block is placed, so cleanup also removes a partially
        // built scenario when a later step returns an error.
        clearBox = box;
        origin = trackStart;
        trainId = null;
        frameWorldPos = null;

        // 1. Track.
        BlockState track = AllBlocks.TRACK.get().defaultBlockState()
                .setValue(TrackBlock.SHAPE, TrackShape.XO);
        // Inclusive bound: 61 track blocks from ox to ox+60, leaving 5 blocks of track east of
        // station B.
        for (int x = 0; x <= TRACK_LENGTH; x++) {
            level.setBlockAndUpdate(trackStart.east(x), track);
        }

        // 2. Stations at both ends, one block north of the track.
        stationA = trackStart.offset(0, 0, -1);
        stationB = trackStart.offset(STATION_B_OFFSET, 0, -1);
        String error = placeStation(level, stationA, true);
        if (error == null) {
            error = placeStation(level, stationB, false);
        }
        if (error != null) {
            return error;
        }

        // 3. Bogey, slime block, casing support, train controls and the frame.
        level.setBlockAndUpdate(trackStart.east(1).above(), AllBlocks.SMALL_BOGEY.get()
                .defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_AXIS, Direction.Axis.X));

        BlockState casing = AllBlocks.RAILWAY_CASING.get().defaultBlockState();
        level.setBlockAndUpdate(trackStart.east(2).above(), Blocks.SLIME_BLOCK.defaultBlockState());
        BlockPos support = trackStart.east(3).above();
        level.setBlockAndUpdate(support, casing);

        // The controls face east, the direction from station A towards station B.
        level.setBlockAndUpdate(trackStart.east(2).above(2),
                AllBlocks.TRAIN_CONTROLS.get().defaultBlockState()
                        .setValue(ControlsBlock.FACING, Direction.EAST));

        // The frame sits at z+1, south of the casing and inside the reserved box.
        BlockPos frame = support.relative(FRAME_FACING);
        level.setBlockAndUpdate(frame, ModBlocks.MEDIA_FRAME.get()
                .defaultBlockState().setValue(MediaDisplayBlock.FACING, FRAME_FACING));

        if (!(level.getBlockEntity(frame) instanceof MediaDisplayBlockEntity display)) {
            return "media frame block entity missing";
        }
        DisplayLimits limits = DisplayLimits.safeDefaults();
        // A width of 1.0 and a height of 0.5625 give 16:9, since 1.0 × 9 / 16 = 0.5625.
        display.data().setDimensions(1.0F, 0.5625F, limits);
        display.data().setRequestedQuality(MediaQuality.P720);
        // A rejected URL ends the build with a message instead of an exception. The blocks placed
        // so far stay until cleanup.
        try {
            DisplayController.apply(null, display, DisplayAction.SET_URL, mediaUrl);
        } catch (Exception exception) {
            return "SET_URL rejected: " + exception.getMessage();
        }
        // Playback starts at the current real time before the sync, so clients receive the playing
        // state.
        display.data().play(RealtimeClock.nowMillis());
        display.setChangedAndSync();

        // Set only once every step succeeded; assemble treats a null frame position as no scenario
        // built.
        frameWorldPos = frame.immutable();
        CreateCompatMod.LOGGER.info("VELRIVO_CREATE_SCENARIO_BUILT track={}..{} "
                        + "stationA={} stationB={} frame={} support={}",
                trackStart, trackStart.east(TRACK_LENGTH), stationA, stationB, frame, support);
        return null;
    }

    private static boolean isAllAir(ServerLevel level, AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            // A position in an unloaded chunk counts as occupied, so nothing is built into terrain
            // that isn't loaded.
            if (!level.hasChunkAt(pos) || !level.isEmptyBlock(pos)) {
                return false;
            }
        }
        return true;
    }

    private static @Nullable String placeStation(ServerLevel level, BlockPos pos,
                                                 boolean targetDirection) {
        level.setBlockAndUpdate(pos, AllBlocks.TRACK_STATION.get().defaultBlockState());
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof StationBlockEntity station)) {
            return "station block entity missing at " + pos;
        }
        // Point the station at the track one block south of it.
        CompoundTag tag = station.saveWithoutMetadata(level.registryAccess());
        // The position is relative to the station; +1 on z is one block south, the track row.
        tag.put("TargetTrack", NbtUtils.writeBlockPos(new BlockPos(0, 0, 1)));
        // Station A writes true and station B false.
        tag.putBoolean("TargetDirection", targetDirection);
        station.loadWithComponents(tag, level.registryAccess());
        station.setChanged();
        return null;
    }

    /**
     * Assembles the train at station A. Returns an error message, or {@code null} when a train
     * was assembled and the frame block left the world.
     */
    public static @Nullable String assemble(ServerLevel level, @Nullable UUID player) {
        if (stationA == null || stationB == null || frameWorldPos == null) {
            return "no scenario built";
        }
        if (!(level.getBlockEntity(stationA) instanceof StationBlockEntity stationEntityA)
                || !(level.getBlockEntity(stationB) instanceof StationBlockEntity stationEntityB)) {
            return "stations vanished";
        }
        if (stationEntityA.getStation() == null || stationEntityB.getStation() == null) {
            return "stations did not register on the track graph ("
                    + "a=" + (stationEntityA.getStation() != null)
                    + " b=" + (stationEntityB.getStation() != null) + ")";
        }

        if (!stationEntityA.enterAssemblyMode(null)) {
            return "station A refused assembly mode";
        }
        stationEntityA.assemble(player == null ? new UUID(0, 0) : player);
        GlobalStation station = stationEntityA.getStation();
        Train train = station == null ? null : station.getPresentTrain();
        // The diagnostic is read before leaving assembly mode so it shows the assembly state that
        // produced no train.
        String detail = train == null
                ? stationEntityA.getUpdateTag(level.registryAccess()) + " "
                + describeAssembly(stationEntityA) : "";
        // Assembly mode is left whether or not a train was produced.
        stationEntityA.exitAssemblyMode();
        if (train == null) {
            return "assembly produced no train: " + detail;
        }
        // The id is kept before the frame check, so cleanup removes the train even when that check
        // fails.
        trainId = train.id;

        // Sanity check: the frame must no longer exist as a world block — it is now inside
        // the contraption.
        boolean frameRemoved =
                !level.getBlockState(frameWorldPos).is(ModBlocks.MEDIA_FRAME.get());
        CreateCompatMod.LOGGER.info("VELRIVO_CREATE_TRAIN_ASSEMBLED train={} carriages={} "
                        + "frameLeftRealWorld={}", train.id, train.carriages.size(), frameRemoved);
        return frameRemoved ? null : "frame is still in the real world after assembly";
    }

    /**
     * Reads the station's private assembly state via reflection, for diagnosing why no train
     * was assembled.
     */
    private static String describeAssembly(StationBlockEntity station) {
        // One failed field lookup prints "=?" and the others are still reported.
        StringBuilder out = new StringBuilder("state[");
        for (String name : new String[]{"bogeyLocations", "bogeyCount", "assemblyLength",
                "assemblyDirection"}) {
            try {
                Field field = StationBlockEntity.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(station);
                out.append(name).append('=')
                        .append(value instanceof int[] array ? Arrays.toString(array)
                                : String.valueOf(value)).append(' ');
            } catch (ReflectiveOperationException exception) {
                out.append(name).append("=?");
            }
        }
        out.append("validTrack=").append(station.edgePoint.hasValidTrack());
        return out.append(']').toString();
    }

    /**
     * Current centre of the frame: inside the train's contraption if it is there, otherwise the
     * world block, searched for within the build box if it is no longer at its last position.
     */
    public static @Nullable Vec3 frameCenter(ServerLevel level) {
        if (frameWorldPos == null || clearBox == null) {
            return null;
        }
        if (trainId != null) {
            // Only carriages of this train within the box grown by 4 blocks are searched. A
            // carriage beyond that range falls through to the world-block lookup.
            List<CarriageContraptionEntity> contraptions = level.getEntitiesOfClass(
                    CarriageContraptionEntity.class, clearBox.inflate(4),
                    e -> trainId.equals(e.trainId));
            for (CarriageContraptionEntity carriage : contraptions) {
                if (carriage.getContraption() == null) {
                    continue;
                }
                for (Map.Entry<BlockPos, StructureTemplate.StructureBlockInfo> entry
                        : carriage.getContraption().getBlocks().entrySet()) {
                    if (entry.getValue().state().is(ModBlocks.MEDIA_FRAME.get())) {
                        // Local contraption coordinates are turned into a world position at
                        // partial tick 1.
                        return carriage.toGlobalVector(Vec3.atCenterOf(entry.getKey()), 1);
                    }
                }
            }
        }
        // When no block is found anywhere in the box, the centre of the last known position is
        // still returned.
        if (!level.getBlockState(frameWorldPos).is(ModBlocks.MEDIA_FRAME.get())) {
            // The frame may stand elsewhere in the box, e.g. after disassembly at station B.
            for (BlockPos pos : BlockPos.betweenClosed(
                    BlockPos.containing(clearBox.minX, clearBox.minY, clearBox.minZ),
                    BlockPos.containing(clearBox.maxX, clearBox.maxY, clearBox.maxZ))) {
                if (level.getBlockState(pos).is(ModBlocks.MEDIA_FRAME.get())) {
                    // Remembering the new position lets later calls skip the scan.
                    frameWorldPos = pos.immutable();
                    break;
                }
            }
        }
        return Vec3.atCenterOf(frameWorldPos);
    }

    public static Direction frameFacing() {
        return FRAME_FACING;
    }

    /** True while station B reports a present train. */
    public static boolean trainAtStationB(MinecraftServer server) {
        // True for any train present at station B, not only the one this scenario assembled.
        return stationB != null
                && server.overworld().getBlockEntity(stationB) instanceof StationBlockEntity station
                && station.getStation() != null && station.getStation().getPresentTrain() != null;
    }

    /** Sends the train from the station it stands at to the other one. */
    public static @Nullable String depart(MinecraftServer server) {
        if (trainId == null) {
            return "no train assembled";
        }
        ServerLevel level = server.overworld();
        Train train = Create.RAILWAYS.trains.get(trainId);
        if (train == null) {
            return "train " + trainId + " does not exist";
        }
        GlobalStation from = level.getBlockEntity(stationA) instanceof StationBlockEntity a
                ? a.getStation() : null;
        GlobalStation to = level.getBlockEntity(stationB) instanceof StationBlockEntity b
                ? b.getStation() : null;
        GlobalStation target;
        // The target is the station the train is not standing at. A train present at neither
        // station is treated as moving.
        if (from != null && from.getPresentTrain() == train) {
            target = to;
        } else if (to != null && to.getPresentTrain() == train) {
            target = from;
        } else {
            return "train is in transit";
        }
        if (target == null) {
            return "destination station missing";
        }
        // No cost limit on the path search; a negative distance means navigation found no route.
        double distance = train.navigation.startNavigation(
                train.navigation.findPathTo(target, Double.MAX_VALUE));
        CreateCompatMod.LOGGER.info("VELRIVO_CREATE_NAVIGATION_STARTED distance={}", distance);
        return distance < 0 ? "no path to the other station" : null;
    }

    /** Disassembles the train at whichever station it stands at, station B first. */
    public static @Nullable String disassemble(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // Station B is checked first, so a train standing at both is taken apart at B. Whichever
        // present train is found first is disassembled, whatever its id.
        for (BlockPos pos : new BlockPos[]{stationB, stationA}) {
            if (pos != null && level.getBlockEntity(pos) instanceof StationBlockEntity station
                    && station.getStation() != null
                    && station.getStation().getPresentTrain() != null) {
                if (!station.tryDisassembleTrain(null)) {
                    return "disassembly refused at " + pos;
                }
                CreateCompatMod.LOGGER.info("VELRIVO_CREATE_TRAIN_DISASSEMBLED at={}", pos);
                return null;
            }
        }
        return "the train is not standing at a station";
    }

    /**
     * Removes the train, its carriage entities, the scenario blocks and dropped items within
     * the build volume.
     */
    public static void cleanup(MinecraftServer server) {
        ServerLevel level = server.overworld();
        AABB box = clearBox;

        // First disassemble at the station the train stands at.
        if (trainId != null) {
            String failure = disassemble(server);
            if (failure != null) {
                // The train is not at a station; its entities are discarded below.
                CreateCompatMod.LOGGER.info("VELRIVO_CREATE cleanup: train in transit, "
                        + "discarding its entities");
            }
        }
        if (box != null) {
            // Every carriage entity in the grown box is discarded, not only those of this train.
            for (Entity entity : level.getEntitiesOfClass(Entity.class, box.inflate(4),
                    e -> e instanceof CarriageContraptionEntity)) {
                entity.discard();
            }
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                // Air is skipped so only real changes cause block updates.
                if (!level.isEmptyBlock(pos)) {
                    level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                }
            }
            // Items lying in the grown box are removed, including anything dropped while the train
            // and blocks were taken apart.
            level.getEntitiesOfClass(ItemEntity.class, box.inflate(4)).forEach(Entity::discard);
        }
        if (trainId != null) {
            // The train record is dropped last, after its entities and blocks are gone.
            Create.RAILWAYS.removeTrain(trainId);
        }
        CreateCompatMod.LOGGER.info("VELRIVO_CREATE_CLEANUP box={}", box);
        // Only the train id and box are reset. The origin, station and frame getters keep
        // returning their last values, while frameCenter returns null until the next build.
        trainId = null;
        clearBox = null;
    }
}
