/*
 * One MediaMuxerThread handles one recording's MP4. startMuxer makes the single static instance
 * for BaseCamera.getFullPath(2), and run starts the VideoEncoderThread it owns. addVideoFrameData
 * hands each frame and its watermark to that encoder thread, which gets a weak reference back to
 * this instance. Encoded output reaches the muxer through addTrackIndex once, then through
 * addMuxerData per sample. The muxer thread itself only waits on lock until stopMuxer calls exit;
 * it then releases the encoder and stops and releases the MediaMuxer. Frames sent while no
 * instance exists are dropped.
 */
package io.dcloud.uniplugin;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * 音视频混合线程：每次录像一个，把 VideoEncoderThread 编码好的 H.264 写入 BaseCamera.getFullPath(2) 的 MP4
 */
public class MediaMuxerThread extends Thread {
    /**
     * Set and cleared only inside the class-locked startMuxer and stopMuxer, so at most one
     * recording runs at a time.
     */
    private static MediaMuxerThread mediaMuxerThread;

    private final Object lock = new Object();
    private volatile boolean isExit = false;
    /**
     * Volatile, so isMuxerStart() can be read without taking this object's monitor.
     */
    private volatile boolean isMuxerStart = false;
    private final MediaMuxer mediaMuxer;
    private final VideoEncoderThread videoThread;
    private int videoTrackIndex = -1;

    private MediaMuxerThread(String path) throws IOException {
        // Opening the output file can throw IOException. startMuxer then logs it and leaves the
        // static field null, so later frames are dropped and stopMuxer returns at once.
        mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        videoThread = new VideoEncoderThread(new WeakReference<>(this));
    }

    /**
     * 开始混合，录像开始时调用
     */
    public static synchronized void startMuxer() {
        // A second startMuxer while a recording runs is ignored, and the first file is kept.
        if (mediaMuxerThread != null) {
            return;
        }
        try {
            mediaMuxerThread = new MediaMuxerThread(BaseCamera.getFullPath(2));
            mediaMuxerThread.start();
        } catch (IOException e) {
            UniLogUtils.e("混合器创建失败：" + e.toString());
        }
    }

    /**
     * 停止混合，返回时视频文件已写完
     */
    public static synchronized void stopMuxer() {
        if (mediaMuxerThread == null) {
            return;
        }
        mediaMuxerThread.exit();
        try {
            // join returns after run has released the encoder and the muxer. If the wait is
            // interrupted, the field is still cleared.
            mediaMuxerThread.join();
        } catch (InterruptedException e) {
            UniLogUtils.e("混合线程停止被中断：" + e.toString());
        }
        mediaMuxerThread = null;
    }

    /**
     * 添加一帧视频数据及其水印
     */
    public static void addVideoFrameData(byte[] data, Bitmap waterMark) {
        // The field is read once into a local, so a stopMuxer that nulls it between the check and
        // the call cannot cause a NullPointerException.
        MediaMuxerThread thread = mediaMuxerThread;
        if (thread != null) {
            thread.videoThread.add(data, waterMark);
        }
    }

    @Override
    public void run() {
        videoThread.start();
        videoThread.setMuxerReady(true);
        synchronized (lock) {
            // The loop re-checks isExit after every wakeup. An interrupt breaks out and still
            // reaches the cleanup below.
            while (!isExit) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // release() ends the encoder thread and waits for it before it frees the codec.
        videoThread.release();
        synchronized (this) {
            if (isMuxerStart) {
                mediaMuxer.stop();
                isMuxerStart = false;
            }
            mediaMuxer.release();
        }
        UniLogUtils.e("混合线程退出");
    }

    private void exit() {
        synchronized (lock) {
            isExit = true;
            lock.notifyAll();
        }
    }

    /**
     * 编码器输出格式确定后添加轨道并启动混合器，只有视频轨道
     */
    public synchronized void addTrackIndex(int index, MediaFormat mediaFormat) {
        // Only the first format is taken. There is just one video track, so the muxer can start
        // right after it, as MediaMuxer requires all tracks before start.
        if (isMuxerStart) {
            return;
        }
        videoTrackIndex = mediaMuxer.addTrack(mediaFormat);
        mediaMuxer.start();
        isMuxerStart = true;
    }

    public boolean isMuxerStart() {
        return isMuxerStart;
    }

    /**
     * 立即写入，编码器在调用返回后就释放缓冲区
     */
    public synchronized void addMuxerData(MuxerData data) {
        // Samples that arrive before the track is added are dropped.
        if (!isMuxerStart) {
            return;
        }
        mediaMuxer.writeSampleData(videoTrackIndex, data.byteBuf, data.bufferInfo);
    }

    /**
     * Bundles one encoded sample with its buffer info. addMuxerData writes it to videoTrackIndex.
     */
    public static class MuxerData {
        int trackIndex;
        ByteBuffer byteBuf;
        MediaCodec.BufferInfo bufferInfo;

        public MuxerData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
            this.trackIndex = trackIndex;
            this.byteBuf = byteBuf;
            this.bufferInfo = bufferInfo;
        }
    }
}
