/*
 * Turns camera NV21 frames into an H.264 stream for a muxer thread, drawing a watermark into each
 * frame first. add() appends each frame to frameBytes and hands it to a two-thread pool. There,
 * WaterMarkTask rotates the frame, draws the watermark and marks it valid. The run loop removes a
 * frame from the head of frameBytes only once it is valid, so frames are encoded in arrival order
 * even when the pool finishes them out of order. The loop first waits on lock until
 * setMuxerReady(true), then starts the codec, and exit() or release() ends it; encoded buffers and
 * the output format go to the MediaMuxerThread behind a weak reference, as track 0.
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
import androidx.core.util.Pools;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.entity.EncoderEntity;
import io.dcloud.uniplugin.entity.EncoderPool;
import io.dcloud.uniplugin.util.SYUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class VideoEncoderThread extends Thread {
    /**
     * Shared by add() on the caller's thread, the pool tasks that fill in each entity, and the run
     * loop that removes the head; as a Vector, each single call on it is synchronized.
     */
    private volatile Vector<EncoderEntity> frameBytes; //存放将要被编码的数据 缓冲区

    /**
     * Most idle WaterMarkTask objects the pool keeps for reuse; a task released while the pool is
     * full is not kept.
     */
    private static final int MAX_POOL_SIZE = 2;
    // 复用的水印处理任务对象池
    private final Pools.Pool<WaterMarkTask> mRunnablePool = new Pools.SynchronizedPool<>(MAX_POOL_SIZE);
    private MediaCodec.BufferInfo mBufferInfo;
    private MediaCodec mMediaCodec;
    private MediaFormat mediaFormat;
    private volatile EncoderPool encoderPool = new EncoderPool();

    private static final String MIME_TYPE = "video/avc";
    // H.264 Advanced Video
    private static final int TIMEOUT_USEC = 10000;      // 10[msec]
    /**
     * Static, so prepare() reads the value set by the latest constructor; it is pixels times
     * App.bitRate, e.g. 640×480 with a bitRate of 2 gives 614400.
     */
    private static int BIT_RATE;
    /**
     * Weak, so this thread does not keep the muxer alive; each use checks get() for null and skips
     * the muxer step then.
     */
    private WeakReference<MediaMuxerThread> mediaMuxer;

    ScheduledExecutorService scheduler;

    private int[] argb;

    private byte[] output; //用于旋转处理的byte数组

    /**
     * Encoder input in semi-planar layout, written only by encodeFrame on the run thread and
     * reused for every frame.
     */
    private byte[] frameData;
    private byte[] nv21;
    private int length;

    public VideoEncoderThread(WeakReference<MediaMuxerThread> mediaMuxer) {
        this.mediaMuxer = mediaMuxer;
        frameBytes = new Vector<>();
        scheduler = Executors.newScheduledThreadPool(2);
        // NV21 holds one luma byte per pixel plus half as many chroma bytes, e.g. 640×480 gives
        // 307200 + 153600 = 460800; add() drops any frame of another size.
        length = getW() * getH() * 3 / 2;
        frameData = new byte[length];
        nv21 = new byte[getH() * getW() * 3 / 2];
        argb = new int[getH() * getW()];
        output = new byte[getH() * getW() + getH() * getW() / 2];
        BIT_RATE = getH() * getW() * App.bitRate;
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

    /**
     * Reuses a pooled task if one is free, else makes a new one; either way it now points at
     * this entity.
     */
    public WaterMarkTask acquire(EncoderEntity encoderEntity) {
        WaterMarkTask waterMarkTask = mRunnablePool.acquire();
        if (waterMarkTask == null) {
            waterMarkTask = new WaterMarkTask(encoderEntity);
        } else {
            waterMarkTask.encoder = encoderEntity;
        }
        return waterMarkTask;
    }

    public void release(WaterMarkTask task) {
        mRunnablePool.release(task);
    }

    /**
     * Pool-side work for one frame: run() replaces the entity's data with the rotated, watermarked
     * frame and sets valid, which is the signal the run loop waits for at the head of frameBytes.
     */
    private class WaterMarkTask implements Runnable {
        private volatile EncoderEntity encoder;

        WaterMarkTask(EncoderEntity encoderEntity) {
            this.encoder = encoderEntity;
        }

        @Override
        public void run() {
            try {
                // While exiting, or while the codec is not started, the frame is left as it is and
                // valid stays false.
                if (!isExit) {
                    if (isStart) {
                        encoder.data = dealByteWait(encoder);
                        encoder.valid = true;
                    }
                }
            } finally {
                // In finally, so the task goes back to the pool even if processing throws and can
                // be handed to a later frame.
                release(this);
            }
        }
    }

    /**
     * Set by startMediaCodec and cleared by stopMediaCodec; add() and the pool tasks read it from
     * other threads, hence volatile.
     */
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
        // encoding, e.g. a 640×480 preview becomes a video 480 wide and 640 tall.
        mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, getH(), getW());
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, App.FRAME_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, App.IFRAME_INTERVAL);
    }

    private void startMediaCodec() throws IOException {
        // A new codec is made on each start, since stopMediaCodec releases the old one; isStart is
        // set only after start() returns, so a throw leaves it false.
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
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
        // The entity is appended before its task is submitted, so frameBytes keeps the order add()
        // was called in even if the pool finishes frames in a different order.
        frameBytes.add(encoderEntity);
        scheduler.execute(acquire(encoderEntity));
    }

    /**
     * Returns -1 once release() has dropped the buffer; otherwise the count includes frames the
     * pool is still working on.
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
                // throws, the loop returns here and tries again while the muxer stays ready.
                if (isMuxerReady) {
                    try {
                        Log.e("=====视频录制", "video -- startMediaCodec...");
                        startMediaCodec();
                    } catch (IOException e) {
                        UniLogUtils.e("startMediaCodec 方法启动时异常：" + e.toString());
                        isStart = false;
                    }
                }
                continue;
            }
            if (!frameBytes.isEmpty()) {
                // Only the head is examined; a later frame that is ready waits until the one
                // before it is done, which keeps encode order equal to arrival order.
                EncoderEntity encoderEntity = frameBytes.get(0);
                if (encoderEntity != null && encoderEntity.valid) { //等待线程池添加完水印的数据回来再编码
                    frameBytes.remove(0);
                    UniLogUtils.e("宿主子线程 帧数据总元素：" + frameBytes.size() + "  isExit=" + isExit);
                    encodeFrame(encoderEntity);
                }
                try {
                    // Paces the loop by 20 ms per look at the head, whether or not a frame was
                    // encoded.
                    sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (isStart) {
                    UniLogUtils.e("子线程 库存已经取用完 ");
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
        // Returns null when the entity has no data or the converter gives no allocation; the task
        // still marks the entity valid, and encodeFrame then drops that frame.
        byte[] nv21 = encoderEntity.data;
        if (nv21 == null) {
            return null;
        }
        // The two pool threads work on frames at the same time, and each entity keeps the result
        // until it is encoded, so every frame gets its own arrays.
        byte[] output;
        if (BaseCamera.cameraType == Camera.CameraInfo.CAMERA_FACING_BACK)
            output = SYUtils.rotateYUV420Degree90(nv21, new byte[length], getW(), getH());//后摄像头
        else
            output = SYUtils.rotateYUV420Degree270(nv21, new byte[length], getW(), getH());//前摄像头

        // Sized H wide and W tall to match the rotated frame; a new bitmap and new arrays are made
        // per call because the two pool threads may run here at once.
        Bitmap frameBitmap = Bitmap.createBitmap(getH(), getW(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frameBitmap);

        Allocation allocation = LuanQingCamera.nv21Converter.nv21ToBitmap(output, getH(), getW());
        if (allocation == null) {
            return null;
        }
        allocation.copyTo(frameBitmap);
        // The watermark is drawn at the top-left corner, in the rotated frame's pixels.
        if (encoderEntity.waterMark != null) {
            // 把水印叠加到画面上
            canvas.drawBitmap(encoderEntity.waterMark, 0, 0, paint);
        }
        // Converted back to NV21 at the rotated size, which has the same byte count, length, as
        // the input frame.
        byte[] bys = SYUtils.bitmapToNv21(frameBitmap, frameBitmap.getWidth(), frameBitmap.getHeight(), new byte[length], new int[getH() * getW()]);
        // The bitmap is recycled and detached from the canvas once its pixels have been copied
        // out.
        frameBitmap.recycle();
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
        if (!entity.valid) return;
        // The frame is copied into frameData, so the entity's data can be dropped and the entity
        // returned to encoderPool right away.
        SYUtils.NV21toI420SemiPlanar(entity.data, this.frameData, getW(), getH());
        if (entity != null) {
            entity.data = null;
            encoderPool.release(entity);
        }
        ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();

        // Waits up to 10 ms for an input buffer; if none comes, the frame is lost and only logged.
        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);

        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(frameData);
            UniLogUtils.e("写入数据-> 输 入 流" + frameData.length + " isExit=" + isExit);
            // The presentation time is the moment of queueing in microseconds, not the capture
            // time; end of stream is flagged only if exit() has already been called by then.
            mMediaCodec.queueInputBuffer(inputBufferIndex, 0, frameData.length,
                    System.nanoTime() / 1000, isExit ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        } else {
            Log.e("=====视频录制", "input buffer not available");
        }
        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
        // Ends when dequeueOutputBuffer reports no output within the timeout, or any other status
        // such as buffers changed.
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
                    // Codec config data is not written as a sample: its size is set to 0 so the
                    // check below skips it, while the buffer is still released.
                    mBufferInfo.size = 0;
                }
                boolean isKeyFrame = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                Log.i("子线程关键帧", "is key frame :%s" + isKeyFrame);
                if (mBufferInfo.size != 0) {
                    MediaMuxerThread muxer = mediaMuxer.get();
                    // Output that arrives before the muxer has started is released without being
                    // written.
                    if (muxer != null && muxer.isMuxerStart()) {
                        UniLogUtils.e("写入数据-> 输出流" + mBufferInfo.size + "  " + entity.valid);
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
     * Sets the exit flag and waits for the run loop to end, then stops the codec and drops
     * buffers; pool tasks still running skip their frame once the flag is set.
     */
    public void release() {
        exit();
        try {
            join();
        } catch (InterruptedException ignored) {}
        stopMediaCodec();
        try {
            scheduler.shutdown();
            // Cleared only after join() has returned, when the run loop no longer runs.
            scheduler = null;
        } catch (Exception ignored) {}
        frameData = null;
        nv21 = null;
        argb = null;
        output = null;
        if (frameBytes != null) {
            frameBytes.clear();
            frameBytes = null;
        }
    }

}
