/*
 * Each test builds a source clip or tone file with FFmpeg in a temporary folder and runs it
 * through ExportVideo.start and runToEnd. It then decodes the written file to check pixel colours,
 * size or timestamps, or checks the shared AppFlags state, the wake lock and Robolectric's
 * shadows. Sources are 640×360 or 1280×720, and frameAt expects every export to be 540×540.
 * AppFlags and the shadow's counter are static, so tests reset what an earlier test could leave
 * behind.
 */
package com.fenrevel.squarevideomaker;

import static org.bytedeco.opencv.global.opencv_core.CV_8UC3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Starts the service as the start command does, on clips of magenta frames with a white stripe
 * down their left sixth. Colours keep red equal to blue: Robolectric's Bitmaps are BGRA on x86,
 * Android's RGBA.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceVideoProcessingTest {

    /**
     * Colours are in getRGB's 0xRRGGBB order; assertColour compares only these three bytes, so the
     * alpha that getRGB adds does not matter.
     */
    private static final int MAGENTA = 0xFF00FF, WHITE = 0xFFFFFF, GREEN = 0x00FF00;
    private static final int RATE = 24, SAMPLE_RATE = 44100;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so a test can read fields of the running instance, such as newW and newH, after the
     * export.
     */
    private ServiceVideoProcessing service;

    @Test
    public void modeZeroPadsToASquareOnTheBackgroundColour() throws Exception {
        // A 640×360 frame fitted 540 wide is about 304 tall (360·540/640 ≈ 303.75), so row 50 lies
        // in the green band above it; row 270 is picture, and x 40 falls inside the stripe of
        // about 89 columns.
        BufferedImage frame = frameAt(export(clip(640, 360, 2, 0, false), i -> i.putExtra("rotation", 0).putExtra("colorBack", "#00FF00")));
        assertColour(GREEN, frame.getRGB(270, 50));
        assertColour(MAGENTA, frame.getRGB(270, 270));
        assertColour(WHITE, frame.getRGB(40, 270));
    }

    @Test
    public void modeOneCropsTheCentre() throws Exception {
        // The centre 360×360 of the 640×360 source starts at x 140, past the stripe's 106 columns,
        // so the left edge is magenta and there is no band at the top.
        BufferedImage frame = frameAt(export(clip(640, 360, 2, 0, false), i -> i.putExtra("rotation", 1)));
        assertColour(MAGENTA, frame.getRGB(20, 270));
        assertColour(MAGENTA, frame.getRGB(270, 20));
    }

    @Test
    public void modeTwoPassesFramesOnAndTheJobCompletes() throws Exception {
        // Set away from the default so the export's reset to 24 can be seen below.
        AppFlags.frameValue = 30;
        File video = export(clip(640, 360, 2, 0, false), i -> i.putExtra("rotation", 2));
        BufferedImage frame = frameAt(video);
        // White at the left and magenta in the top row: the stripe is kept and no band is added,
        // so the frame fills the square.
        assertColour(WHITE, frame.getRGB(20, 270));
        assertColour(MAGENTA, frame.getRGB(270, 20));

        assertTrue(video.getPath(), video.getPath().matches(".*/Movies/CE_SquareVideoMaker/MyVideo_\\d+\\.mp4"));
        // The exact output path must have gone to MediaScannerConnection.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));
        // A finished export must leave the shared flags at rest and release its wake lock, so the
        // next export starts from the defaults.
        assertEquals(24, AppFlags.frameValue, 0);
        assertEquals(0, AppFlags.vidProcess);
        assertFalse(AppFlags.isVideoConversionProgress);
        assertFalse(AppFlags.isVideoDeleteConversionProgress);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void trimKeepsTheOriginalSoundOfThatRangeAndReportsProgress() throws Exception {
        File source = clip(640, 360, 4, 0, true);
        // AppFlags keeps its values between tests, so a leftover 100 would otherwise be the first
        // value seen and break the ascending check.
        AppFlags.progressVal = 0;
        // min and max are in ms: 1000 to 3000 keeps seconds 1–3, so the output should run for
        // about 2 s.
        Intent intent = intent(source).putExtra("rotation", 2).putExtra("isOrignalSound", true)
                .putExtra("min", 1000L).putExtra("max", 3000L);
        service = ExportVideo.start(intent);
        // The foreground notification is read straight after the start command, before the export
        // ends.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Exporting Video...", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ActivityProgressShow.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        List<Integer> videoProgress = new ArrayList<>();
        List<Integer> audioProgress = new ArrayList<>();
        ExportVideo.runToEnd(service, -1, 120_000,
                p -> (AppFlags.vidProcess == 0 ? videoProgress : audioProgress).add(p));
        // More than five distinct values ending at 90 or above, and, on the next line, no step
        // backwards.
        assertTrue(videoProgress.toString(), videoProgress.size() > 5 && videoProgress.get(videoProgress.size() - 1) >= 90);
        assertEquals(videoProgress.stream().sorted().toList(), videoProgress);
        assertFalse(audioProgress.isEmpty());

        // Timestamps are in µs: the kept range should start near 0, its last frame should fall
        // between 1.8 and 2.1 s, and the sound should end between 0.1 s before and 0.2 s after
        // that frame.
        long[] ends = ends(new File(AppFlags.strname));
        assertTrue("first frame at " + ends[0], ends[0] < 100_000);
        assertTrue("last frame at " + ends[1], ends[1] > 1_800_000 && ends[1] < 2_100_000);
        assertTrue("sound ends at " + ends[2], ends[2] > ends[1] - 100_000 && ends[2] < ends[1] + 200_000);
    }

    @Test
    public void aLargeSourceIsScaledAndTurnedUpright() throws Exception {
        // Rotation is counter-clockwise in FFmpeg: -90 is what Android reports as 90.
        BufferedImage frame = frameAt(export(clip(1280, 720, 2, -90, false), i -> i.putExtra("rotation", 2)));
        // The 720-pixel short side is brought to 540, a factor of 0.75, so 1280 becomes 960.
        assertEquals(960, service.newW);
        assertEquals(540, service.newH);
        // Turned a quarter clockwise, the left stripe becomes the top rows, so y 30 is white and
        // the left edge magenta.
        assertColour(WHITE, frame.getRGB(270, 30));
        assertColour(MAGENTA, frame.getRGB(270, 500));
        assertColour(MAGENTA, frame.getRGB(20, 270));
    }

    @Test
    public void aSourceReportedAs270IsTurnedTheOtherWay() throws Exception {
        BufferedImage frame = frameAt(export(clip(640, 360, 2, 90, false), i -> i.putExtra("rotation", 2)));
        // The opposite quarter turn moves the stripe to the bottom, so y 510 is white.
        assertColour(WHITE, frame.getRGB(270, 510));
        assertColour(MAGENTA, frame.getRGB(270, 30));
    }

    @Test
    public void shortMusicIsReplayedFromItsPositionUntilItCoversTheVideo() throws Exception {
        // A 1 s tone started at musicPosition 300 must be played again to cover 3 s of video.
        File music = music(1);
        long[] ends = ends(export(clip(640, 360, 3, 0, false),
                i -> i.putExtra("rotation", 2).putExtra("audioUri", music.getPath()).putExtra("musicPosition", 300)));
        assertTrue("sound ends at " + ends[2] + ", video at " + ends[1], ends[2] > ends[1] - 100_000);
    }

    @Test
    public void cancelWithMusicEndsTheServiceAndRemovesThePartialFile() throws Exception {
        File music = music(1);
        service = ExportVideo.start(intent(clip(640, 360, 4, 0, false))
                .putExtra("rotation", 2).putExtra("audioUri", music.getPath()));
        ExportVideo.runToEnd(service, 1000, 60_000, p -> { });
        // A cancelled export must delete its partial file, clear the flag and release the wake
        // lock.
        assertFalse(new File(AppFlags.strname).exists());
        assertFalse(AppFlags.isVideoDeleteConversionProgress);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aSourceWithoutVideoFramesEndsTheJob() throws Exception {
        // The tone file has no video stream, so the service finds no frames; the job must still
        // end and drop its wake lock.
        export(music(1), i -> i.putExtra("rotation", 2));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    @Config(shadows = ShadowSourceRemovedOnSecondRead.class)
    public void aSourceThatCanNoLongerBeGrabbedEndsTheJob() throws Exception {
        // reads is static and outlives each test, so it is reset here so that the second read
        // lands in this export.
        ShadowSourceRemovedOnSecondRead.reads = 0;
        export(clip(640, 360, 2, 0, false), i -> i.putExtra("rotation", 2));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aRecorderThatCannotStartEndsTheJobWithMusicAsCancelled() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        // A file where the export folder belongs, so the recorder cannot open its output.
        assertTrue(new File(movies, "CE_SquareVideoMaker").createNewFile());
        File music = music(1);
        export(clip(640, 360, 2, 0, false), i -> i.putExtra("rotation", 2).putExtra("audioUri", music.getPath()));
        // The cancelled path deletes under the video collection; the stub provider matches no row,
        // so only the call is recorded.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getDeletedUris().contains(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Removes the video on the service's second rotation read, just before its grabber thread opens it. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowSourceRemovedOnSecondRead extends ShadowMediaMetadataRetriever {
        /**
         * Static, since Robolectric makes one shadow per retriever and the count must span them
         * all.
         */
        static int reads;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            // The parent is called first, so the metadata added in ExportVideo.start is still
            // found for this path.
            super.setDataSource(path);
            if (++reads == 2) {
                assertTrue(new File(path).delete());
            }
        }
    }

    private Intent intent(File video) {
        return new Intent(RuntimeEnvironment.getApplication(), ServiceVideoProcessing.class)
                .putExtra("videoUri", video.getPath()).putExtra("colorBack", "#000000");
    }

    /** Runs an export to its end and gives the finished file. */
    private File export(File video, Consumer<Intent> extras) throws Exception {
        Intent intent = intent(video);
        // extras runs before start, so its rotation or audio settings become part of the start
        // command.
        extras.accept(intent);
        service = ExportVideo.start(intent);
        ExportVideo.runToEnd(service, -1, 120_000, p -> { });
        return new File(AppFlags.strname);
    }

    /** A clip of magenta frames with a white stripe down the left sixth, with a tone if asked. */
    private File clip(int width, int height, int seconds, double displayRotation, boolean tone) throws Exception {
        File file = folder.newFile();
        // With tone false the recorder has zero audio channels, so the file has no audio stream.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height, tone ? 1 : 0)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setVideoBitrate(2_000_000);
            recorder.setFrameRate(RATE);
            recorder.setSampleRate(SAMPLE_RATE);
            recorder.setDisplayRotation(displayRotation);
            recorder.start();
            // Scalar(255, 0, 255) is full blue and full red in the Mat's BGR order, i.e. magenta.
            Mat mat = new Mat(height, width, CV_8UC3, new Scalar(255, 0, 255, 0));
            // width / 6 columns turn white: 106 for a 640-wide clip, 213 for a 1280-wide one.
            mat.apply(new Rect(0, 0, width / 6, height)).put(new Scalar(255, 255, 255, 0));
            Frame frame = new OpenCVFrameConverter.ToMat().convert(mat);
            for (int s = 0; s < seconds; s++) {
                for (int f = 0; f < RATE; f++) {
                    recorder.record(frame);
                }
                if (tone) {
                    // SAMPLE_RATE mono samples after each second's 24 frames keep sound and
                    // picture the same length.
                    recorder.recordSamples(SAMPLE_RATE, 1, tone());
                }
            }
        }
        return file;
    }

    /** A music file: seconds of a 440 Hz tone. */
    private File music(int seconds) throws Exception {
        File file = folder.newFile();
        // The (file, audioChannels) constructor records sound only, with no video stream.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 1)) {
            recorder.setFormat("mp4");
            recorder.setSampleRate(SAMPLE_RATE);
            recorder.start();
            for (int s = 0; s < seconds; s++) {
                recorder.recordSamples(SAMPLE_RATE, 1, tone());
            }
        }
        return file;
    }

    private static ShortBuffer tone() {
        short[] samples = new short[SAMPLE_RATE];
        for (int i = 0; i < samples.length; i++) {
            // An amplitude of 8000 out of 32767 stays below clipping; the buffer of SAMPLE_RATE
            // samples lasts exactly 1 s.
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
        }
        return ShortBuffer.wrap(samples);
    }

    /** The frame one second into an export, which must be 540×540. */
    private static BufferedImage frameAt(File video) throws Exception {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
            grabber.start();
            assertEquals(540, grabber.getImageWidth());
            assertEquals(540, grabber.getImageHeight());
            // setTimestamp is in µs, so 1_000_000 seeks to 1 s; grabImage skips audio frames.
            grabber.setTimestamp(1_000_000);
            return new Java2DFrameConverter().convert(grabber.grabImage());
        }
    }

    /** The first and the last video timestamp and the last audio one, in µs. */
    private static long[] ends(File video) throws Exception {
        // -1 marks that no first video frame or audio frame has been seen yet; a file with no
        // sound keeps ends[2] at -1.
        long[] ends = {-1, 0, -1};
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
            grabber.start();
            for (Frame frame; (frame = grabber.grab()) != null; ) {
                if (frame.image != null) {
                    ends[0] = ends[0] < 0 ? frame.timestamp : ends[0];
                    ends[1] = frame.timestamp;
                } else if (frame.samples != null) {
                    ends[2] = frame.timestamp;
                }
            }
        }
        return ends;
    }

    private static void assertColour(int expected, int actual) {
        // Shifts 0, 8 and 16 compare blue, green and red; alpha is ignored, and each channel may
        // differ by up to 47.
        for (int shift = 0; shift <= 16; shift += 8) {
            int difference = Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF));
            assertTrue(String.format("expected %06X, got %06X", expected, actual & 0xFFFFFF), difference < 48);
        }
    }
}
