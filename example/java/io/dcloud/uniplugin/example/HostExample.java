/*
 * Drives the camera component and the phone-call listener the way a uni-app page and the system
 * would, under Robolectric with native graphics. The example sets the recording props, plays the
 * surface callbacks, installs a text, a table, a tag and an image watermark, then takes a photo
 * and records a short clip through a fake H.264 encoder. Results come back only as events the
 * component fires, which PageHost collects in order. PageHost.last returns the newest detail for
 * an event name. Both output files are copied under target/example. One telecom call is then
 * played through PhoneCallService while a callback registered on ListenTelPlugin prints each
 * report.
 */
package io.dcloud.uniplugin.example;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.Phone;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ixlevan.uniplugin.listentel.ListenTelPlugin;
import com.ixlevan.uniplugin.listentel.service.PhoneCallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.util.ReflectionHelpers;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * The start: the uni-app host's part for the camera component and the phone-call listener, under
 * Robolectric. It plays the page (props, watermarks, a photo, a short clip) and a phone call,
 * prints what the plug-in answers, and leaves the photo and the video under target/example/.
 * Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    @Test
    public void run() throws Exception {
        // The mkdirs result is not checked. A failure would show up later, when Files.copy cannot
        // write into the folder.
        File out = new File("target/example");
        out.mkdirs();
        PageHost host = new PageHost();
        host.grantPermissions();
        // With "0" the photo stays in the plug-in's own folder. PhotoTest shows that its path then
        // contains mediasFiles.
        host.camera.isSave2Album("0");
        host.camera.frameRate(25);
        host.camera.bitRate(2);
        host.camera.quality("medium");
        // Permissions are granted first, and the surface is played before any photo or recording.
        host.playSurface();

        // One 32x32 orange PNG, as a data URI, serves both as the text watermark's icon and as the
        // image watermark.
        String icon = "data:image/png;base64," + png(Color.rgb(255, 152, 0));
        // fastjson parses this relaxed JSON, with single-quoted strings and unquoted keys, into a
        // JSONObject the setter takes as a map.
        host.camera.setTextWaterMark(JSON.parseObject("{title:'施工日志', titleBackground:'#E00300', background:'#000000', width:180, positionVertical:'bottom',"
                + " icon:{base64:'" + icon + "', width:32}, content:[{key:'', value:'2026-12-12 09:30', color:'#FFFFFF'},"
                + " {key:'地点', value:'3号楼', color:'#FFFFFF'}]}"));
        host.camera.setTableWaterMark(JSON.parseObject("{tableHead:['项目','数量'], tableData:[['钢筋','12'],['水泥','30']],"
                + " background:'#1565C0', width:150, positionVertical:'top', positionHorizontal:'right'}"));
        // Each watermark list is a JSONArray of JSONObjects, recast by list() to the map list the
        // setters expect.
        host.camera.setTagWaterMark(list(JSON.parseArray("[{text:'已验收', bgColor:'#2E7D32', textColor:'#FFFFFF', fontSize:14, x:10, y:200}]")));
        host.camera.setImageWaterMark(list(JSON.parseArray("[{base64:'" + icon + "', width:48, height:48,"
                + " positionHorizontal:'right', positionVertical:'bottom'}]")));
        // Runs all work queued on the main looper, so it has happened before the photo is taken.
        shadowOf(Looper.getMainLooper()).idle();
        host.camera.takePhoto();
        // The success event is already recorded when takePhoto returns, so its imagePath is read
        // at once. If no such event were fired, last would return null and get would throw.
        String photo = (String) host.last("onTakePhotoSuccess").get("imagePath");
        File photoCopy = new File(out, "photo.jpg");
        // REPLACE_EXISTING lets a rerun overwrite the copy from an earlier run.
        Files.copy(new File(photo).toPath(), photoCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // The shadow MediaCodec gets an H.264 encoder before startRecord. Each input buffer is one
        // NV21 frame and is copied straight to the output.
        host.addVideoEncoder();
        host.camera.startRecord();
        // Real sleeps are used, because recording runs on its own threads, which idling the looper
        // does not drive. Five frames arrive 100 ms apart.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            host.deliverFrame();
        }
        // The last pause gives the recording threads wall-clock time after the final frame before
        // stopRecord.
        Thread.sleep(300);
        host.camera.stopRecord();
        String video = (String) host.last("onRecordSuccess").get("videoPath");
        File videoCopy = new File(out, "video.mp4");
        Files.copy(new File(video).toPath(), videoCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Releases the camera. LifecycleTest shows that destroy also clears the static NV21
        // converter.
        host.camera.onActivityDestroy();

        // Events print in the order they were fired, since PageHost appends each one to its list.
        for (Map.Entry<String, Map<String, Object>> event : host.events) {
            System.out.println("event " + event.getKey() + " " + event.getValue());
        }
        System.out.println("photo: " + photoCopy.getAbsolutePath() + " (" + photoCopy.length() + " bytes)");
        System.out.println("video: " + videoCopy.getAbsolutePath() + " (" + videoCopy.length() + " bytes)");

        playPhoneCall();
    }

    /** The phone-call listener: the page registers its callback, then the system plays a call. */
    private void playPhoneCall() {
        // Both callback methods print. PhoneCallTest shows that the service reports through
        // invokeAndKeepAlive.
        new ListenTelPlugin().setInCallServiceCallBack(new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("phone " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("phone " + data);
            }
        });
        PhoneCallService service = Robolectric.buildService(PhoneCallService.class).create().get();
        // The hidden Call constructor is reached by reflection, with no Phone and no
        // InCallAdapter.
        Call call = ReflectionHelpers.callConstructor(Call.class, from(Phone.class, null), from(String.class, "call-1"),
                from(InCallAdapter.class, null), from(String.class, "io.dcloud.uniplugin"), from(int.class, 35));
        // The details carry the handle and the ringing state, and the shadow's state is set to
        // match, so the added call is reported as ringing.
        shadowOf(call).setDetails(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:10086")).setState(Call.STATE_RINGING).build());
        shadowOf(call).setState(Call.STATE_RINGING);
        service.onCallAdded(call);
        shadowOf(call).setState(Call.STATE_ACTIVE);
        // Each triggered change reaches the service's listener while the call is still added. The
        // disconnect is therefore heard too, because it comes before onCallRemoved.
        shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE);
        shadowOf(call).setState(Call.STATE_DISCONNECTED);
        shadowOf(call).triggerStateChanged(Call.STATE_DISCONNECTED);
        service.onCallRemoved(call);
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<Map<String, Object>> list(JSONArray array) {
        // The cast through List<?> lets the JSONArray, a List<Object> of JSONObjects, pass as a
        // list of maps. It is unchecked, so a non-map element would fail only when it is read.
        return (java.util.List<Map<String, Object>>) (java.util.List<?>) array;
    }

    private static String png(int color) {
        // A 32x32 ARGB_8888 bitmap is filled with a single colour. The PNG format ignores the
        // quality value of 100.
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // NO_WRAP keeps the base64 on one line, so it can sit inside the single-quoted JSON
        // string.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }
}
