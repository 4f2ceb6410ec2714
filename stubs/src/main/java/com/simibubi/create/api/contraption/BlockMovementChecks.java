// Stand-in for Create's BlockMovementChecks: what a contraption carries; the first answer other
// than PASS wins, none means no.
package com.simibubi.create.api.contraption;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockMovementChecks {
    private static final List<AttachedCheck> ATTACHED = new ArrayList<>();
    private static final List<BrittleCheck> BRITTLE = new ArrayList<>();

    public static void registerAttachedCheck(AttachedCheck check) { ATTACHED.add(check); }

    public static void registerBrittleCheck(BrittleCheck check) { BRITTLE.add(check); }

    public static boolean isBlockAttachedTowards(BlockState state, Level level, BlockPos pos, Direction direction) {
        return decide(ATTACHED.stream().map(check -> check.isBlockAttachedTowards(state, level, pos, direction)));
    }

    public static boolean isBrittle(BlockState state) { return decide(BRITTLE.stream().map(check -> check.isBrittle(state))); }

    private static boolean decide(Stream<CheckResult> answers) {
        // When every check answers PASS this stub returns false, unlike Create, which then falls
        // back to its built-in rules for the block.
        return answers.filter(a -> a != CheckResult.PASS).findFirst().orElse(CheckResult.FAIL) == CheckResult.SUCCESS;
    }

    public enum CheckResult { SUCCESS, FAIL, PASS }

    public interface AttachedCheck {
        CheckResult isBlockAttachedTowards(BlockState state, Level level, BlockPos pos, Direction direction);
    }

    public interface BrittleCheck {
        CheckResult isBrittle(BlockState state);
    }
}
