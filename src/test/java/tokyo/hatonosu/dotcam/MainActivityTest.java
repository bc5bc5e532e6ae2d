/*
 * Drives MainActivity under Robolectric from its launcher intent through permission answers,
 * camera preview, quality choice, recording, stopping and teardown, checking views, toasts, log
 * lines, the wake lock, window brightness and MediaRecorder settings. A @Before step registers a
 * single camera "0" with four output sizes. launch() optionally grants the runtime permissions and
 * builds the activity, and showSurface() must follow before any camera work starts. Private state
 * is reached by field name (the activity's cameraManager, its videoRecorder, the background
 * HandlerThread and the MediaRecorder inside the recorder), so renaming those fields breaks these
 * tests. Posted work runs only when a helper idles the main looper or the camera thread's looper,
 * which is why each helper idles after acting.
 */
package tokyo.hatonosu.dotcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The jobs of ../shared/jobs.md, each started from MainActivity as Android launches it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.NullHandlerCameraDevice.class, instrumentedPackages = "tokyo.hatonosu.dotcam")
public class MainActivityTest {

    /**
     * Robolectric's camera stand-in throws on a null Handler in createCaptureSession, where a
     * device uses the calling thread's looper: this does what the device does.
     */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class NullHandlerCameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                Handler handler) throws CameraAccessException {
            // Falls back to the calling thread's looper, so session callbacks arrive on a looper
            // these tests idle explicitly.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** A recorder that cannot start, as when another app holds the microphone. */
    @Implements(MediaRecorder.class)
    public static class BusyMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            // Makes every start() throw, so recordThatCannotStartReturnsToPreview can check that a
            // failed start still leads back to preview.
            throw new IllegalStateException("start failed");
        }
    }

    /** A recorder stopped before any frame arrived: a device's stop() throws then. */
    @Implements(MediaRecorder.class)
    public static class NoFrameMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // The parent stop runs first so the shadow's state moves on before the throw; the test
            // later expects STATE_RELEASED, so release must still happen after a failed stop.
            super.stop();
            throw new RuntimeException("stop failed");
        }
    }

    /**
     * Order matters: it must match the requested list compared in
     * launchShowsInitialStateAndAsksForPermissions, and the result arrays passed to
     * onRequestPermissionsResult index into it, so index 1 is RECORD_AUDIO.
     */
    private static final String[] RUNTIME_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS};
    /**
     * ARGB background of the selected quality button; GREY is for the other two.
     */
    private static final int BLUE = 0xff0099cc;
    private static final int GREY = 0xffaaaaaa;

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void registerCameraZero() {
        app = RuntimeEnvironment.getApplication();
        // The camera records at 176x144 and up; 1024x768 is the size nearest 1280x720.
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] {new Size(1920, 1080), new Size(1024, 768), new Size(640, 480), new Size(176, 144)}) {
            sizes.addOutputSize(size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Only the stream configuration map is set, so the app can see only these four sizes.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    private void launch(boolean granted) {
        if (granted) {
            // Granting before the activity exists means its startup check finds everything granted
            // and makes no request.
            shadowOf(app).grantPermissions(RUNTIME_PERMISSIONS);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the manifest's launcher entry resolves to MainActivity, so the test starts the
        // activity through the same intent the home screen uses.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start, resume and makes the activity visible, so onResume has
        // already run when launch returns.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
    }

    /** Gives the view a surface and tells the activity, as TextureView does once it is drawn. */
    private void showSurface() {
        TextureView view = activity.findViewById(R.id.texture_view);
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        // The size is portrait, 1080 wide by 1920 high; the main looper is then idled so that
        // anything the listener posted runs.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startPreview() {
        launch(true);
        showSurface();
    }

    private Object cameraManager() {
        // Stays null until the activity has both the permissions and a surface, which
        // permissionAnswerStartsPreviewOnlyWhenAllGranted relies on.
        return ReflectionHelpers.getField(activity, "cameraManager");
    }

    private VideoRecorder recorder() {
        return ReflectionHelpers.getField(cameraManager(), "videoRecorder");
    }

    /** Runs what is queued on the CameraBackground thread, delayed posts up to the given time. */
    private void idleCameraThread(long millis) {
        HandlerThread thread = ReflectionHelpers.getField(cameraManager(), "backgroundThread");
        // Checking the name makes sure the field still holds the camera thread and not some other
        // HandlerThread.
        assertEquals("CameraBackground", thread.getName());
        // idleFor advances this looper's clock and runs posts due within millis, and idle then
        // runs whatever those posts queued; with 0, only work already due runs.
        shadowOf(thread.getLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(thread.getLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaRecorder startRecording() {
        // The click is handled on the main thread, but session setup runs on the camera thread, so
        // both loopers are idled before the MediaRecorder field is read.
        click(R.id.record_button);
        idleCameraThread(0);
        return ReflectionHelpers.getField(recorder(), "mediaRecorder");
    }

    private boolean logged(String tag, String message) {
        // Exact match on the whole message, searched among every log line recorded under the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    private boolean previewStartedAt(String size) {
        // The size is written as width x height, e.g. "1024x768".
        return logged("DotCamCameraManager", "プレビュー開始: " + size);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int background(int id) {
        // Throws ClassCastException if the background is not a plain ColorDrawable.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private int decorBackground() {
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    /**
     * Idle means record enabled with its start label, stop disabled, a white decor view and the
     * recording info hidden.
     */
    private void assertIdleButtons() {
        Button record = activity.findViewById(R.id.record_button);
        Button stop = activity.findViewById(R.id.stop_button);
        assertTrue(record.isEnabled());
        assertEquals("録画開始", record.getText().toString());
        assertFalse(stop.isEnabled());
        assertEquals("録画停止", stop.getText().toString());
        assertEquals(0xFFFFFFFF, decorBackground());
        assertEquals(View.GONE, activity.findViewById(R.id.recording_info_layout).getVisibility());
    }

    /**
     * The selected button is disabled and BLUE; the other two are enabled and GREY.
     */
    private void assertSelected(int selected) {
        for (int id : new int[] {R.id.quality_high_button, R.id.quality_medium_button, R.id.quality_low_button}) {
            assertEquals(id != selected, activity.findViewById(id).isEnabled());
            assertEquals(id == selected ? BLUE : GREY, background(id));
        }
    }

    @Test
    public void launchShowsInitialStateAndAsksForPermissions() {
        launch(false);

        assertTrue(activity.findViewById(R.id.texture_view) instanceof NearestNeighborTextureView);
        assertEquals("高品質", text(R.id.quality_high_button));
        assertEquals("中品質", text(R.id.quality_medium_button));
        assertEquals("低品質", text(R.id.quality_low_button));
        assertIdleButtons();
        // Medium is the default before any click.
        assertSelected(R.id.quality_medium_button);
        // Request code 100 is the same code the later tests pass to onRequestPermissionsResult.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(RUNTIME_PERMISSIONS), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void permissionAnswerStartsPreviewOnlyWhenAllGranted() {
        launch(false);
        showSurface();
        // The launch's second request, made while the first is open, is answered at once and empty.
        assertNotEquals("権限が許可されました", ShadowToast.getTextOfLatestToast());
        assertNull(cameraManager());

        int[] refused = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Only RECORD_AUDIO is refused here, and that alone is enough to show the refusal toast
        // and keep the camera closed.
        activity.onRequestPermissionsResult(100, RUNTIME_PERMISSIONS, refused);
        assertEquals("権限が必要です", ShadowToast.getTextOfLatestToast());
        assertNull(cameraManager());

        // onResume asks again for what is still missing, and only for that.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // pause() and resume() run onResume again, which requests again only what is still
        // missing.
        controller.pause().resume();
        assertFalse(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));

        shadowOf(app).grantPermissions(RUNTIME_PERMISSIONS);
        // A new int[4] is all zeros, and 0 is PERMISSION_GRANTED, so this reports all four
        // permissions as granted.
        activity.onRequestPermissionsResult(100, RUNTIME_PERMISSIONS, new int[4]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("権限が許可されました", ShadowToast.getTextOfLatestToast());
        // A non-null cameraDevice shows the camera really opened after the idle, not just that the
        // toast appeared.
        assertNotNull(ReflectionHelpers.getField(recorder(), "cameraDevice"));
    }

    @Test
    public void previewOpensCameraZeroAtNearestSizeWithDotPaint() {
        startPreview();

        // Null means no permission request was made, since launch(true) had already granted them
        // all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(previewStartedAt("1024x768"));
        assertNotNull(ReflectionHelpers.getField(recorder(), "cameraDevice"));
        NearestNeighborTextureView view = activity.findViewById(R.id.texture_view);
        Paint layerPaint = ReflectionHelpers.getField(view, "mLayerPaint");
        // The view's layer paint must be the very same object as its nearest-neighbour paint, with
        // bitmap filtering and anti-aliasing off, so pixels are scaled without smoothing.
        assertSame(view.getNearestNeighborPaint(), layerPaint);
        assertFalse(layerPaint.isFilterBitmap());
        assertFalse(layerPaint.isAntiAlias());

        // Another app takes the camera; a quality change then builds no preview on the closed device.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.quality_low_button);
        // Waits 100 ms so that any delayed preview rebuild would already have run before the
        // check.
        idleCameraThread(100);
        assertFalse(previewStartedAt("176x144"));
    }

    @Test
    public void qualityButtonsRebuildPreviewOnceCameraIsSetUp() {
        launch(true);
        // Without a surface the click has no effect: the selection stays on medium and no toast is
        // shown.
        click(R.id.quality_low_button);
        assertSelected(R.id.quality_medium_button);
        assertNull(ShadowToast.getLatestToast());

        showSurface();
        click(R.id.quality_low_button);
        assertSelected(R.id.quality_low_button);
        assertEquals("録画品質: 低品質 (640x360, 15fps)", ShadowToast.getTextOfLatestToast());
        idleCameraThread(100);
        // The preview uses the smallest registered size, 176x144, even though the toast names
        // 640x360.
        assertTrue(previewStartedAt("176x144"));

        ShadowMediaRecorder low = shadowOf(startRecording());
        assertEquals(176, low.getVideoWidth());
        assertEquals(144, low.getVideoHeight());
        // 380160 equals 176 × 144 × 15.
        assertEquals(380160, low.getVideoEncodingBitRate());
    }

    @Test
    public void recordStartsRecorderDimsScreenAndSwitchesUi() {
        startPreview();
        MediaRecorder mediaRecorder = startRecording();

        // Recording holds a wake lock and sets the window brightness to 0.3.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0f);
        ShadowMediaRecorder shadow = shadowOf(mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        // The path ends in VIDEO_, eight digits, an underscore, six digits and the quality tag MED
        // under Movies/DotCam; the path is also the assertion message, so a failure shows it.
        assertTrue(shadow.getOutputPath(), shadow.getOutputPath().matches(".*/Movies/DotCam/VIDEO_\\d{8}_\\d{6}_MED\\.mp4"));
        // The medium recording is 1280x720 while its preview runs at 1024x768, so the recorder
        // size does not follow the preview size here.
        assertEquals(1280, shadow.getVideoWidth());
        assertEquals(720, shadow.getVideoHeight());
        assertEquals(3000000, shadow.getVideoEncodingBitRate());
        assertFalse(activity.findViewById(R.id.record_button).isEnabled());
        assertEquals("録画中...", text(R.id.record_button));
        assertTrue(activity.findViewById(R.id.stop_button).isEnabled());
        assertEquals(0xFFFFE0E0, decorBackground());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_info_layout).getVisibility());
        assertEquals("録画開始 (中品質)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordWithoutWriteSettingsAsksForItAndStillRecords() {
        startPreview();
        // Setting the app op to errored denies the write-settings permission to this package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MediaRecorder mediaRecorder = startRecording();

        assertTrue(ShadowToast.showedToast("画面明度調整の権限が必要です"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:tokyo.hatonosu.dotcam", settings.getDataString());
        // Brightness is left alone without that permission, while recording still goes ahead.
        assertNotEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mediaRecorder).getState());
    }

    @Test
    public void recordingInfoShowsTimeAndFileSize() throws Exception {
        startPreview();
        startRecording();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("録画時間: 00:01", text(R.id.recording_time_text));
        // Before any bytes exist at the path, the size line shows its pending text.
        assertEquals("ファイル容量: 作成中...", text(R.id.file_size_text));

        try (FileOutputStream out = new FileOutputStream(recorder().getCurrentVideoPath())) {
            // 1536 bytes is 1536 / 1024 = 1.5 KB, the value expected after the next tick.
            out.write(new byte[1536]);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("録画時間: 00:02", text(R.id.recording_time_text));
        assertEquals("ファイル容量: 1.5 KB", text(R.id.file_size_text));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        // Once an hour has passed the time gains an hours field: 3602 s becomes 01:00:02.
        assertEquals("録画時間: 01:00:02", text(R.id.recording_time_text));
    }

    @Test
    public void highQualityInfoEstimatesSizeEveryTwoSeconds() {
        startPreview();
        click(R.id.quality_high_button);
        idleCameraThread(100);
        startRecording();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With high quality the info is not refreshed at 2 s and still shows 00:01; the next
        // refresh at 3 s shows 00:03 together with an estimated size.
        assertEquals("録画時間: 00:01", text(R.id.recording_time_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("録画時間: 00:03", text(R.id.recording_time_text));
        assertEquals("ファイル容量: 推定 2.9 MB (処理中...)", text(R.id.file_size_text));
    }

    @Test
    public void stopReturnsToPreviewAndRestoresState() {
        // The system brightness is set to 51 so the check after stopping shows the window override
        // is cleared to NONE rather than set to any particular value.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        startPreview();
        click(R.id.stop_button);
        // Stopping while nothing is recording does nothing and shows no toast.
        assertNull(ShadowToast.getLatestToast());

        MediaRecorder mediaRecorder = startRecording();
        // The path is read before stopping because the stop toast must repeat it.
        String path = recorder().getCurrentVideoPath();
        click(R.id.stop_button);
        // Release and the return to preview run on the camera thread, so it is idled before they
        // are checked.
        idleCameraThread(0);

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder).getState());
        assertTrue(logged("VideoRecorder", "プレビューモードに戻りました"));
        assertIdleButtons();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals("録画停止: " + path, ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = BusyMediaRecorder.class)
    public void recordThatCannotStartReturnsToPreview() {
        startPreview();
        startRecording();
        assertTrue(logged("VideoRecorder", "プレビューモードに戻りました"));
    }

    @Test
    @Config(shadows = NoFrameMediaRecorder.class)
    public void stopThatFailsStillReturnsToPreview() {
        startPreview();
        MediaRecorder mediaRecorder = startRecording();
        click(R.id.stop_button);
        idleCameraThread(0);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder).getState());
        assertTrue(logged("VideoRecorder", "プレビューモードに戻りました"));
    }

    @Test
    public void destroyWhileRecordingClosesEverything() {
        startPreview();
        MediaRecorder mediaRecorder = startRecording();
        HandlerThread thread = ReflectionHelpers.getField(cameraManager(), "backgroundThread");
        CameraDevice camera = ReflectionHelpers.getField(recorder(), "cameraDevice");

        // Tears the activity down while it is still recording, with no stop click.
        controller.pause().stop().destroy();

        assertFalse(thread.isAlive());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder).getState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        try {
            // Making a capture request on a closed device throws; the catch accepts either
            // exception type, and a successful call fails the test.
            camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            throw new AssertionError("camera still open");
        } catch (IllegalStateException | CameraAccessException closed) {
            // closed, as expected
        }
    }
}
