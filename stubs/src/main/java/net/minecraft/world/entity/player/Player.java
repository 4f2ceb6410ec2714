// Stand-in for Minecraft's Player: a named entity with hands, abilities and an eye height of 1.62.
package net.minecraft.world.entity.player;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final String name;
    private final Abilities abilities = new Abilities();
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);

    protected Player(Level level, UUID uuid, String name) {
        super(level);
        setUUID(uuid);
        this.name = name;
    }

    public String getScoreboardName() { return name; }
    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() {}

    public ItemStack getItemInHand(InteractionHand hand) { return hands.getOrDefault(hand, ItemStack.EMPTY); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { hands.put(hand, stack); }

    @Override
    public float getEyeHeight() { return 1.62F; }

    /** Shows the message in chat, or on the action bar when {@code actionBar} is true, on this player's client. */
    public abstract void displayClientMessage(Component message, boolean actionBar);
}
