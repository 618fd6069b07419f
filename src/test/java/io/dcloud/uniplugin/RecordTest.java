/*
 * Checks video recording against a shadow AVC encoder that startRecording registers. The encoder
 * copies each input frame into encoded and passes it through unchanged, and it keeps its
 * configured MediaFormat in format. Tests can therefore match the written file's length to the
 * count of encoded frames and read pixels from a frame. Because encoding runs off the test thread,
 * await polls for results. The tests cover the watermark in frames, the rate properties, dropping
 * frames of the wrong length, recording before the preview, watermarks kept per frame, and
 * VideoEncoderThread's release and early-frame rules.
 */
package io.dcloud.uniplugin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RecordTest extends CameraTestBase {
    /**
     * CopyOnWriteArrayList and volatile are used because the codec callbacks may run on a thread
     * other than the test's while the test reads these fields.
     */
    private final List<byte[]> encoded = new CopyOnWriteArrayList<>();
    private volatile MediaFormat format;

    /**
     * A YUV420 frame is a full Y plane plus half as many chroma bytes. A 1440x1080 preview gives
     * 1555200 * 3 / 2 = 2332800 bytes, and 64x48 gives 4608.
     */
    private int frameSize() {
        return App.previewWidth * App.previewHeight * 3 / 2;
    }

    /**
     * Polls every 20 ms for up to 500 tries, about 10 seconds. It then asserts the condition, so a
     * timeout fails the test instead of hanging it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts a recording and feeds frames until the encoder runs; the device's encoder keeps what it is given. */
    private void startRecording() throws InterruptedException {
        camera.isSave2Album("0");
        startPreview();
        // The input and output buffers each hold exactly one frame, so the file grows by one frame
        // for each frame the codec processes.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(frameSize(), frameSize(), new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                byte[] frame = new byte[in.remaining()];
                in.get(frame);
                encoded.add(frame);
                out.put(frame);
            }

            @Override
            public void onConfigured(MediaFormat mediaFormat, Surface surface, MediaCrypto crypto, int flags) {
                format = mediaFormat;
            }
        }));
        camera.startRecord();
        // Frames are delivered over and over until the first one reaches the codec, because the
        // encoder starts asynchronously.
        await(() -> {
            host.deliverFrame();
            return !encoded.isEmpty();
        });
    }

    @Test
    public void framesBetweenStartAndStopEndUpInTheVideoWithTheWaterMark() throws InterruptedException {
        camera.setTagWaterMark(WaterMarkTest.list("[{text:'OK', bgColor:'#FFFFFF', x:0, y:0}]"));
        idle(0);
        startRecording();
        for (int i = 0; i < 3; i++) {
            host.deliverFrame();
        }
        // startRecording stops at the first encoded frame, so three more deliveries bring the
        // count to four, and the file is four frames long.
        await(() -> encoded.size() == 4);
        camera.stopRecord();
        System.out.println("log entries: " + ShadowLog.getLogs().size());

        File video = new File((String) host.last("onRecordSuccess").get("videoPath"));
        assertEquals(4L * frameSize(), video.length());
        // The frame is turned upright, 1080 wide: the watermark's white is at its top left, over black.
        byte[] frame = encoded.get(3);
        // A Y byte sits at row * 1080 + column, so this is row 5, column 5 (235, within 2). The
        // next check is row 1400, column 1000, near the bottom.
        assertEquals(235, frame[5 * 1080 + 5] & 0xff, 2);
        assertEquals(16, frame[1400 * 1080 + 1000] & 0xff);
    }

    @Test
    public void encoderTakesTheRatePropsAndDropsFramesOfAnotherLength() throws InterruptedException {
        camera.frameRate(15);
        camera.bitRate(3);
        startRecording();
        assertEquals(15, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        // A bitRate of 3 is scaled by the frame area: 1080 * 1440 * 3 = 4665600.
        assertEquals(1080 * 1440 * 3, format.getInteger(MediaFormat.KEY_BIT_RATE));

        int before = encoded.size();
        // A 100-byte callback is not a frame length, so only the proper frame delivered next adds
        // to encoded. The file length still matches the encoded count.
        shadowOf(device()).invokePreviewCallback(new byte[100]);
        host.deliverFrame();
        await(() -> encoded.size() == before + 1);
        camera.stopRecord();
        assertEquals(encoded.size() * (long) frameSize(), new File((String) host.last("onRecordSuccess").get("videoPath")).length());
    }

    @Test
    public void recordingBeforeThePreviewAsksForThePreview() {
        // Permissions are granted but no preview is started, so startRecord answers code 400 and
        // isRecording stays false.
        host.grantPermissions();
        camera.startRecord();
        assertEquals(400, host.last("onReceiveInfo").get("code"));
        assertFalse(camera.isRecording);
    }

    @Test
    public void eachFrameKeepsItsOwnWaterMark() throws InterruptedException {
        startRecording();
        Bitmap white = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        for (int i = 0; i < 6; i++) {
            // These are zero-filled frames, with an 8x8 white bitmap on even indexes and none on
            // odd ones.
            MediaMuxerThread.addVideoFrameData(new byte[frameSize()], i % 2 == 0 ? white : null);
        }
        // Frames still queued from the start have no watermark; the six follow them, from the first white one.
        int[] first = {-1};
        await(() -> {
            // Finds the first frame whose first Y byte is above 200, which is the first
            // white-marked frame, then waits until five more follow it.
            for (int i = 0; first[0] < 0 && i < encoded.size(); i++) {
                first[0] = (encoded.get(i)[0] & 0xff) > 200 ? i : -1;
            }
            return first[0] >= 0 && encoded.size() >= first[0] + 6;
        });
        camera.stopRecord();
        for (int i = 0; i < 6; i++) {
            // Even frames carry the white mark at byte 0 (235); odd frames stay at 16.
            assertEquals("frame " + i, i % 2 == 0 ? 235 : 16, encoded.get(first[0] + i)[0] & 0xff, 2);
        }
    }

    @Test
    public void releaseEndsAnEncoderThatWaitsForTheMuxer() throws InterruptedException {
        App.previewWidth = 64;
        App.previewHeight = 48;
        // The weak reference holds null, so no muxer ever becomes ready. release must still stop
        // the waiting thread before it returns, because isAlive is checked right afterwards.
        VideoEncoderThread encoder = new VideoEncoderThread(new WeakReference<>(null));
        encoder.start();
        Thread.sleep(100);
        encoder.release();
        assertFalse(encoder.isAlive());
    }

    @Test
    public void framesBeforeTheMuxerIsReadyAreDropped() {
        App.previewWidth = 64;
        App.previewHeight = 48;
        VideoEncoderThread encoder = new VideoEncoderThread(new WeakReference<>(null));
        // A frame added before any muxer is ready is not queued, so sizeOfFrame stays 0.
        encoder.add(new byte[64 * 48 * 3 / 2], null);
        assertEquals(0, encoder.sizeOfFrame());
        encoder.release();
    }
}
