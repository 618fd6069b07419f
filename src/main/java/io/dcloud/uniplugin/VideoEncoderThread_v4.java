/*
 * Encodes camera preview frames to H.264 with an asynchronous MediaCodec and passes the encoded
 * buffers to a MediaMuxerThread as track 0. add() puts frames on the shared frameBytes queue, but
 * only while the muxer is ready and the codec has started. The codec's input callback takes frames
 * in order, rotates them, draws the watermark, converts them to semi-planar YUV and queues them
 * with a microsecond timestamp. run() waits on lock until setMuxerReady(true), then starts the
 * codec and keeps passing held input buffers to the callback. exit() ends that loop, and release()
 * also frees the codec and the working buffers.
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

import androidx.annotation.NonNull;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.entity.EncoderEntity;
import io.dcloud.uniplugin.util.SYUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Vector;

public class VideoEncoderThread_v4 extends Thread {
    /**
     * Static, so each new instance overwrites it from the current preview size; for example,
     * 1280x720 with App.bitRate 4 gives 1280*720*4 = 3,686,400 bits per second.
     */
    private static int BIT_RATE;
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video

    private final Object lock = new Object();
    // 编码器是否已启动
    private volatile boolean isStart = false;
    private volatile boolean isExit = false;
    private volatile boolean isMuxerReady = false; //混合器是否准备好

    private MediaCodec mMediaCodec;
    private MediaFormat mediaFormat;
    private MediaCodec.Callback codecCallback;
    // Input buffers the codec offered while no frame was queued; run() fills them once frames come.
    private final Vector<Integer> freeInputBuffers = new Vector<>();

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WeakReference<MediaMuxerThread> muxerRef;
    // 存放待转码数据的链表
    private volatile Vector<EncoderEntity> frameBytes;

    /**
     * Holds one converted frame of width*height*3/2 bytes (YUV 4:2:0); for example, 640x480 gives
     * 460,800 bytes, and add() drops any frame of another size.
     */
    private byte[] mFrameData; //每一帧的数据
    private int length;//数据长度
    /**
     * Working buffers are reused for every frame: nv21 and argb for the bitmap-to-NV21 step, and
     * output for the rotated frame.
     */
    private byte[] nv21;
    private int[] argb;
    private Bitmap bitmapAll;
    private Canvas canvas;
    private byte[] output;

    public VideoEncoderThread_v4(WeakReference<MediaMuxerThread> mediaMuxerThread) {
        this.muxerRef = mediaMuxerThread;
        frameBytes = new Vector<>();
        length = getW() * getH() * 3 / 2;
        mFrameData = new byte[length];

        nv21 = new byte[getH() * getW() * 3 / 2];
        argb = new int[getH() * getW()];
        output = new byte[getH() * getW() + getH() * getW() / 2];


        BIT_RATE = getH() * getW() * App.bitRate;

        paint.setColor(Color.WHITE);
        paint.setTextSize(25);

        // 设置视频录制的参数
        prepare();
    }

    public int getW() {
        return App.previewWidth;
    }

    public int getH() {
        return App.previewHeight;
    }

    /**
     * 设置视频编码参数
     */
    private void prepare() {
        // Width and height are swapped because each frame is rotated by 90 or 270 degrees before
        // encoding, so the encoded picture is height wide and width tall, the same shape as
        // bitmapAll in dealByteWait.
        mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, getH(), getW());
        //视频的Bit速率
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        //设置码流的模式 CQ 表示完全不控制码率，VBR(可变比特率) 和 CBR（恒定比特）
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        // FPS
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, App.FRAME_RATE);
        //颜色格式
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // 关键帧间隔
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, App.IFRAME_INTERVAL);
    }

    /**
     * 开始编码
     */
    private void startMediaCodec() {
        try {
            // 创建编码器
            mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            // 设置异步回调
            mMediaCodec.setCallback(codecCallback = new MediaCodec.Callback() {
                //有可用的输入缓冲区时回调，从队列取出一帧数据放入缓冲区后交给编码器
                // Synchronized, because run() also calls it for a buffer that was kept.
                @Override
                public synchronized void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int index) {
                    UniLogUtils.e("检测数据写入 混合线程 进程检查2 onInputBufferAvailable " + frameBytes.size() + " " + !isStart + "  " + isExit + "  " + !isMuxerReady);
                    // 当前开始了编码 且混合器准备好了
                    if (isStart && !isExit && isMuxerReady && !frameBytes.isEmpty()) {
                        //配置完之后就可以获取输入的数据缓存用来存放要编码的数据了
                        ByteBuffer inputBuffer = mediaCodec.getInputBuffer(index);
                        // If the codec gives no buffer, the frame is not removed, but this buffer
                        // index is neither queued nor kept.
                        if (inputBuffer != null) {
                            //将待处理的数据从链表中移除，要保证每个的顺序性
                            EncoderEntity encoderEntity = frameBytes.remove(0);
                            // Rotation and watermarking happen on the codec's callback thread, so
                            // a slow frame here delays the codec's later input callbacks.
                            encoderEntity.data = dealByteWait(encoderEntity);

                            // The timestamp is taken when the frame is queued, not when the camera
                            // captured it, and is converted from nanoseconds to the microseconds
                            // MediaCodec expects.
                            long pts = System.nanoTime() / 1000L;
                            // Converts to the COLOR_FormatYUV420SemiPlanar layout that prepare()
                            // configured.
                            SYUtils.NV21toI420SemiPlanar(encoderEntity.data, mFrameData, getW(), getH());

                            // 清空缓冲区后写入数据
                            inputBuffer.clear();
                            if (mFrameData != null) {
                                inputBuffer.put(mFrameData);
                            }
                            // 将数据放回到MediaCodec中
                            mediaCodec.queueInputBuffer(index, 0, mFrameData.length, pts, 0);
                        }
                        UniLogUtils.e("检测数据写入 数据写入完成 ：" + mFrameData.length + "  " + inputBuffer.position());
                    } else {
                        // The codec offers a buffer only once, so it is kept until a frame comes.
                        freeInputBuffers.add(index);
                    }
                }

                // 视频硬编码完成
                // 混合器就可以混合音视频了
                @Override
                public void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, final int index, @NonNull MediaCodec.BufferInfo bufferInfo) {
                    UniLogUtils.e("检测数据写入 混合线程 onOutputBufferAvailable = " + index + "   " + (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG));
                    if (index >= 0) {
                        // 输出编码器已经编码完成的数据
                        ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(index);
                        // A codec-config buffer holds the SPS/PPS that the muxer already got
                        // through onOutputFormatChanged, so its size is zeroed to keep it out of
                        // the sample data.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            bufferInfo.size = 0;
                        }
                        if (bufferInfo.size != 0 && outputBuffer != null) {
                            // 已编码完成的数据
                            final MediaMuxerThread muxer = VideoEncoderThread_v4.this.muxerRef.get();
                            if (null != muxer && muxer.isMuxerStart()) {
                                // 将输出的数据写入到混合器中，轨道0为视频
                                muxer.addMuxerData(new MediaMuxerThread.MuxerData(0, outputBuffer, bufferInfo));
                            }
                        }
                        // 释放输出缓冲区，不渲染
                        mediaCodec.releaseOutputBuffer(index, /*render*/false);
                    }
                }

                // Only logs. The codec is not stopped and isStart stays true.
                @Override
                public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
                    //编码发生错误时的回调
                    UniLogUtils.e("编码器出错：" + e.toString());
                }

                @Override
                public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat) {
                    // Registers the video track with the muxer from the format the codec reports.
                    MediaMuxerThread muxer = VideoEncoderThread_v4.this.muxerRef.get();
                    if (muxer != null) {
                        //添加视频轨道，用编码器给出的格式，其中带有 SPS/PPS
                        muxer.addTrackIndex(0, mediaFormat);
                    }
                }
            });
            // 配置为编码器
            mMediaCodec.configure(mediaFormat, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            // isStart is set only once start() has returned, so if configure or start throws,
            // run() stops this codec and tries again.
            mMediaCodec.start();
            isStart = true;
        } catch (Exception e) {
            UniLogUtils.e("=====检测数据写入 捕获到异常：" + e.toString());
        }
    }

    /**
     * 设置混合器是否准备好
     *
     * @param ready
     */
    public void setMuxerReady(boolean ready) {
        // setMuxerReady(false) does not stop the codec. It only makes add() drop frames and the
        // input callback keep its buffers.
        synchronized (lock) {//lock.notifyAll();就可以通知所有等待中的线程继续执行了。
            Log.e("=====视频录制", Thread.currentThread().getId() + " video -- setMuxerReady..." + ready);
            isMuxerReady = ready;
            //线程接到通知就继续
            lock.notifyAll();
        }
    }

    /**
     * 添加一帧数据及水印
     *
     * @param data
     * @param waterMark
     */
    public void add(byte[] data, Bitmap waterMark) {
        // Frames of any size other than width*height*3/2 are ignored without notice.
        if (data.length != length) {
            return;
        }

        // Frames that arrive before the codec starts or while the muxer is not ready are dropped,
        // not queued. Once both hold, the queue has no size limit.
        if (frameBytes != null && isMuxerReady && isStart) {
            EncoderEntity bean = new EncoderEntity();
            bean.data = data;
            bean.waterMark = waterMark;
            frameBytes.add(bean);
            UniLogUtils.e("检测数据写入 队列size:" + frameBytes.size());
        }
    }

    /**
     * Returns -1 after release() has nulled the queue.
     */
    public int sizeOfFrame() {
        if (frameBytes == null) {
            return -1;
        }
        return frameBytes.size();
    }

    /**
     * 在同步块中会调用lock的wait()方法，
     * 而调用wait()方法会立即释放同步锁，同时释放CPU执行权
     */
    @Override
    public void run() {
        // The thread was built without a Runnable, so this call does nothing.
        super.run();
        // This loop busy-spins while isStart is true, because it does no waiting once encoding has
        // begun; meanwhile it hands a kept input buffer to the codec callback once a frame waits.
        while (isExit == false) {
            // Passes held input buffers to the callback one per pass and oldest first, so frames
            // are queued in arrival order.
            if (isStart && !freeInputBuffers.isEmpty() && !frameBytes.isEmpty()) {
                codecCallback.onInputBufferAvailable(mMediaCodec, freeInputBuffers.remove(0));
            }
            // Clears out any codec left by a failed start before waiting, and resets isStart.
            if (isStart == false) {
                UniLogUtils.e("=====进入到run方法");
                stopMediaCodec();
                // The flag is checked under the lock, so a setMuxerReady or exit between the check
                // and the wait is not missed.
                synchronized (lock) {
                    if (!isMuxerReady && !isExit) {
                        try {
                            Log.e("=====视频录制", "video -- 等待混合器准备...");
                            //当线程调用了wait方法后，会释放掉CPU的执行权，如果需要需要当前线程执行，那么就必须有个人来叫醒它
                            lock.wait();
                        } catch (InterruptedException ie) {
                        }
                    }
                }
                // Checks again after the wait, because the wait can also end through exit(), an
                // interrupt or a spurious wakeup. If the muxer is still not ready, the loop comes
                // round and waits again.
                if (isMuxerReady && !isExit) {
                    Log.e("=====视频录制", "video -- startMediaCodec...");
                    startMediaCodec();
                }
            }
        }
        Log.e("=====视频录制", "Video 录制线程 退出...");
    }

    /**
     * 设置成停止状态
     */
    public void exit() {
        // Wakes run() if it waits for the muxer, so it sees the flag and ends.
        synchronized (lock) {
            // exit() only ends run(). The codec keeps running until stopMediaCodec() is called, as
            // release() does.
            isExit = true;
            lock.notifyAll();
        }
    }

    /**
     * 旋转摄像头数据并叠加水印，返回NV21数据
     *
     * @param encoderEntity
     * @return
     */
    private byte[] dealByteWait(EncoderEntity encoderEntity) {
        // A null return here reaches NV21toI420SemiPlanar in the input callback.
        if (encoderEntity.data == null) {
            return null;
        }
        // Created once, at the rotated size; for example, a 640x480 preview gives a 480x640
        // bitmap.
        if (bitmapAll == null) {
            //创建旋转后尺寸的ARGB位图
            bitmapAll = Bitmap.createBitmap(getH(), getW(), Bitmap.Config.ARGB_8888);
        }
        if (canvas == null) {
            //Canvas作为离屏渲染的画布
            canvas = new Canvas(bitmapAll);
        } else {
            // The canvas is attached again on each call because the end of this method detaches
            // it.
            canvas.setBitmap(bitmapAll);
        }
        byte[] rotated;
        // The back camera is rotated 90 degrees, and any other camera is rotated 270 degrees.
        if (BaseCamera.cameraType == Camera.CameraInfo.CAMERA_FACING_BACK) {
            // 镜头后置 90
            rotated = SYUtils.rotateYUV420Degree90(encoderEntity.data, output, getW(), getH());
        } else {
            // 镜头前置 270
            rotated = SYUtils.rotateYUV420Degree270(encoderEntity.data, output, getW(), getH());
        }
        // Converts the rotated NV21 frame at its rotated size; a null result makes this frame's
        // data null.
        Allocation allocation = LuanQingCamera.nv21Converter.nv21ToBitmap(rotated, getH(), getW());
        if (allocation == null) {
            return null;
        }
        allocation.copyTo(bitmapAll);
        // The watermark is drawn at the top-left corner over the camera image.
        if (encoderEntity.waterMark != null) {
            //this.bitmapAll 背景图， encoderEntity.waterMark 内容图
            canvas.drawBitmap(encoderEntity.waterMark, 0, 0, paint);
        }

        //把合成后的bitmap转成NV21数据
        byte[] bytes = SYUtils.bitmapToNv21(this.bitmapAll, this.bitmapAll.getWidth(),
                this.bitmapAll.getHeight(), nv21, argb);
        // Detaches the bitmap so the canvas does not hold bitmapAll between frames.
        canvas.setBitmap(null);
        return bytes;
    }

    /**
     * 停止MediaCodec
     */
    private void stopMediaCodec() {
        // Nulling the reference after release makes a second call skip the codec and only reset
        // the state.
        if (mMediaCodec != null) {
            mMediaCodec.setCallback(null);
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
        // Kept input buffers belong to the stopped codec.
        freeInputBuffers.clear();
        // With isStart false, add() drops frames and the input callback keeps buffers instead of
        // filling them.
        isStart = false;
    }

    /**
     * 释放资源。
     */
    public void release() {
        // Sets the exit flag before stopping the codec, so run() does not start it again.
        exit();
        stopMediaCodec();
        mFrameData = null;
        nv21 = null;
        argb = null;
        output = null;
        if (bitmapAll != null) {
            bitmapAll.recycle();
        }
        if (canvas != null) {
            canvas = null;
        }
        // After this, sizeOfFrame() returns -1.
        if (frameBytes != null) {
            frameBytes.clear();
            frameBytes = null;
        }
    }
}
