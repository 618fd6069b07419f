package io.dcloud.uniplugin.example;

import android.Manifest;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.uniplugin.App;
import io.dcloud.uniplugin.LuanQingCamera;
import io.dcloud.uniplugin.R;
import io.dcloud.uniplugin.device.MediaStoreProvider;
import io.dcloud.uniplugin.device.ShadowCameraDevice;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The uni-app host's part, played under Robolectric: an Activity, a page instance on it, the
 * camera component and its view in the activity's content, the album's provider, and the events
 * that the component fires (name and detail).
 */
public class PageHost {
    public final Activity activity;
    public final UniSDKInstance instance;
    public final LuanQingCamera camera;
    public final FrameLayout view;
    public final SurfaceView surfaceView;
    /**
     * Copy-on-write, so it can be read while another thread adds to it.
     */
    public final List<Map.Entry<String, Map<String, Object>>> events = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public PageHost() {
        // Registers the album's provider under the "media" authority before anything can save to
        // the album.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new UniSDKInstance(activity, "1");
        // Keeps each fired event's name and detail in firing order; last() searches from the end.
        instance.setEventListener((type, params) ->
                events.add(new AbstractMap.SimpleEntry<>(type, (Map<String, Object>) params.get("detail"))));
        camera = new LuanQingCamera(instance, null, null);
        view = camera.createView();
        // The view must be in the activity before the surface view can be found and laid out.
        activity.setContentView(view);
        surfaceView = view.findViewById(R.id.mSurfaceView);
        // Runs the layout pass and posted work, so the surface view has its size before
        // playSurface reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's part: grants what the plug-in asks for. */
    public void grantPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The system's part: creates the preview surface, then gives it the view's size. */
    public void playSurface() {
        camera.surfaceCreated(surfaceView.getHolder());
        // The fake holder reports the view's current size, so the layout must have run first.
        shadowOf(surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, surfaceView.getWidth(), surfaceView.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's part of a recording: an H.264 encoder that takes one preview frame at a time. */
    public void addVideoEncoder() {
        // NV21 holds a full Y plane plus interleaved VU at a quarter of the resolution, so 1.5
        // bytes per pixel; 640x480 gives 460800.
        int frameSize = App.previewWidth * App.previewHeight * 3 / 2;
        // The fake encoder copies each input frame to its output; each buffer holds exactly one
        // frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
    }

    /** The camera's part: delivers one NV21 preview frame of the preview size. */
    public void deliverFrame() {
        // Only the frame's size matters to the recording, not its content.
        shadowOf(ShadowCameraDevice.opened).invokePreviewCallback(new byte[App.previewWidth * App.previewHeight * 3 / 2]);
    }

    /** The detail of the last event of that name, or null. */
    public Map<String, Object> last(String name) {
        // The search runs from the end, so a repeated event yields its newest detail.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getKey().equals(name)) {
                return events.get(i).getValue();
            }
        }
        return null;
    }
}
