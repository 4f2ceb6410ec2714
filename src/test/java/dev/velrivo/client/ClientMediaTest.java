/*
 * End-to-end client tests in a running game. They place frame blocks, point them at files served
 * through Game.serve, and check that ClientMediaRuntime's players load images and videos, fail on
 * other bytes, and follow URL changes and block removal. They also check that only http(s) URLs
 * with a host are accepted and that source and playback survive a save and load.
 */
package dev.velrivo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velrivo.api.PlaybackState;
import dev.velrivo.client.media.DefaultMediaPlayer;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.control.DisplayController;
import dev.velrivo.common.network.DisplayAction;
import dev.velrivo.common.registry.ModBlocks;
import dev.velrivo.compat.create.Game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.jupiter.api.Test;

class ClientMediaTest {
    @Test
    void imagesAndVideosPlayAndOtherBytesEndInError() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        // Five black 32 by 32 frames at 10 frames per second make a short clip that ImageIO cannot
        // read, so the player takes the video path.
        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(video, 10);
        for (int i = 0; i < 5; i++) {
            encoder.encodeImage(new BufferedImage(32, 32, BufferedImage.TYPE_3BYTE_BGR));
        }
        encoder.finish();
        MediaDisplayBlockEntity image = frame(new BlockPos(10, 64, -10), Game.serve("a.png", Game.png()));
        MediaDisplayBlockEntity clip = frame(new BlockPos(12, 64, -10), Game.serve("b.mp4", Files.readAllBytes(video.toPath())));
        // Three arbitrary bytes give null from ImageIO.read and make video decoding throw, so this
        // player must end in ERROR.
        MediaDisplayBlockEntity noise = frame(new BlockPos(14, 64, -10), Game.serve("c.png", new byte[]{1, 2, 3}));
        DefaultMediaPlayer imagePlayer = playerOf(image);
        DefaultMediaPlayer clipPlayer = playerOf(clip);
        // This is checked after playerOf has already waited for the image and the clip players to
        // leave LOADING.
        assertEquals(PlaybackState.ERROR, playerOf(noise).state());
        Game.tick(1);
        assertEquals(PlaybackState.PLAYING, imagePlayer.state());
        // displayedFrames only grows through present, so a positive count shows the renderer
        // reached these players.
        assertTrue(imagePlayer.isImage() && imagePlayer.statistics().displayedFrames() > 0);
        assertEquals(PlaybackState.PLAYING, clipPlayer.state());
        assertFalse(clipPlayer.isImage());
        assertTrue(clipPlayer.statistics().displayedFrames() > 0);

        String other = Game.serve("d.png", Game.png());
        // Changing the URL makes the next tick close the old player; a later render creates one
        // for the new source.
        DisplayController.apply(null, image, DisplayAction.SET_URL, other);
        Game.tick(1);
        assertEquals(other, ClientMediaRuntime.existingPlayerFor(image).sourceUrl());
        // Replacing the frame with air removes its block entity, so tick finds no display and
        // drops the player.
        Game.level().setBlockAndUpdate(clip.getBlockPos(), Blocks.AIR.defaultBlockState());
        Game.tick(1);
        assertNull(ClientMediaRuntime.existingPlayerFor(clip));
    }

    @Test
    void theDisplayKeepsItsSourceAndPlaybackThroughSaveAndLoad() throws Exception {
        String url = Game.serve("a.png", Game.png());
        MediaDisplayBlockEntity display = frame(new BlockPos(16, 64, -10), url);
        MediaDisplayBlockEntity copy = new MediaDisplayBlockEntity(display.getBlockPos(), display.getBlockState());
        // The copy is filled only from the original's saved NBT.
        copy.loadWithComponents(display.saveWithoutMetadata(Game.level().registryAccess()), Game.level().registryAccess());
        assertEquals(url, copy.data().sourceUrl());
        assertTrue(copy.data().playback().playing());
        // Both started playing at 1000 from position 0, so both give 4000 at time 5000.
        assertEquals(display.data().playback().positionAt(5_000), copy.data().playback().positionAt(5_000));
    }

    @Test
    void onlyHttpUrlsWithAHostAreAccepted() throws Exception {
        String url = Game.serve("a.png", Game.png());
        MediaDisplayBlockEntity display = frame(new BlockPos(18, 64, -10), url);
        // The three cases are a wrong scheme, no scheme at all, and no host.
        for (String bad : new String[]{"ftp://example.com/a.png", "not-a-url", "http:///a.png"}) {
            assertThrows(IllegalArgumentException.class, () -> DisplayController.apply(null, display, DisplayAction.SET_URL, bad));
        }
        // Each rejection throws before setSourceUrl, so the first URL stays.
        assertEquals(url, display.data().sourceUrl());
    }

    private static MediaDisplayBlockEntity frame(BlockPos pos, String url) {
        Game.dev().teleportTo(0.5, 64, 0.5);
        Game.level().setBlockAndUpdate(pos, ModBlocks.MEDIA_FRAME.get().defaultBlockState());
        MediaDisplayBlockEntity display = (MediaDisplayBlockEntity) Game.level().getBlockEntity(pos);
        DisplayController.apply(null, display, DisplayAction.SET_URL, url);
        // Starting playback at a fixed time of 1000 keeps the positions in the assertions
        // predictable.
        display.data().play(1_000);
        return display;
    }

    /** Ticks until the display's player has left LOADING. */
    private static DefaultMediaPlayer playerOf(MediaDisplayBlockEntity display) throws InterruptedException {
        // This allows 500 rounds of one tick and a 20 ms sleep for the worker to fetch and decode.
        for (int i = 0; i < 500; i++) {
            Game.tick(1);
            DefaultMediaPlayer player = ClientMediaRuntime.existingPlayerFor(display);
            if (player != null && player.state() != PlaybackState.LOADING) {
                return player;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no player for " + display.data().sourceUrl());
    }
}
