// Stand-in for Minecraft's server: one overworld, its players and commands; the launcher ticks it.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public abstract class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public void execute(Runnable task) { tasks.add(task); }
    public ServerLevel overworld() { return overworld; }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null, 4); }

    public void tickServer() {
        // Tasks queued by these tasks wait for the next tick.
        for (int n = tasks.size(); n > 0; n--) {
            tasks.poll().run();
        }
        overworld.tick();
        // Only the Post tick event is posted here; NeoForge also posts ServerTickEvent.Pre before
        // the tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
