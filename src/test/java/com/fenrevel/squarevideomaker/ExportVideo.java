/*
 * Drives one export outside a device. start sets up what Android would supply and starts
 * ServiceVideoProcessing. runToEnd polls the AppFlags fields that the service updates until the
 * service stops itself. export then copies the file named by AppFlags.strname.
 * ServiceVideoProcessingTest reuses start and runToEnd, so start must come before runToEnd on the
 * same service.
 */
package com.fenrevel.squarevideomaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.IntConsumer;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The start command: runs ServiceVideoProcessing under Robolectric as Android starts it, with the
 * Intent's extras taken from -D options of the same names, for example
 * {@code mvn -q test -Dtest=ExportVideo -DvideoUri=clip.mp4 -Dmax=4000}. A plain mvn test leaves it
 * out. The finished file is copied to -Dout (default target/exports); -Dcancel=N cancels the export
 * N ms after the start, as the app's progress screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportVideo {

    @Test
    public void export() throws Exception {
        // Integer.getInteger, Long.getLong and Boolean.getBoolean give the defaults shown (false
        // for the boolean) when the -D option is absent or not a number; videoUri and audioUri may
        // be null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceVideoProcessing.class)
                .putExtra("videoUri", System.getProperty("videoUri"))
                .putExtra("audioUri", System.getProperty("audioUri"))
                .putExtra("musicPosition", Integer.getInteger("musicPosition", 0))
                .putExtra("rotation", Integer.getInteger("rotation", 0))
                .putExtra("isOrignalSound", Boolean.getBoolean("isOrignalSound"))
                .putExtra("colorBack", System.getProperty("colorBack", "#000000"))
                .putExtra("min", Long.getLong("min", 0));
        // max is added only when given, so start can fill in the whole video's length in ms.
        if (System.getProperty("max") != null) {
            intent.putExtra("max", Long.getLong("max"));
        }
        long cancel = Long.getLong("cancel", -1);
        ServiceVideoProcessing service = start(intent);
        // Ten minutes at most; each progress or phase change is printed, e.g. "audio 40%".
        runToEnd(service, cancel, 600_000, progress -> System.out.println(
                (AppFlags.vidProcess == 0 ? "video " : "audio ") + progress + "%"));

        // AppFlags.strname holds the service's output path, so it is read only after runToEnd
        // returns.
        File file = new File(AppFlags.strname);
        if (cancel >= 0) {
            System.out.println("Cancelled; partial file " + file + (file.exists() ? " is still there" : " is gone"));
        } else {
            File out = new File(System.getProperty("out", "target/exports"), file.getName());
            out.getParentFile().mkdirs();
            Files.copy(file.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Exported: " + out.getAbsolutePath());
        }
    }

    /**
     * Does the host's part: the MediaStore provider, the rotation that Android's
     * MediaMetadataRetriever reports for the video, max defaulting to the whole video, and the
     * service's creation and start command.
     */
    static ServiceVideoProcessing start(Intent intent) throws Exception {
        // Registered before the service is built, so its MediaStore calls under the "media"
        // authority reach the stub provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        String video = intent.getStringExtra("videoUri");
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
            grabber.start();
            // FFmpeg gives the turn counter-clockwise, Android clockwise.
            long degrees = Math.round(-grabber.getDisplayRotation());
            ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                    String.valueOf((degrees + 360) % 360));
            if (!intent.hasExtra("max")) {
                // getLengthInTime is in µs; dividing by 1000 gives ms, so a 4 s clip gets max
                // 4000.
                intent.putExtra("max", grabber.getLengthInTime() / 1000);
            }
        }
        // startCommand(0, 1) passes no flags and start id 1; get returns the service instance for
        // later shadow checks.
        return Robolectric.buildService(ServiceVideoProcessing.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Waits until the service stops itself, handing each new progress value (or phase) on, and
     * sets the cancel flag cancelAfterMs after the start where that is not negative.
     */
    static void runToEnd(ServiceVideoProcessing service, long cancelAfterMs, long timeLimitMs, IntConsumer onProgress)
            throws InterruptedException {
        long start = System.currentTimeMillis();
        int progress = -1, phase = -1;
        // Apart from the time limit, the loop ends only when the service has called stopSelf.
        while (!shadowOf(service).isStoppedBySelf()) {
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed > timeLimitMs) {
                throw new AssertionError("the service did not stop within " + timeLimitMs + " ms");
            }
            // Resetting cancelAfterMs to -1 sets the flag once, so the service can clear it
            // without this loop setting it again.
            if (cancelAfterMs >= 0 && elapsed >= cancelAfterMs) {
                AppFlags.isVideoDeleteConversionProgress = true;
                cancelAfterMs = -1;
            }
            // Both fields are compared, so a move from video to audio is reported even when the
            // percentage has not changed.
            if (AppFlags.progressVal != progress || AppFlags.vidProcess != phase) {
                progress = AppFlags.progressVal;
                phase = AppFlags.vidProcess;
                onProgress.accept(progress);
            }
            Thread.sleep(20);
        }
    }
}
