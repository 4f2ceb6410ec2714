/*
 * Plays one source URL for one display. The constructor starts a daemon worker that downloads the
 * file into the cache, or reuses a cached copy, and decodes it first as an image and otherwise as
 * a video into time-sorted frames. The client thread then calls state, position and present, and
 * present picks the frame that matches the display's shared playback position, looping videos over
 * their length. close interrupts the worker, and any error that follows is not logged and does not
 * mark the player failed.
 */
package dev.velrivo.client.media;

import com.mojang.logging.LogUtils;

import dev.velrivo.api.PlaybackState;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.time.RealtimeClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.scale.AWTUtil;

/** Plays a display's source, fetched and decoded on a worker thread. */
public final class DefaultMediaPlayer {
    public record Statistics(long displayedFrames) {}

    private record Frame(BufferedImage image, long timeMs) {}

    private final String sourceUrl;
    private final File cacheDirectory;
    private final Thread worker;
    private MediaDisplayBlockEntity display;
    /**
     * Written once by the worker; non-null means decoding finished, which moves state out of
     * LOADING.
     */
    private volatile List<Frame> frames; // null until decoded
    private volatile boolean image;
    private volatile boolean failed;
    private volatile boolean closed;
    /**
     * Starts at 1 so that floorMod in present never divides by zero, even for a video whose frames
     * add no length.
     */
    private long lengthMs = 1L;
    /**
     * The timestamp of the last video frame present chose; position reports it for videos.
     */
    private long shownMs;
    /**
     * Counts present calls made after frames exist; it is read through statistics.
     */
    private long displayedFrames;

    public DefaultMediaPlayer(MediaDisplayBlockEntity display, File cacheDirectory) {
        this.display = display;
        this.sourceUrl = display.data().sourceUrl();
        this.cacheDirectory = cacheDirectory;
        worker = new Thread(this::load, "velrivo-media");
        worker.setDaemon(true);
        worker.start();
    }

    public String sourceUrl() { return sourceUrl; }

    public void follow(MediaDisplayBlockEntity display) { this.display = display; }

    /**
     * A failure wins, then LOADING until frames are published; after that PLAYING or PAUSED comes
     * from the display's playback flag, not from the player.
     */
    public PlaybackState state() {
        return failed ? PlaybackState.ERROR : frames == null ? PlaybackState.LOADING
            : display.data().playback().playing() ? PlaybackState.PLAYING : PlaybackState.PAUSED;
    }

    public boolean hasVideoFrame() { return frames != null; }

    public boolean isImage() { return image; }

    public Duration position() {
        // An image reports the shared playback clock, while a video reports the time of the frame
        // last shown.
        return Duration.ofMillis(image ? display.data().playback().positionAt(RealtimeClock.nowMillis()) : shownMs);
    }

    public Statistics statistics() { return new Statistics(displayedFrames); }

    /** Picks the frame for the playback position (a video loops) and counts it as displayed. */
    public void present(long nowMillis) {
        List<Frame> all = frames;
        if (all == null || closed) {
            return;
        }
        if (!image) {
            // Example: with lengthMs 500 and a playback position of 1250, at is 250; for frames at
            // 0, 100, 200, 300 and 400 the loop stops at 300 and shows 200.
            long at = Math.floorMod(display.data().playback().positionAt(nowMillis), lengthMs);
            Frame shown = all.get(0);
            for (Frame frame : all) {
                // The early break relies on the frames being sorted by time in decodeVideo.
                if (frame.timeMs() > at) {
                    break;
                }
                shown = frame;
            }
            shownMs = shown.timeMs();
        }
        displayedFrames++;
    }

    public void close() {
        closed = true;
        worker.interrupt();
    }

    private void load() {
        try {
            File file = fetch();
            BufferedImage picture = ImageIO.read(file);
            List<Frame> decoded = picture != null ? List.of(new Frame(picture, 0L)) : decodeVideo(file);
            // image is set before frames, so any thread that sees frames non-null also sees the
            // right image flag.
            image = picture != null;
            frames = decoded;
        } catch (Exception error) {
            // After close, errors are interrupt fallout: nothing is logged and state never turns
            // to ERROR.
            if (!closed) {
                LogUtils.getLogger().warn("Cannot play {}: {}", sourceUrl, error.toString());
                failed = true;
            }
        }
    }

    /** The cached copy, named by a hash of the URL. */
    private File fetch() throws IOException {
        // nameUUIDFromBytes is an MD5-based UUID of the URL bytes, so the same URL always maps to
        // the same cache file and is downloaded once.
        File file = new File(cacheDirectory, UUID.nameUUIDFromBytes(sourceUrl.getBytes(StandardCharsets.UTF_8)).toString());
        if (!file.isFile()) {
            URLConnection connection = URI.create(sourceUrl).toURL().openConnection();
            // A read that stalls for 30 seconds throws and ends the player in ERROR.
            connection.setReadTimeout(30_000);
            // The download lands in a temporary file in the cache folder and is moved into place
            // only when complete, so a partial copy never sits under the cached name.
            Path part = Files.createTempFile(cacheDirectory.toPath(), "fetch", ".part");
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
                Files.move(part, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the part file is already gone; on failure this removes
                // the partial download.
                Files.deleteIfExists(part);
            }
        }
        return file;
    }

    private List<Frame> decodeVideo(File file) throws IOException, JCodecException {
        List<Frame> decoded = new ArrayList<>();
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            PictureWithMetadata picture;
            // closed is checked before every frame so that close stops decoding early; a null
            // frame marks the end of the stream.
            while (!closed && (picture = grab.getNativeFrameWithMetadata()) != null) {
                // Timestamps come in seconds: 0.1 s becomes 100 ms.
                long at = Math.round(picture.getTimestamp() * 1000);
                decoded.add(new Frame(AWTUtil.toBufferedImage(picture.getPicture()), at));
                // The length is the end of the latest frame: a frame at 400 ms lasting 0.1 s gives
                // 500.
                lengthMs = Math.max(lengthMs, at + Math.round(picture.getDuration() * 1000));
            }
        }
        // Bytes that yield no frames become an error, so the player ends in ERROR.
        if (decoded.isEmpty()) {
            throw new IOException("no frames");
        }
        // present's forward scan needs the frames ordered by timestamp.
        decoded.sort(Comparator.comparingLong(Frame::timeMs));
        return decoded;
    }
}
