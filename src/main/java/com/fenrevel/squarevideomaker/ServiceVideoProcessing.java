/*
 * Runs one video export per started intent on the service's worker thread. It trims the source to
 * a time window, turns each video frame into a 540×540 square by padding, cropping or passing it
 * through, and encodes the result as an MP4 in a public folder. A producer thread (ImageGrabber)
 * decodes, resizes and rotates frames into a bounded queue, and onHandleIntent takes them from
 * that queue and records them. Afterwards the same recorder receives audio: the source's own track
 * when original sound is requested, and a music file, repeated until it covers the video length,
 * when one is given. Progress, the cancel request and the output path pass through static fields
 * of AppFlags and of this class. prepareSoundGrabber must run before prepareRecorder, which reads
 * its channel count, and releaseResource finishes the recorder and resets the shared flags at the
 * end.
 */
package com.fenrevel.squarevideomaker;

import static org.bytedeco.opencv.global.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.opencv.global.opencv_core.cvCopy;
import static org.bytedeco.opencv.global.opencv_core.cvFlip;
import static org.bytedeco.opencv.global.opencv_core.cvRect;
import static org.bytedeco.opencv.global.opencv_core.cvSetImageROI;
import static org.bytedeco.opencv.global.opencv_core.cvTranspose;
import static org.bytedeco.opencv.global.opencv_imgproc.CV_BGR2RGBA;
import static org.bytedeco.opencv.global.opencv_imgproc.cvCvtColor;
import static org.bytedeco.opencv.global.opencv_imgproc.cvResize;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.squarevideomaker.mycreations.ActivityMyCreations;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.opencv.opencv_core.CvRect;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class ServiceVideoProcessing extends IntentService {

    String inputVideoFile;
    String inputAudioFile, orignalaudioFile, inputAudioFileorignal;
    String outputVideoFile;
    /**
     * Offset into the music file in milliseconds; it is multiplied by 1000 before it is compared
     * with grabber timestamps.
     */
    int musicPosition = 0;
    /**
     * soundGrabber reads the music file; imageGrabber is opened and closed by the producer thread.
     */
    public FFmpegFrameGrabber soundGrabber, imageGrabber;
    public FFmpegFrameRecorder recorder;
    File dir;
    /**
     * Side of the square output and the target size for a large source's shorter side;
     * prepareRecorder builds a dimension×dimension recorder.
     */
    int dimension = 540;

    boolean flag = false;

    /**
     * Source frame size from probing the first video frame, and the size the producer resizes to;
     * when the two are equal, no resize happens.
     */
    int oldH = 0, oldW = 0, newH = 0, newW = 0;
    boolean isOrignalSound = false;
    static int inc;
    int progressTemp = 0;
    /**
     * Set by the constructor to the newest instance, so serviceClose stops whichever service was
     * created last.
     */
    public static ServiceVideoProcessing servceobj;
    /**
     * Trim window in microseconds, after onHandleIntent scales the millisecond extras by 1000.
     */
    long min, max;
    IPLBuffer iplBuffer;
    int imageHeight, imageWidth;
    Thread grabberThread;
    /**
     * Rotation in degrees from the source metadata; the producer rotates frames by it, and
     * prepareRecorder swaps recorder width and height when it is neither 0 nor 180.
     */
    int orientation;
    /**
     * Timestamp, relative to min, of the last frame written; it is divided by totalVideoTime to
     * get the percent.
     */
    public static long processingFrame = 0;
    static long totalVideoTime = 0;
    static long totalTime = 0;
    PowerManager.WakeLock wakeLock;
    int prevProgress = 0;

    /**
     * 0 pads the frame to a square on colorFinal, 1 crops the centre square, 2 passes frames
     * through; the value comes from the "rotation" extra.
     */
    int squareMode = 0;
    String fname;
    String colorFinal = "#000000";

    /**
     * Frame about to be recorded; cropSquareImage writes its result here instead of returning it.
     */
    IplImage im = null;


    /**
     * Resets the static progress state and publishes this instance in servceobj each time the
     * system creates the service.
     */
    public ServiceVideoProcessing() {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        servceobj = this;
        inc = 0;
        AppFlags.vidProcess = 0;
    }

    /**
     * Puts the service in the foreground with notification id 4531 before IntentService queues the
     * intent for onHandleIntent on its worker thread; onHandleIntent later reuses that id.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
            PendingIntent pendingIntent = null;
            // From API 31 a PendingIntent has to state its mutability, so FLAG_MUTABLE is added
            // there; older releases get FLAG_UPDATE_CURRENT alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            Notification builder = new Notification.Builder(this).setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Square Video").setContentText("Exporting Video...").getNotification();
            startForeground(4531, builder);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs the whole export synchronously: probe the size, open the grabbers and the recorder,
     * start the producer, record video, append audio, then clean up and notify. Each stage checks
     * the cancel flag, so a cancel skips the remaining stages and ends with the output being
     * deleted.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A screen-dim wake lock keeps the device awake for the whole export; releaseResource
        // releases it.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:SquareVideo");

        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // isVideoDeleteConversionProgress is the cancel signal polled by every loop below.
        // prepareRecorder also sets it when no recorder can be started, so that job ends as
        // cancelled.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;

        inputVideoFile = intent.getStringExtra("videoUri");

        inputAudioFile = intent.getStringExtra("audioUri");

        musicPosition = intent.getIntExtra("musicPosition", 0);

        squareMode = intent.getIntExtra("rotation", 0);
        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);

        colorFinal = intent.getStringExtra("colorBack");


        OpenCVFrameConverter.ToIplImage converter;

        converter = new OpenCVFrameConverter.ToIplImage();


        // ---  Standard Configurations
        AppFlags.strVidPath = inputVideoFile;

        // The extras arrive in milliseconds and are turned into microseconds to match FFmpeg
        // grabber timestamps.
        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);

        min = min * 1000;
        max = max * 1000;

        try {
            // A throwaway grabber probes the source, and only the first video frame's width and
            // height are kept.
            FFmpegFrameGrabber ga = new FFmpegFrameGrabber(inputVideoFile);
            ga.start();
            IplImage img = null;
            Frame frame;
            // Audio frames convert to null, so the loop reads on to the first video frame to learn
            // the source size, or to the end of a source that has none.
            do {
                frame = ga.grab();
                img = converter.convert(frame);
            } while (img == null && frame != null);


            // If no frame converts, or the open failed, oldH and oldW stay 0 and no resize is
            // planned.
            if (img != null) {
                oldH = img.height();
                oldW = img.width();
            }


            try {
                ga.stop();
                ga.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }


            garbageCollectMethod();

        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();

        }


        garbageCollectMethod();


        // A source whose shorter side is at least 720 is scaled so that side becomes 540, with the
        // other side following the aspect ratio. For example, 1080×1920 (W×H) gives newW 540 and
        // newH 1920*540/1080 = 960. Smaller sources keep their size, and so do square ones,
        // because neither branch accepts oldH == oldW.
        newH = oldH;
        newW = oldW;
        if (oldH > oldW && oldW >= 720) {
            newW = dimension;
            newH = oldH * dimension / oldW;
        } else if (oldW > oldH && oldH >= 720) {
            newH = dimension;
            newW = oldW * dimension / oldH;

        }
        // The music grabber has to be open before prepareRecorder runs, because the recorder takes
        // its channel count from it.
        if (inputAudioFile != null) {
            prepareSoundGrabber();

        }
        prepareRecorder();

        // v is a speed factor fixed at 1.0, so totalTime ends up as max − min. The parse
        // round-trip falls back to truncation when the formatted text can't be read back, as
        // happens under a default locale that writes a decimal comma.
        double v = 1.0;
        try {
            v = Double.parseDouble(String.format("%.1f", v));
        } catch (Exception e) {
            v = (int) v;
        }



        totalTime = 0;
        prevProgress = 0;
        if (v < 0) {
            totalTime += ((max - min) * (-v));
        } else {
            totalTime += ((max - min) / v);
        }

        totalVideoTime = totalTime;

        try {
            // A missing or unparsable rotation here leaves the value prepareRecorder already read.
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(inputVideoFile);
            String s = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            orientation = Short.parseShort(s);
        } catch (Exception e) {
        }


        // Starts the producer. The loop below takes frames from the shared queue and blocks while
        // the queue is empty.
        iplBuffer = new IPLBuffer();
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();


        try {
            Thread.sleep(30);
        } catch (InterruptedException e1) {
        }
        long i;
        i = min;
        short nullrepeatCount = 0;
        IplImageWithInfo iplWithInfo = null;
        // i follows the grabber position of the last entry taken. The producer's last real frame
        // carries a position at or past max, and its failure marker carries max itself, so either
        // one ends this loop.
        while (i < max && !AppFlags.isVideoDeleteConversionProgress) {
            try {

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }

                try {
                    im = null;
                    iplWithInfo = iplBuffer.get();
                    // Null entries are failed grabs. Ten in a row match the producer's own limit,
                    // after which it queues nothing more, so waiting longer would block on take
                    // indefinitely.
                    if (iplWithInfo.iplImage == null) {
                        nullrepeatCount++;
                        if (nullrepeatCount >= 10) {
                            break;
                        }
                        i = iplWithInfo.grabberPosition;
                    } else {
                        nullrepeatCount = 0;
                        i = iplWithInfo.grabberPosition;

                        // The recorder timestamp is the frame's offset from min, so the output
                        // starts at zero whatever the trim start is.
                        recorder.setTimestamp(iplWithInfo.timeStamp);

                        // Mode 0 returns a new 4-channel image scaled to 540×540, mode 1 leaves
                        // its centre crop in the field im, and mode 2 records the rotated frame as
                        // it is.
                        if (squareMode == 0) {
                            im = createSquaredBitmap(iplWithInfo.iplImage, dimension, dimension);
                        } else if (squareMode == 1) {
                            cropSquareImage(iplWithInfo.iplImage);
                        } else if (squareMode == 2) {
                            im = iplWithInfo.iplImage;
                        }

                        recorder.record(converter.convert(im));


                        iplWithInfo.iplImage.release();
                        im.release();

                        processingFrame = iplWithInfo.timeStamp;
                    }

                    // Percent of the trimmed span written so far, kept to one decimal and then
                    // truncated: a frame at 2,500,000 µs of a 10,000,000 µs span gives 25.0 and
                    // inc 25. progressVal only moves up, so a smaller value never pulls the shown
                    // progress back.
                    double progressP = processingFrame * 100.0;
                    progressP = progressP / totalVideoTime;
                    try {
                        progressP = Double.parseDouble(String.format("%.1f", progressP));
                    } catch (Exception e) {
                        progressP = (int) progressP;
                    }
                    // vidProcess 0 marks the video stage; the original-sound loop sets it to 1.
                    AppFlags.vidProcess = 0;
                    inc = (int) progressP;

                    if (prevProgress <= inc) {
                        AppFlags.progressVal = inc;
                        prevProgress = inc;
                    }

                    // Nudge the progress forward every 50 frames while it is still below 8%
                    if (++progressTemp == 50) {

                        // The shown value can run up to 8 points ahead of the real one while
                        // frames are slow. Real progress takes over once it reaches the nudged
                        // value, because only then does prevProgress <= inc hold again.
                        if (prevProgress < 8 && inc < 8) {
                            prevProgress++;
                            inc = prevProgress;
                            AppFlags.progressVal = prevProgress;
                        }
                        progressTemp = 0;
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();

                    garbageCollectMethod();
                } catch (FrameRecorder.Exception e) {
                    // A recording error drops only this frame, and the loop goes on with the next
                    // entry.
                    if (iplWithInfo.iplImage != null) {
                        iplWithInfo.iplImage.release();
                    }
                    e.printStackTrace();

                    garbageCollectMethod();
                }

            } finally {
                // A collection is requested on every pass where inc is a multiple of 8, which
                // includes every pass before progress reaches 1%.
                if (inc % 8 == 0) {
                    garbageCollectMethod();

                }
            }

        }
        garbageCollectMethod();


        // ---~~ Now what if orignal sound is required on video...?

        try {
            // A second grabber on the source is moved to min, and its audio frames are recorded
            // until it passes the end of the trimmed span or the end of the file.
            if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {

                FFmpegFrameGrabber g = new FFmpegFrameGrabber(inputVideoFile);
                //Start g...
                try {

                    g.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }


                // Set position of this gabber according to calculation....
                if (min > 0) {
                    g.setTimestamp(min);
                }

                Frame f;
                // recorder.getTimestamp() is the video length written so far, and after the seek
                // g.getTimestamp() is about min, so the sum is the span's end in the source. For
                // example, min 5,000,000 with 10,000,000 µs recorded stops near 15,000,000.
                long videoDurationMicrosec = recorder.getTimestamp() + g.getTimestamp();
                long total = g.getLengthInTime();

                prevProgress = 0;


                while (true) {
                    try {
                        if (!(g.getTimestamp() <= videoDurationMicrosec)
                                || !(g.getTimestamp() < total)) {
                            break;
                        }
                        if (!AppFlags.isVideoDeleteConversionProgress) {
                            // Only frames without an image (audio) go to the recorder. Any
                            // exception ends the loop, including the one from reading image on a
                            // null frame at the end of the stream.
                            f = g.grabFrame();

                            if (f.image == null) {
                                recorder.record(f);


                                AppFlags.vidProcess = 1;
                                // Audio progress is measured against the same span: source
                                // position minus min, over totalVideoTime.
                                processingFrame = g.getTimestamp() - min;
                                double progressP = (processingFrame * 100.0);
                                progressP = progressP / totalVideoTime;
                                try {
                                    progressP = Double.parseDouble(String.format("%.1f", progressP));
                                } catch (Exception e) {
                                    progressP = (int) progressP;
                                }
                                inc = (int) progressP;

                                if (prevProgress <= inc) {
                                    AppFlags.progressVal = inc;
                                    prevProgress = inc;
                                }

                            }

                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }

                }
                try {
                    g.stop();
                    g.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }

            }

        } catch (FrameGrabber.Exception e) {
        }


        //Copy the sound...
        if (inputAudioFile != null) {
            // Each outer pass reopens the music file, so a track shorter than the video restarts
            // from musicPosition until the audio written reaches the video length.
            try {


                long audioDurationMicrosec = 0, musicLengthMicrosec = 0, videoLengthMicrosec = 0, musicStartMicrosec = 0;
                short firstPass = 1;
                do {

                    // Stopping and reopening the grabber rewinds it to the start of the file for
                    // every pass.
                    if (inputAudioFile != null) {
                        try {
                            if (soundGrabber != null) {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                garbageCollectMethod();
                            }
                        } catch (FrameGrabber.Exception e) {
                        }
                        prepareSoundGrabber();
                    }


                    // Skips frames until the grabber reaches musicPosition in microseconds. More
                    // than 10 null frames in a row, as with an offset past the file's end, stop
                    // the skip.
                    if (musicPosition > 0) {
                        Frame f;
                        musicStartMicrosec = 0;
                        nullrepeatCount = 0;
                        while (musicPosition * 1000 > musicStartMicrosec) {
                            f = soundGrabber.grabFrame();
                            musicStartMicrosec = soundGrabber.getTimestamp();

                            if (f == null) {
                                nullrepeatCount++;
                                if (nullrepeatCount > 10) break;
                            } else {
                                nullrepeatCount = 0;
                            }

                        }
                    }

                    // The music and video lengths are read only on the first pass and stay fixed
                    // for every later pass.
                    if (firstPass == 1) {
                        musicLengthMicrosec = soundGrabber.getLengthInTime();
                        videoLengthMicrosec = recorder.getTimestamp();
                        firstPass = 0;
                    }

                    int timesTried = 0;
                    // Writes while the earlier passes plus this pass's span stay within the video
                    // and the file has not ended. With a 25 s video, a 12 s track and a 2 s start,
                    // the first two passes add 10 s each, and the third stops once 20 + (position
                    // − 2) exceeds 25, near the 7 s mark.
                    while ((audioDurationMicrosec + soundGrabber.getTimestamp()) - musicStartMicrosec <= videoLengthMicrosec && soundGrabber.getTimestamp() < musicLengthMicrosec && !AppFlags.isVideoDeleteConversionProgress) {
                        try {
                            Frame frame = soundGrabber.grabFrame();
                            if (frame.image == null) {
                                recorder.record(frame);

                            }

                        } catch (FrameRecorder.Exception e) {
                            e.printStackTrace();

                            // A record or grab error releases everything, including the recorder,
                            // and leaves this pass. Other exceptions are retried, and the third
                            // one ends the pass.
                            releaseResource();

                            break;
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();

                            releaseResource();

                            break;
                        } catch (Exception e) {

                            timesTried++;
                            if (timesTried > 2) {
                                break;
                            }
                        }
                    }

                    // Adds this pass's span; the outer condition compares the running total with
                    // the video length to decide whether another pass is needed.
                    audioDurationMicrosec += (soundGrabber.getTimestamp() - musicStartMicrosec);
                } while (audioDurationMicrosec <= videoLengthMicrosec && !AppFlags.isVideoDeleteConversionProgress);

            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }

        // On cancel, the partial output named in AppFlags.strname is removed from MediaStore and
        // from disk.
        try {
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch (Exception e) {
        }

        // Frees native images still in the queue, which the stopped consumer will never take.
        if (AppFlags.isVideoDeleteConversionProgress) {
            iplBuffer.releaseQueue();
        }
        AppFlags.isVideoConversionProgress = false;


        try {
            scanMediaCard();
        } catch (Exception e) {
        }



        NotificationCompat.Builder notificationBuilder;
        String CHANNEL_ID = "my_channel_01";
        CharSequence name = getString(R.string.app_name);
        String contentTitle = "Square Video";


        String contentText = "Export Successful";
        if (AppFlags.isVideoDeleteConversionProgress) {
            contentText = "Exporting video Cancel";
        }


        // The end notice uses channel my_channel_01 and id 4531, the same channel and id as the
        // foreground notification.
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(contentTitle)
                .setContentText(contentText);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification channel.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // On API 26 and later, startMyOwnForeground has already created a channel with this id
            // before this call.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }


        notificationBuilder.setContentText(contentText).setProgress(0, 0, false);

        notificationBuilder.setAutoCancel(true);


        // Tapping the notice opens ActivityMyCreations on top of the parent chain that the
        // manifest declares for ActivityMainLauncher.
        Intent notifyIntent = new Intent(this, ActivityMyCreations.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ActivityMainLauncher.class);
        stackBuilder.addNextIntent(notifyIntent);
        PendingIntent resultPendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationBuilder.setContentIntent(resultPendingIntent);


        mNotificationManager.notify(4531, notificationBuilder.build());


        mNotificationManager.cancel(4531);

        // Stopping the recorder here finishes the MP4, so the scan below runs on the completed
        // file; the earlier scan ran before the recorder was stopped.
        releaseResource();


        try {
            scanMediaCard();
        } catch (Exception e) {
        }


    }

    /**
     * Picks the output path, reads the source rotation, opens a probe grabber for its audio
     * channel count, and builds and starts the MPEG-4 recorder. A grabber or recorder error sets
     * the cancel flag, so onHandleIntent skips encoding and deletes the output.
     */
    private void prepareRecorder() {
        FFmpegFrameGrabber grabber = null;
        String dirName;
        // Above API 29 the folder goes under the public Movies directory; older releases use the
        // root of external storage.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            dirName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_SquareVideoMaker";
        } else {
            dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_SquareVideoMaker";
        }

        dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The current time in milliseconds gives each export its own name, and AppFlags.strname
        // keeps the path for deletion on cancel.
        AppFlags.strname = dir.getAbsolutePath() + "/MyVideo_" + System.currentTimeMillis() + ".mp4";
        outputVideoFile = AppFlags.strname;

        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(inputVideoFile);
            String vRotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            orientation = Short.parseShort(vRotation);
        } catch (Exception e) {
        }
        try {
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();
            IplImage img = null;
            Frame frame;
            do {
                frame = grabber.grab();
                img = converter.convert(frame);
            } while (img == null && frame != null);


            if (img != null) {
                if (oldH != newH || oldW != newW) {

                    IplImage im = IplImage.create(newW, newH, img.depth(), img.nChannels());

                    cvResize(img, im);
                }
            }


            imageHeight = dimension;
            imageWidth = dimension;

            // Width and height are swapped for rotated sources. Both equal dimension, so the
            // output is 540×540 either way. Audio channels come from the music file when one is
            // given, from the source when original sound is kept, and otherwise the output is
            // video only.
            if (orientation == 0 || orientation == 180) {

                if (inputAudioFile == null) {

                    if (isOrignalSound)
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, grabber.getAudioChannels());
                    else
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight);
                } else
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());

            } else {
                if (inputAudioFile == null) {
                    if (isOrignalSound)
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, grabber.getAudioChannels());
                    else
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth);
                } else
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
            }
            FFmpegLogCallback.set();
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);

            // AppFlags.frameValue is cast to int here, and releaseResource sets it back to 24
            // after the job.
            recorder.setFrameRate((int) AppFlags.frameValue);

            recorder.start();

        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;

        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        } finally {
            // The probe grabber was needed only for its channel count, and it is closed whether or
            // not the recorder started.
            try {
                grabber.stop();
                grabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }


    }


    /**
     * Opens the decoder the producer thread reads from. If start fails, imageGrabber is still
     * assigned but not started, and the exception is only printed.
     */
    private void prepareImageGrabber() {
        try {

            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This runs at the end of a job, and also after a record or grab error in the music loop, so
     * it may run twice. It also resets the shared flags for the next job.
     */
    private void releaseResource() {

        // Only FrameGrabber and FrameRecorder exceptions are caught, so a failed close still
        // reaches the flag reset below.
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            if (inputAudioFile != null && soundGrabber != null) {
                soundGrabber.stop();
                soundGrabber.release();
            }

            garbageCollectMethod();


            try {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e) {
            }

        } catch (FrameGrabber.Exception e) {
        }


        // Clearing the cancel flag here means a cancel request ends with its job and is not seen
        // by the next export.
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;

    }

    /**
     * Asks the media scanner to index the output file; when the scan completes, its callback
     * clears isVideoConversionProgress again.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                            AppFlags.isVideoConversionProgress = false;

                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Opens the music file. A failed start leaves soundGrabber assigned but not started, and the
     * exception is only printed.
     */
    private void prepareSoundGrabber() {
        try {

            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a service instance to have been constructed, because it stops whichever instance
     * servceobj holds.
     */
    public static void serviceClose() {
        servceobj.stopSelf();
    }

    /**
     * Removes the MediaStore row whose DATA column equals the path, deletes the file, then rescans
     * the path on a new thread so the media index drops the file.
     */
    private void deleteFileFromSDCard(String filePath) {
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.VideoColumns.DATA + "=?", new String[]{filePath});
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
            }
        }).start();
    }

    /**
     * Cuts the centred square whose side is the frame's shorter side, leaves it in im and releases
     * the source image.
     */
    void cropSquareImage(IplImage image) {
        CvRect rect;
        int height = 0;
        int width = 0;
        if (image != null) {
            width = image.width();
            height = image.height();
        }
        float imageRatio = (float) width / (float) height;

        float reshapeRatio = (dimension) / (float) dimension;


        // reshapeRatio is always 1, so the test only asks whether the frame is wider than tall. A
        // 960×540 frame gives scaledWidth = 540 and a rect starting at x = (960 − 540) / 2 = 210,
        // which yields 540×540.
        if (imageRatio > reshapeRatio) {
            int scaledWidth = height * dimension
                    / dimension;
            rect = cvRect((width - scaledWidth) / 2, 0, scaledWidth,
                    height);
        } else {
            int scaledHeight = dimension * width
                    / dimension;
            rect = cvRect(0, (height - scaledHeight) / 2, width, scaledHeight);
        }


        // With the ROI set, cvCopy copies only the rectangle into the new image, which is created
        // at the rectangle's size.
        cvSetImageROI(image, rect);

        im = IplImage.create(rect.width(), rect.height(), image.depth(), image.nChannels());

        cvCopy(image, im);

        image.release();

        garbageCollectMethod();
    }

    /**
     * Creates an 8-bit, 4-channel image of the bitmap's size and copies the bitmap's pixel bytes
     * into its buffer in memory order.
     */
    public IplImage bitmaptoIpl(Bitmap bm) {
        IplImage iplImage = IplImage.create(bm.getWidth(), bm.getHeight(), IPL_DEPTH_8U, 4);
        bm.copyPixelsToBuffer(iplImage.getByteBuffer());
        return iplImage;
    }

    /**
     * Converts a BGR frame to RGBA so its byte order matches how ARGB_8888 pixels sit in memory,
     * then copies the bytes into a new bitmap.
     */
    public Bitmap ipltoBitmap(IplImage i) {
        IplImage rgba = IplImage.create(i.width(), i.height(), i.depth(), 4);
        cvCvtColor(i, rgba, CV_BGR2RGBA);
        Bitmap bm = Bitmap.createBitmap(rgba.width(), rgba.height(), Bitmap.Config.ARGB_8888);
        bm.copyPixelsFromBuffer(rgba.getByteBuffer());
        return bm;
    }

    /**
     * Letterboxes a frame on a square canvas as wide as its longer side, filled with colorFinal,
     * then scales the square to dstWidth×dstHeight. For example, a 960×540 frame lands on 960×960
     * at (0, 210), leaving 210-pixel bands above and below, and is then scaled to 540×540. The
     * returned 4-channel image belongs to the caller, who must release it.
     */
    public IplImage createSquaredBitmap(IplImage srcBuffer, int dstWidth, int dstHeight) {
        final Bitmap srcBitmap = ipltoBitmap(srcBuffer);
        Bitmap resultBitmap = null;

        int dim = Math.max(srcBitmap.getWidth(), srcBitmap.getHeight());
        final Bitmap dstBmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBmp);

        // Center the frame on a square canvas filled with the chosen background color
        canvas.drawColor(Color.parseColor(colorFinal));
        canvas.drawBitmap(srcBitmap, (dim - srcBitmap.getWidth()) / 2, (dim - srcBitmap.getHeight()) / 2, null);

        ScalingUtilities utils = new ScalingUtilities();
        resultBitmap = utils.createScaledBitmap(dstBmp, dstWidth, dstHeight, ScalingUtilities.ScalingLogic.CROP);
        final IplImage resultImage = bitmaptoIpl(resultBitmap);
        dstBmp.recycle();
        resultBitmap.recycle();

        return resultImage;
    }

    /**
     * Only requests a collection; System.gc() calls Runtime.getRuntime().gc(), so every branch
     * makes the same request.
     */
    public void garbageCollectMethod() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Runtime.getRuntime().gc();
                } catch (Exception e) {
                    System.gc();
                }
            } else {
                System.gc();
            }
        } catch (Exception e) {
            System.gc();
        }

    }

    /**
     * Producer: decodes from min to max on its own thread, resizes and rotates each video frame,
     * and queues it with its timestamps. Because put blocks while 12 entries wait, it can run at
     * most that far ahead of the encoder.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer buffer) {
            this.iplBuffer = buffer;
        }

        @Override
        public void run() {
            IplImage img = null;
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

            prepareImageGrabber();

            Frame frame = null;
            IplImage resizedImg = null;
            int nullrepeatCount = 0;


            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                // The seek happens only for a positive trim start, and a failed seek is ignored.
                if (min > 0) {
                    imageGrabber.setTimestamp(min);
                }

            } catch (Exception e) {
            }

            long i = 0;

            for (i = min; i < max && !AppFlags.isVideoDeleteConversionProgress; ) {
                try {
                    try {


                        // A failed grab is retried once. A second failure reaches the outer catch,
                        // which queues an end marker and ends the thread.
                        try {
                            frame = imageGrabber.grab();
                        } catch (FrameGrabber.Exception e) {
                            frame = imageGrabber.grab();

                        }

                        if (frame != null) {
                            // Frames that carry audio channels are skipped without a queue entry.
                            if (frame.audioChannels < 1) {

                                img = converter.convert(frame);
                                if (img != null) {


                                    if ((oldH != newH || oldW != newW)) {
                                        resizedImg = IplImage.create(
                                                newW, newH,
                                                img.depth(), img.nChannels());

                                        cvResize(img, resizedImg);
                                        img = resizedImg;
                                    }
                                }
                                // i follows the grabber's absolute position, which the loop test
                                // compares with max. The stored timeStamp is that position minus
                                // min, clamped at 0 for frames stamped before the trim start.
                                i = imageGrabber.getTimestamp();
                                long fixedTimeStamp = i - min;

                                if (fixedTimeStamp < 0) {
                                    fixedTimeStamp = 0;
                                }


                                // A frame that doesn't convert queues a null marker at the current
                                // position; ten in a row end this thread, and the encoder's
                                // matching count ends its loop too.
                                if (img != null) {
                                    nullrepeatCount = 0;
                                } else {
                                    nullrepeatCount++;

                                    iplBuffer.put(new IplImageWithInfo(null, 0, i));
                                    if (nullrepeatCount >= 10) {
                                        break;
                                    } else {
                                        continue;
                                    }

                                }

                                // An OutOfMemoryError here gets one collection and one retry; a
                                // second failure propagates out of run.
                                IplImage newimg;
                                try {
                                    newimg = IplImage.create(img.height(), img.width(), img.depth(), img.nChannels());
                                } catch (OutOfMemoryError e) {
                                    garbageCollectMethod();
                                    newimg = IplImage.create(img.height(), img.width(), img.depth(), img.nChannels());

                                }

                                // A transpose followed by a flip around the y axis (1) turns the
                                // frame 90° clockwise, and one followed by a flip around the x
                                // axis (0) turns it 90° counterclockwise. So orientation 270 gets
                                // a counterclockwise quarter turn, and every other value starts
                                // with a clockwise one. For example, a 960×540 frame of
                                // orientation 90 leaves as 540×960.
                                cvTranspose(img, newimg);
                                if (orientation == 270) {
                                    cvFlip(newimg, newimg, 0);
                                } else {
                                    cvFlip(newimg, newimg, 1);
                                }
                                if (orientation != 0 && orientation != 180) {
                                    iplBuffer.put(new IplImageWithInfo(newimg, fixedTimeStamp, i));
                                    try {
                                        if(resizedImg!=null) resizedImg.release();
                                    } catch (Exception e){}
                                } else {
                                    // For 0 and 180 a second transpose follows. With 180 it adds
                                    // another clockwise turn for a half turn; with 0 it adds a
                                    // counterclockwise turn that cancels the first, so the frame
                                    // comes back upright at its original size.
                                    IplImage newimg1;
                                    try {
                                        newimg1 = IplImage.create(newimg.height(), newimg.width(), newimg.depth(), newimg.nChannels());
                                    } catch (OutOfMemoryError e) {
                                        garbageCollectMethod();
                                        newimg1 = IplImage.create(newimg.height(), newimg.width(), newimg.depth(), newimg.nChannels());

                                    }

                                    cvTranspose(newimg, newimg1);
                                    if (orientation == 180) {
                                        cvFlip(newimg1, newimg1, 1);
                                    } else {
                                        cvFlip(newimg1, newimg1, 0);
                                    }

                                    iplBuffer.put(new IplImageWithInfo(newimg1, fixedTimeStamp, i));
                                    newimg.release();
                                    try {
                                        if(resizedImg!=null) resizedImg.release();
                                    } catch (Exception e){}
                                }

                                frame = null;
                            }

                        } else {
                            // End of stream or a null grab also queues a null marker. i keeps its
                            // last value, so ten in a row end both threads.
                            nullrepeatCount++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, i));
                            if (nullrepeatCount >= 10) {
                                break;
                            } else {
                                continue;
                            }

                        }

                    } catch (FrameGrabber.Exception e) {
                        // The encoder loop ends on this marker and releases everything itself.
                        iplBuffer.put(new IplImageWithInfo(null, 0, max));
                        e.printStackTrace();
                        break;

                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
            }

            // The thread closes only its own grabber; queued images are released by the encoder or
            // by releaseQueue.
            try {
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }

            garbageCollectMethod();
        }
    }

    /**
     * Bounded hand-off between producer and encoder with BUFFER_SIZE slots: put blocks when all 12
     * are full, and take blocks when none are.
     */
    private class IPLBuffer {

        private static final int BUFFER_SIZE = 12;

        private ArrayBlockingQueue<IplImageWithInfo> queue;

        public IPLBuffer() {
            queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);
        }

        public void put(IplImageWithInfo i) throws InterruptedException {
            queue.put(i);
        }


        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Takes exactly as many entries as were queued when called and releases their images;
         * entries added meanwhile stay in the queue.
         */
        public void releaseQueue() {

            int arraySize=queue.size();
            for(short t=0;t<arraySize;t++){
                try {
                    IplImageWithInfo entry=queue.take();
                    if(entry.iplImage!=null){
                        entry.iplImage.release();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * timeStamp is relative to the trim start and becomes the recorder timestamp. grabberPosition
     * is the absolute grabber timestamp, and the encoder loop uses it for its own stop test. A null
     * image marks a failed grab.
     */
    private class IplImageWithInfo {
        IplImage iplImage;
        long timeStamp, grabberPosition;

        public IplImageWithInfo(IplImage iplImage, long timeStamp, long grabberPosition) {
            this.iplImage = iplImage;
            this.timeStamp = timeStamp;
            this.grabberPosition = grabberPosition;
        }
    }

    /**
     * Creates channel my_channel_01 with IMPORTANCE_NONE and enters the foreground with id 4531;
     * from API 34 the call also names the special-use foreground service type.
     */
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The later setSmallIcon and setContentTitle calls replace the earlier ones, so the
        // drawable icon is the one shown.
        Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Square Video").setContentText("Exporting Video...")
                .setOngoing(true).setSmallIcon(R.drawable.ic_launcher).setContentTitle("Square Video")
                .setPriority(Notification.PRIORITY_MIN).setCategory(Notification.CATEGORY_SERVICE).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(4531, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(4531, notification);
        }

    }
}
