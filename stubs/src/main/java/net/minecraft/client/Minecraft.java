// Stand-in for Minecraft's client: the local player's view of the server it joined, advanced by
// the launcher one tick and one frame (nothing is drawn) at a time.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;

    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable Screen screen;
    public final Options options = new Options();
    public final File gameDirectory = new File("run");
    public final Gui gui = new Gui();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final MultiBufferSource bufferSource = new MultiBufferSource() {};
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private MinecraftServer server;
    private volatile boolean running = true;

    public Minecraft() { instance = this; }

    public static Minecraft getInstance() { return instance; }

    /** Joins the server (the stand-in for the network connection) as its player. */
    public void connect(MinecraftServer server, ServerPlayer self) {
        this.server = server;
        level = new ClientLevel(server.overworld());
        player = new LocalPlayer(level, self.getUUID(), self.getScoreboardName());
        player.setPos(self.getX(), self.getY(), self.getZ());
    }

    public @Nullable IntegratedServer getSingleplayerServer() {
        return server instanceof IntegratedServer integrated ? integrated : null;
    }

    /**
     * The real client has no such accessor and reaches a remote server only through packets; here
     * this returns the server object even when it is dedicated.
     */
    public MinecraftServer getConnectedServer() { return server; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public void execute(Runnable task) { tasks.add(task); }
    public void stop() { running = false; }
    public boolean isRunning() { return running; }

    public void runTick() {
        // Tasks queued by these tasks wait for the next tick.
        for (int n = tasks.size(); n > 0; n--) {
            tasks.poll().run();
        }
        ServerPlayer self = server.getPlayerList().getPlayer(player.getUUID());
        if (self != null) {
            player.setPos(self.getX(), self.getY(), self.getZ());
            player.setXRot(self.getXRot());
            player.setYRot(self.getYRot());
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        for (BlockEntity blockEntity : level.blockEntities()) {
            if (Vec3.atCenterOf(blockEntity.getBlockPos()).distanceTo(player.position()) <= 64) {
                blockEntityRenderDispatcher.render(blockEntity, 1F, new PoseStack(), bufferSource);
            }
        }
        // Posted once per tick with partial tick 1, unlike the real client, which fires it for
        // each render stage every frame.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(1F));
    }
}
