/*
 * Runs the camera screen. Once the TextureView surface exists and the runtime permissions are
 * granted, it builds a DotCamCameraManager, starts its background thread and opens the camera, and
 * the open happens on whichever of those two events comes last. The record and stop buttons hand
 * off to the manager. Around a recording the activity holds a wake lock, dims the window and runs
 * a main-looper timer that refreshes the elapsed time and the file size. The quality buttons
 * forward a VideoQuality.Quality to the manager and highlight the chosen one. The timer, camera
 * and wake lock are released again in onDestroy.
 */
package tokyo.hatonosu.dotcam;

import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {
    private NearestNeighborTextureView textureView;
    private Button recordButton;
    private Button stopButton;
    
    // 動画品質選択ボタン
    private Button qualityHighButton;    // 高品質（1920x1080）
    private Button qualityMediumButton;  // 中品質（1280x720）
    private Button qualityLowButton;     // 低品質（640x360）
    
    /**
     * Null until the camera is opened. Every recording, quality and file-size action checks it and
     * does nothing useful while it is null.
     */
    private DotCamCameraManager cameraManager;
    /**
     * Drives only the info-timer loop. Whether the camera is actually recording is always asked of
     * cameraManager.isRecording().
     */
    private boolean isRecording = false;
    private String currentVideoPath;
    
    // 録画情報表示用
    private LinearLayout recordingInfoLayout;
    private TextView recordingTimeText;
    private TextView fileSizeText;
    /**
     * Bound to the main looper so the timer runnable can update views directly.
     */
    private Handler recordingHandler;
    private Runnable recordingTimeRunnable;
    /**
     * Wall-clock milliseconds set when the info display starts. Both the elapsed-time text and the
     * HIGH-quality size estimate subtract it from the current time.
     */
    private long recordingStartTime;
    
    // 画面明度・電源管理用
    private PowerManager.WakeLock wakeLock;
    /**
     * The window's own brightness (BRIGHTNESS_OVERRIDE_NONE unless set), taken when recording
     * starts and written back to the window when it stops.
     */
    private float originalBrightness;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // WakeLockの初期化
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright while the lock is held, and
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment of acquiring. The lock is
        // created once here and reused for every recording.
        wakeLock = powerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "DotCam:RecordingWakeLock"
        );
        
        // 元の画面明度を保存
        try {
            // SCREEN_BRIGHTNESS is stored as 0–255, so it is scaled to the window's 0–1 range; for
            // example 128 gives about 0.502. startRecording replaces this value with the window's
            // own setting before it dims the screen.
            originalBrightness = Settings.System.getInt(getContentResolver(), 
                Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
        } catch (Settings.SettingNotFoundException e) {
            originalBrightness = 0.5f; // デフォルト値
        }

        textureView = findViewById(R.id.texture_view);
        recordButton = findViewById(R.id.record_button);
        stopButton = findViewById(R.id.stop_button);
        
        // 動画品質選択ボタンの初期化
        qualityHighButton = findViewById(R.id.quality_high_button);
        qualityMediumButton = findViewById(R.id.quality_medium_button);
        qualityLowButton = findViewById(R.id.quality_low_button);
        
        // 録画情報表示関連の初期化
        recordingInfoLayout = findViewById(R.id.recording_info_layout);
        recordingTimeText = findViewById(R.id.recording_time_text);
        fileSizeText = findViewById(R.id.file_size_text);

        // Registered before the permission check so that onSurfaceTextureAvailable can open the
        // camera once the surface comes up.
        textureView.setSurfaceTextureListener(this);

        // 録画情報更新用のHandlerを初期化
        recordingHandler = new Handler(Looper.getMainLooper());

        // 初期状態でボタンの状態を設定
        updateButtonStates(false);
        
        // 初期品質選択状態を設定
        updateQualityButtonStates(VideoQuality.Quality.MEDIUM);
        
        // 品質選択ボタンのイベントリスナーを設定
        qualityHighButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVideoQuality(VideoQuality.Quality.HIGH);
            }
        });
        
        qualityMediumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVideoQuality(VideoQuality.Quality.MEDIUM);
            }
        });
        
        qualityLowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVideoQuality(VideoQuality.Quality.LOW);
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecording();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });

        // 権限チェック
        if (!PermissionManager.hasAllPermissions(this)) {
            // With a permission missing, the camera waits. The answer arrives in
            // onRequestPermissionsResult, which then calls startCameraPreview.
            PermissionManager.checkAndRequestPermissions(this);
        } else {
            // This opens the camera only if the surface is already available; otherwise
            // onSurfaceTextureAvailable does it.
            startCameraPreview();
        }
    }
    
    /**
     * 動画品質を設定する
     */
    private void setVideoQuality(VideoQuality.Quality quality) {
        // Before the camera manager exists, the click is ignored and the highlighted button stays
        // as it was.
        if (cameraManager != null) {
            cameraManager.setVideoQuality(quality);
            updateQualityButtonStates(quality);
            
            // A separate VideoQuality instance supplies the toast text; for example HIGH shows 高品質
            // (1920x1080, 30fps).
            VideoQuality videoQuality = new VideoQuality(quality);
            Toast.makeText(this, "録画品質: " + videoQuality.getQualityName() + 
                " (" + videoQuality.getWidth() + "x" + videoQuality.getHeight() + 
                ", " + videoQuality.getFrameRate() + "fps)", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 品質選択ボタンの状態を更新
     */
    private void updateQualityButtonStates(VideoQuality.Quality selectedQuality) {
        // 選択中の品質のボタンのみ無効化
        qualityHighButton.setEnabled(selectedQuality != VideoQuality.Quality.HIGH);
        qualityMediumButton.setEnabled(selectedQuality != VideoQuality.Quality.MEDIUM);
        qualityLowButton.setEnabled(selectedQuality != VideoQuality.Quality.LOW);
        
        // 選択されたボタンの背景色を変更
        qualityHighButton.setBackgroundColor(selectedQuality == VideoQuality.Quality.HIGH ? 
            getResources().getColor(android.R.color.holo_blue_dark) : 
            getResources().getColor(android.R.color.darker_gray));
        qualityMediumButton.setBackgroundColor(selectedQuality == VideoQuality.Quality.MEDIUM ? 
            getResources().getColor(android.R.color.holo_blue_dark) : 
            getResources().getColor(android.R.color.darker_gray));
        qualityLowButton.setBackgroundColor(selectedQuality == VideoQuality.Quality.LOW ? 
            getResources().getColor(android.R.color.holo_blue_dark) : 
            getResources().getColor(android.R.color.darker_gray));
    }

    /**
     * Results carrying a code other than PermissionManager.PERMISSION_REQUEST_CODE are ignored
     * here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // PermissionManagerが使用するリクエストコード
        if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE) {
            // An empty grantResults (a cancelled request) counts as not granted.
            boolean allGranted = grantResults.length > 0;
            // Every result must be granted for the preview to start here, including any
            // notification permission requested on API 33 and above.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            if (allGranted) {
                Toast.makeText(this, "権限が許可されました", Toast.LENGTH_SHORT).show();
                // The camera opens only if the surface is already available; otherwise
                // onSurfaceTextureAvailable opens it when the surface appears.
                startCameraPreview();
            } else {
                Toast.makeText(this, "権限が必要です", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startCameraPreview() {
        // Without a ready surface nothing happens here, and onSurfaceTextureAvailable later
        // creates the manager with the same three steps.
        if (textureView.isAvailable()) {
            cameraManager = new DotCamCameraManager(this, textureView);
            cameraManager.startBackgroundThread();
            cameraManager.openCamera();
        }
    }

    private void startRecording() {
        // Ignored while no manager exists or the manager already reports recording, so a second
        // tap does not restart the timer or overwrite the saved brightness.
        if (cameraManager == null || cameraManager.isRecording()) {
            return;
        }

        // WakeLockを取得して画面とCPUをオンに保持
        if (!wakeLock.isHeld()) {
            // acquire() has no timeout, so the lock stays held until stopRecording or onDestroy
            // releases it.
            wakeLock.acquire();
            Log.d("MainActivity", "WakeLock acquired for recording");
        }
        
        // 画面の明度を下げる
        originalBrightness = getWindow().getAttributes().screenBrightness;
        // The 0.3 override applies only to this window, and only when write-settings access is
        // granted. Otherwise the user is sent to the system settings screen and recording goes
        // ahead at the current brightness.
        if (PermissionManager.canWriteSettings(this)) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = 0.3f; // 30%の明度に下げる
            getWindow().setAttributes(layoutParams);
        } else {
            Toast.makeText(this, "画面明度調整の権限が必要です", Toast.LENGTH_SHORT).show();
            PermissionManager.requestWriteSettingsPermission(this);
        }

        cameraManager.startRecording();
        updateButtonStates(true);
        
        // 録画情報表示を開始
        startRecordingInfoDisplay();
        
        // 録画品質情報を表示
        Toast.makeText(this, "録画開始 (" + cameraManager.getVideoQuality().getQualityName() + ")", Toast.LENGTH_SHORT).show();
    }

    private void stopRecording() {
        // Returns unless the manager reports an active recording, so the timer, wake lock and
        // brightness are only undone while a recording is running.
        if (cameraManager == null || !cameraManager.isRecording()) {
            return;
        }

        cameraManager.stopRecording();
        updateButtonStates(false);
        
        // 録画情報表示を停止
        stopRecordingInfoDisplay();
        
        // WakeLockを解放
        if (wakeLock.isHeld()) {
            wakeLock.release();
            Log.d("MainActivity", "WakeLock released after recording");
        }
        
        // 画面の明度を元に戻す
        if (PermissionManager.canWriteSettings(this)) {
            // Restoring uses the same canWriteSettings check as the dimming and writes back the
            // value captured in startRecording.
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = originalBrightness;
            getWindow().setAttributes(layoutParams);
        }

        // Shows the path the manager reports for the finished file.
        Toast.makeText(this, "録画停止: " + cameraManager.getCurrentVideoPath(), Toast.LENGTH_LONG).show();
    }
    
    /**
     * 録画情報表示を開始
     */
    private void startRecordingInfoDisplay() {
        // 録画開始時刻を記録
        recordingStartTime = System.currentTimeMillis();
        // Set before the runnable exists so its first run keeps looping. stopRecordingInfoDisplay
        // clears it to end the loop.
        isRecording = true;
        
        // 録画情報表示レイアウトを表示
        recordingInfoLayout.setVisibility(View.VISIBLE);
        
        // 初期表示
        updateRecordingTime();
        // The first values appear immediately instead of after the first scheduled delay.
        updateFileSize();
        
        // 1秒間隔で録画時間を更新
        recordingTimeRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run re-posts itself only while isRecording holds, so the loop ends on its
                // own once the flag is cleared.
                if (isRecording) {
                    updateRecordingTime();
                    updateFileSize();
                    
                    // 高解像度録画の場合は更新頻度を少し下げる
                    VideoQuality currentQuality = cameraManager != null ? cameraManager.getVideoQuality() : null;
                    // Quality is read again on every tick. HIGH waits 2000 ms before the next
                    // update; any other quality, or a null manager, waits 1000 ms.
                    long delay = (currentQuality != null && currentQuality.getQuality() == VideoQuality.Quality.HIGH) ? 2000 : 1000;
                    recordingHandler.postDelayed(this, delay);
                }
            }
        };
        // The first scheduled tick comes 1000 ms after the start, whatever the quality.
        recordingHandler.postDelayed(recordingTimeRunnable, 1000);
    }
    
    /**
     * 録画情報表示を停止
     */
    private void stopRecordingInfoDisplay() {
        isRecording = false;
        
        // 録画情報表示レイアウトを非表示
        recordingInfoLayout.setVisibility(View.GONE);
        
        // ハンドラのコールバックを停止
        if (recordingTimeRunnable != null) {
            // Drops the pending tick. A tick that did run would find isRecording false and would
            // not re-post.
            recordingHandler.removeCallbacks(recordingTimeRunnable);
        }
    }
    
    /**
     * 録画時間を更新
     */
    private void updateRecordingTime() {
        long currentTime = System.currentTimeMillis();
        long duration = currentTime - recordingStartTime;
        
        // 秒・分・時間に変換
        long seconds = (duration / 1000) % 60;
        long minutes = (duration / (1000 * 60)) % 60;
        // Hours are not wrapped, so they keep counting past 24.
        long hours = (duration / (1000 * 60 * 60));
        
        // 時間文字列を作成
        String timeString;
        // Hours appear only after the first full hour. For example, 3,725,000 ms gives 1 h 2 min 5
        // s, shown as "01:02:05", while 125,000 ms gives "02:05".
        if (hours > 0) {
            timeString = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            timeString = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
        
        recordingTimeText.setText("録画時間: " + timeString);
    }
    
    /**
     * ファイル容量を更新
     */
    private void updateFileSize() {
        // There are three displays. With no path yet it shows 準備中. With a path but no file yet it
        // shows a placeholder or an estimate. With an existing file it shows the file's current
        // length.
        String currentFilePath = cameraManager != null ? cameraManager.getCurrentVideoPath() : null;
        if (currentFilePath != null) {
            File videoFile = new File(currentFilePath);
            if (videoFile.exists()) {
                // length() reads the size on disk at the moment of this tick.
                long fileSize = videoFile.length();
                String sizeString = formatFileSize(fileSize);
                fileSizeText.setText("ファイル容量: " + sizeString);
            } else {
                // ファイルが存在しない場合、品質に応じた表示
                VideoQuality currentQuality = cameraManager != null ? cameraManager.getVideoQuality() : null;
                Log.d("MainActivity", "品質判定 - currentQuality: " + (currentQuality != null ? currentQuality.getQuality() : "null"));
                // Only HIGH gets an estimate; any other quality shows 作成中 until the file exists.
                if (currentQuality != null && currentQuality.getQuality() == VideoQuality.Quality.HIGH) {
                    // 高解像度の場合、推定値を表示
                    long recordingDuration = (System.currentTimeMillis() - recordingStartTime) / 1000; // 秒
                    // Assumes 8,000,000 bits per second, which is 1,000,000 bytes per elapsed
                    // second. For example, 10 s gives 10,000,000 bytes, shown as 9.5 MB. Whole
                    // seconds are used, so the first second shows 0 B.
                    long estimatedSize = recordingDuration * 8000000 / 8; // 8Mbps想定
                    String estimatedString = formatFileSize(estimatedSize);
                    Log.d("MainActivity", "高解像度録画 - 経過時間: " + recordingDuration + "秒, 推定容量: " + estimatedSize + "バイト");
                    fileSizeText.setText("ファイル容量: 推定 " + estimatedString + " (処理中...)");
                } else {
                    fileSizeText.setText("ファイル容量: 作成中...");
                }
            }
        } else {
            fileSizeText.setText("ファイル容量: 準備中...");
        }
    }
    
    /**
     * ファイルサイズを読みやすい文字列にフォーマット
     */
    private String formatFileSize(long size) {
        // Thresholds are binary: 1023 stays "1023 B", 1536 becomes "1.5 KB", and 1,048,576 becomes
        // "1.0 MB". The default locale may print a comma as the decimal separator.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1f KB", size / 1024.0);
        } else {
            return String.format(Locale.getDefault(), "%.1f MB", size / (1024.0 * 1024.0));
        }
    }

    /**
     * ボタンの有効/無効状態を更新
     */
    private void updateButtonStates(boolean recording) {
        // 録画開始ボタン：録画中でない時のみ有効
        recordButton.setEnabled(!recording);
        
        // 録画停止ボタン：録画中の時のみ有効
        stopButton.setEnabled(recording);
        
        // 録画状態に応じてボタンの文字と画面の背景色を変更
        if (recording) {
            recordButton.setText("録画中...");
            stopButton.setText("録画停止");
            // The decor view turns an opaque pale red while recording and back to opaque white
            // afterwards, tinting whatever area the layout leaves uncovered.
            getWindow().getDecorView().setBackgroundColor(0xFFFFE0E0);
        } else {
            recordButton.setText("録画開始");
            stopButton.setText("録画停止");
            getWindow().getDecorView().setBackgroundColor(0xFFFFFFFF);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The camera opens here only when permissions are already granted. Otherwise the open
        // waits for onRequestPermissionsResult, which goes through startCameraPreview now that the
        // surface is available.
        if (PermissionManager.hasAllPermissions(this)) {
            cameraManager = new DotCamCameraManager(this, textureView);
            cameraManager.startBackgroundThread();
            cameraManager.openCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the SurfaceTexture after this call; the camera
        // is closed in onDestroy.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks again on every return to the foreground while anything is missing, for example when
        // the user comes back from the write-settings screen.
        if (!PermissionManager.hasAllPermissions(this)) {
            PermissionManager.checkAndRequestPermissions(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // 録画情報表示を停止
        if (recordingTimeRunnable != null) {
            // Drops any queued tick so that none runs after the activity is destroyed.
            recordingHandler.removeCallbacks(recordingTimeRunnable);
        }
        
        if (cameraManager != null) {
            cameraManager.stopBackgroundThread();
            cameraManager.closeCamera();
        }
        
        // WakeLockを解放
        if (wakeLock != null && wakeLock.isHeld()) {
            // Covers a recording still running at destruction, since stopRecording is the only
            // other place that releases the lock.
            wakeLock.release();
            Log.d("MainActivity", "WakeLock released on destroy");
        }
    }
}
