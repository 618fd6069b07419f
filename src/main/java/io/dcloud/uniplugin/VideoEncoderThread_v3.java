/*
 * Turns camera NV21 frames into an H.264 stream for a muxer thread, drawing a watermark into each
 * frame, with all the work done on this one thread. add() puts each frame into an unbounded
 * blocking queue. The run loop waits on lock until setMuxerReady(true) and starts the codec. It
 * then takes frames one at a time, rotating and watermarking each in dealByteWait and feeding it
 * to the codec in encodeFrame. Only the run loop touches the bitmap, canvas and work arrays, so
 * they are allocated once and reused for every frame; exit() or release() ends the loop, and
 * encoded output goes to the MediaMuxerThread behind a weak reference as track 0.
 */
package io.dcloud.uniplugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.renderscript.Allocation;
import android.util.Log;

import androidx.annotation.Nullable;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.entity.EncoderEntity;
import io.dcloud.uniplugin.util.SYUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoEncoderThread_v3 extends Thread {
    private static final int MAX_POOL_SIZE = 20;
    /**
     * Unbounded, so put() in add() does not wait for space; filled from the caller's thread and
     * drained only by run().
     */
    private BlockingQueue<EncoderEntity> frameBytes; //存放将要被编码的数据 缓冲区
    private MediaCodec.BufferInfo mBufferInfo;
    private MediaCodec mMediaCodec;
    private MediaFormat mediaFormat;
    private static final String MIME_TYPE = "video/avc";
    // H.264 Advanced Video
    private static final int TIMEOUT_USEC = 10000;      // 10[msec]
    private static int BIT_RATE;
    private WeakReference<MediaMuxerThread> mediaMuxer;

    /**
     * Created on the first frame and reused; the canvas is detached after each frame and attached
     * again at the start of the next.
     */
    private Canvas canvas;
    private Bitmap bitmapAll;
    /**
     * Encoder input in semi-planar layout, reused for every frame.
     */
    private byte[] mFrameData;
    private byte[] nv21;
    private int length;
    private byte[] output; //用于旋转处理的byte数组

    /**
     * Work array of one int per pixel, handed to bitmapToNv21.
     */
    private int[] argb;

    public VideoEncoderThread_v3(WeakReference<MediaMuxerThread> mediaMuxer) {
        this.mediaMuxer = mediaMuxer;
        frameBytes = new LinkedBlockingQueue<>();

        // NV21 holds one luma byte per pixel plus half as many chroma bytes, e.g. 640×480 gives
        // 307200 + 153600 = 460800; add() drops any frame of another size.
        length = getW() * getH() * 3 / 2;
        mFrameData = new byte[length];
        nv21 = new byte[getH() * getW() * 3 / 2];
        argb = new int[getH() * getW()];
        output = new byte[getH() * getW() + getH() * getW() / 2];

        // Static, so prepare() reads the value set by the latest constructor; e.g. 640×480 with an
        // App.bitRate of 2 gives 614400.
        BIT_RATE = getW() * getH() * App.bitRate;
        paint.setColor(Color.WHITE);
        paint.setTextSize(25);
        prepare();
    }

    public int getW() {
        return App.previewWidth;
    }

    public int getH() {
        return App.previewHeight;
    }

    private volatile boolean isStart = false;
    private volatile boolean isExit = false;
    /**
     * Set from outside through setMuxerReady; add() accepts frames only while it is true.
     */
    private volatile boolean isMuxerReady = false;
    private final Object lock = new Object();

    private void prepare() {
        mBufferInfo = new MediaCodec.BufferInfo();
        // Width and height are swapped because every frame is rotated 90 or 270 degrees before
        // encoding, e.g. a 640×480 preview gives a video 480 wide and 640 tall.
        mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, getH(), getW());
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, App.FRAME_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, App.IFRAME_INTERVAL);
    }

    private void startMediaCodec() throws IOException {
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        // Set only after start() returns, so a throw leaves it false.
        isStart = true;
    }

    public void setMuxerReady(boolean ready) {
        synchronized (lock) {
            isMuxerReady = ready;
            Log.e("=====视频录制", Thread.currentThread().getId() + " video -- setMuxerReady..." + ready);
            // notifyAll wakes the run loop if it is waiting on lock for this flag.
            lock.notifyAll();
        }
    }

    /**
     * 添加数据
     *
     * @param bys    NV21 帧数据
     * @param bitmap 水印
     */
    public void add(byte[] bys, @Nullable Bitmap bitmap) {
        UniLogUtils.e("子线程 添加到待处理队列中！！！" + isMuxerReady + ":" + isStart);

        // Checked before readiness, so a wrong-size frame is logged even while not recording.
        if (bys.length != length) {
            UniLogUtils.e("遇到不一样长度的了: 长度：" + length + "  实际长度：" + bys.length);
            return;
        }
        if (!(frameBytes != null && isMuxerReady && isStart)) {
            return;
        }
        EncoderEntity encoderEntity = new EncoderEntity();
        encoderEntity.data = bys;
        encoderEntity.waterMark = bitmap;
        try {
            // Frames reach this point only while the muxer is ready and the codec runs; on this
            // unbounded queue put() returns at once.
            frameBytes.put(encoderEntity);
            UniLogUtils.e("线程队列size:" + frameBytes.size());
        } catch (InterruptedException e) {
            // An interrupt empties the queue and is rethrown unchecked to the caller.
            if (frameBytes != null) {
                frameBytes.clear();
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns -1 once release() has dropped the queue; otherwise the number of frames still
     * waiting.
     */
    public int sizeOfFrame() {
        if (frameBytes == null) {
            return -1;
        }
        return frameBytes.size();
    }

    @Override
    public void run() {
        super.run();
        while (true) {
            if (isExit) { break; }
            if (!isStart) {
                // Also reached on the first pass, when there is no codec yet; then it only clears
                // isStart.
                stopMediaCodec();
                // The flag is checked under the lock, so a setMuxerReady between the check and the
                // wait is not missed.
                synchronized (lock) {
                    if (!isMuxerReady && !isExit) {
                        try {
                            Log.e("=====视频录制", "video -- 等待混合器准备...");
                            lock.wait();
                        } catch (InterruptedException e) {}
                    }
                }
                // Rechecked after the wait, since the wake may come from exit(); if the start
                // throws, the loop pauses 2 ms and tries again while the muxer stays ready.
                if (isMuxerReady) {
                    try {
                        Log.e("=====视频录制", "video -- startMediaCodec...");
                        startMediaCodec();
                    } catch (IOException e) {
                        UniLogUtils.e("startMediaCodec 方法启动时异常：" + e.toString());
                        isStart = false;
                        try {
                            sleep(2);
                        } catch (InterruptedException ex) {}
                    }
                }
                continue;
            }
            if (!frameBytes.isEmpty()) {
                try {
                    // take() does not block here, since this thread is the only one that removes
                    // frames and the queue was just seen non-empty; the watermarked frame then
                    // replaces data.
                    EncoderEntity encoderEntity = frameBytes.take();
                    encoderEntity.data = dealByteWait(encoderEntity);
                    encodeFrame(encoderEntity);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread with an unchecked exception.
                    throw new RuntimeException(e);
                }
            } else {
                if (isStart) {
                    UniLogUtils.e("子线程 库存已经取用完 ");
                    // Pauses 2 ms before looking again when the queue is empty.
                    try {
                        sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.e("=====视频录制", "Video 录制线程 退出...");
    }

    public void exit() {
        // Wakes the run loop if it waits for the muxer, so it sees the flag and ends.
        synchronized (lock) {
            isExit = true;
            lock.notifyAll();
        }
    }

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    //溶图
    private byte[] dealByteWait(EncoderEntity encoderEntity) {
        // Returns null for missing data or a failed conversion, and encodeFrame then drops that
        // frame.
        byte[] nv21 = encoderEntity.data;
        if (nv21 == null) {
            return null;
        }
        if (bitmapAll == null) {
            // Sized H wide and W tall to match the rotated frame.
            bitmapAll = Bitmap.createBitmap(getH(), getW(), Bitmap.Config.ARGB_8888);
        }
        if (canvas == null) {
            canvas = new Canvas(bitmapAll);
        } else {
            canvas.setBitmap(bitmapAll);
        }
        byte[] output;
        // Rotates into the shared this.output; reuse holds up because frames pass through here one
        // at a time on the run thread.
        if (BaseCamera.cameraType == Camera.CameraInfo.CAMERA_FACING_BACK)
            output = SYUtils.rotateYUV420Degree90(nv21, this.output, getW(), getH());//后摄像头
        else
            output = SYUtils.rotateYUV420Degree270(nv21, this.output, getW(), getH());//前摄像头
        Allocation allocation = LuanQingCamera.nv21Converter.nv21ToBitmap(output, getH(), getW());
        if (allocation == null) {
            return null;
        }
        allocation.copyTo(bitmapAll);
        if (encoderEntity.waterMark != null) {
            // 把水印叠加到画面上
            canvas.drawBitmap(encoderEntity.waterMark, 0, 0, paint);
        }
        // this.nv21 and this.argb serve as work arrays; encodeFrame copies the result into
        // mFrameData before the next call to this method can reuse them.
        byte[] bys = SYUtils.bitmapToNv21(bitmapAll, bitmapAll.getWidth(), bitmapAll.getHeight(), this.nv21, this.argb);
        // Detached here and attached again by setBitmap at the start of the next frame.
        canvas.setBitmap(null);
        return bys;
    }

    /**
     * Feeds one frame to the codec, then drains every output buffer that becomes ready within the
     * timeout.
     */
    private void encodeFrame(EncoderEntity entity) {
        Log.w("=====视频录制", "VideoEncoderThread.encodeFrame()");
        if (entity.data == null) {
            return;
        }
        // Copied into mFrameData, so the entity's data can be dropped right away.
        SYUtils.NV21toI420SemiPlanar(entity.data, this.mFrameData, getW(), getH());
        if (entity != null) {
            entity.data = null;
        }
        ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();

        // Waits up to 10 ms for an input buffer; if none comes, the frame is lost and only logged.
        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);

        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(mFrameData);
            // The presentation time is the moment of queueing in microseconds; end of stream is
            // flagged only if exit() has been called by then.
            mMediaCodec.queueInputBuffer(inputBufferIndex, 0, mFrameData.length,
                    System.nanoTime() / 1000, isExit ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        } else {
            Log.e("=====视频录制", "input buffer not available");
        }
        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
        // Ends when no output comes within the timeout, or on any other status such as buffers
        // changed.
        while (outputBufferIndex >= 0 || outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = mMediaCodec.getOutputFormat();
                MediaMuxerThread muxer = mediaMuxer.get();
                if (muxer != null) {
                    // The codec's actual output format is handed to the muxer as track 0.
                    muxer.addTrackIndex(0, newFormat);
                }
            } else {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is not written as a sample; size 0 makes the check below
                    // skip it, while the buffer is still released.
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0) {
                    MediaMuxerThread muxer = mediaMuxer.get();
                    // Output that arrives before the muxer has started is released without being
                    // written.
                    if (muxer != null && muxer.isMuxerStart()) {
                        muxer.addMuxerData(new MediaMuxerThread.MuxerData(0, outputBuffer, mBufferInfo));
                    }
                }
                mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            }
            outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
        }
    }

    /**
     * Does nothing to the codec when there is none, and clears isStart in every case, so add()
     * stops taking frames.
     */
    private void stopMediaCodec() {
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
        isStart = false;
        Log.e("=====视频录制", "stop video 录制...");
    }

    /**
     * Waits for the run loop to end before it frees anything, because the loop reads frameBytes
     * and mMediaCodec without checking for null.
     */
    public void release() {
        exit();
        try {
            join();
        } catch (InterruptedException ignored) {}
        stopMediaCodec();
        mFrameData = null;
        nv21 = null;
        argb = null;
        output = null;
        // Recycled only after join() has returned, so no frame is being drawn into it.
        if (bitmapAll != null) {
            bitmapAll.recycle();
        }
        if (canvas != null) {
            canvas = null;
        }
        if (frameBytes != null) {
            frameBytes.clear();
            frameBytes = null;
        }
    }

}
