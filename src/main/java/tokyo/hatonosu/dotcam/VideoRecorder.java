/*
 * Records camera video to an MP4 file under the public Movies folder's DotCam subfolder, keeps the
 * texture-view preview live while recording, and returns to preview-only capture afterwards. A
 * caller must set the background handler and the camera device before calling startRecording or
 * stopRecording. Both methods check isRecording on the calling thread, then post their work to
 * that handler. The start path prepares a MediaRecorder and builds a two-surface session. The stop
 * path tears the recorder down and rebuilds a preview-only session, which then notifies the
 * restart listener.
 */
package tokyo.hatonosu.dotcam;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class VideoRecorder {
    
    private static final String TAG = "VideoRecorder";

    /**
     * Used only to reach the camera service when querying supported recording sizes.
     */
    private Context context;
    private NearestNeighborTextureView textureView;
    /**
     * Both the recording session and the preview-only session are built from this device, so it
     * must be set before either path runs.
     */
    private CameraDevice cameraDevice;
    private CameraCaptureSession cameraCaptureSession;
    private CaptureRequest.Builder captureRequestBuilder;
    /**
     * Every start and stop is posted here, and session callbacks and repeating requests run on it;
     * if it is still null, startRecording and stopRecording throw NullPointerException.
     */
    private Handler backgroundHandler;

    // 録画関連
    private MediaRecorder mediaRecorder;
    /**
     * Becomes true only after mediaRecorder.start succeeds inside onConfigured, so it stays false
     * while the session is still being configured.
     */
    private boolean isRecording = false;
    /**
     * Set on each prepare and kept after stopping, so it names the last prepared file even when
     * that recording failed to start.
     */
    private String currentVideoPath;
    /**
     * Read only inside prepareMediaRecorder, so a change takes effect at the next recording, not
     * the current one.
     */
    private VideoQuality videoQuality;

    // プレビュー再開用コールバック
    private OnPreviewRestartListener previewRestartListener;

    public interface OnPreviewRestartListener {
        void onPreviewRestart();
    }

    public VideoRecorder(Context context, NearestNeighborTextureView textureView) {
        this.context = context;
        this.textureView = textureView;
        this.videoQuality = new VideoQuality(VideoQuality.Quality.MEDIUM); // デフォルトはMEDIUM
    }

    public void setVideoQuality(VideoQuality.Quality quality) {
        this.videoQuality = new VideoQuality(quality);
        Log.d(TAG, "録画品質を変更: " + videoQuality.getQualityName());
    }

    /**
     * Asks camera "0" for the sizes MediaRecorder can take and returns the one with the smallest
     * area. It falls back to 640x480 when there is no configuration map, when the size list is
     * empty, or when the query throws CameraAccessException.
     */
    public Size getLowestSupportedResolution() {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics("0");
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            if (map != null) {
                Size[] videoSizes = map.getOutputSizes(MediaRecorder.class);
                if (videoSizes != null && videoSizes.length > 0) {
                    // 面積の小さい順に並べて最小解像度を探す
                    Arrays.sort(videoSizes, new Comparator<Size>() {
                        @Override
                        public int compare(Size lhs, Size rhs) {
                            // The areas are multiplied as long and the difference is reduced with
                            // signum, so the result cannot overflow an int. For example, 176x144
                            // against 320x240 gives 25344 - 76800, which is negative, so it
                            // returns -1.
                            long areaA = (long) lhs.getWidth() * lhs.getHeight();
                            long areaB = (long) rhs.getWidth() * rhs.getHeight();
                            return Long.signum(areaA - areaB);
                        }
                    });
                    // Arrays.sort on objects is stable, so sizes of equal area keep the order the
                    // map returned them in.
                    Size lowest = videoSizes[0];
                    Log.d(TAG, "利用可能な最低解像度: " + lowest.getWidth() + "x" + lowest.getHeight());
                    return lowest;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "カメラ特性取得エラー: " + e.getMessage());
        }
        // Fallback to a default size if query fails
        return new Size(640, 480);
    }

    /**
     * If recording is already running, the call returns at once without posting any work.
     */
    public void startRecording() {
        if (isRecording) {
            Log.w(TAG, "既に録画中です");
            return;
        }

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                startRecordingInternal();
            }
        });
    }

    /**
     * prepareMediaRecorder must run first, because MediaRecorder provides its input surface only
     * after prepare.
     */
    private void startRecordingInternal() {
        try {
            // MediaRecorder準備
            prepareMediaRecorder();
            
            // 録画用セッション設定
            Surface recorderSurface = mediaRecorder.getSurface();
            // A new Surface wraps the view's SurfaceTexture each time, so the preview keeps
            // receiving frames alongside the recorder.
            Surface previewSurface = new Surface(textureView.getSurfaceTexture());
            
            // Creating this session replaces the camera's current session, so the preview-only
            // session stops until startPreview builds another one.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, recorderSurface),
                new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        try {
                            // 録画用CaptureRequest設定
                            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                            builder.addTarget(recorderSurface);
                            builder.addTarget(previewSurface);
                            
                            // 録画開始
                            mediaRecorder.start();
                            isRecording = true;
                            
                            session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                            
                            Log.d(TAG, "録画開始: " + currentVideoPath + " (" + videoQuality.getQualityName() + ")");
                            
                        } catch (Exception e) {
                            Log.e(TAG, "録画開始エラー: " + e.getMessage());
                            // On any failure, the recorder is released, isRecording ends up
                            // false and the preview-only session is made again.
                            releaseMediaRecorder();
                            startPreview();
                        }
                    }
                    
                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        Log.e(TAG, "録画セッション設定失敗");
                        releaseMediaRecorder();
                        startPreview();
                    }
                },
                backgroundHandler);
                
        } catch (Exception e) {
            // This path covers failures in prepare or in createCaptureSession itself; it releases
            // the recorder but does not call startPreview, unlike the callback failure paths.
            Log.e(TAG, "録画準備エラー: " + e.getMessage());
            releaseMediaRecorder();
        }
    }
    
    public void stopRecording() {
        if (!isRecording) {
            Log.w(TAG, "録画中ではありません");
            return;
        }
        
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                stopRecordingInternal();
            }
        });
    }
    
    /**
     * On success the recorder is already null when the finally block runs, so releaseMediaRecorder
     * there only clears isRecording. If stop throws, the finally block resets and releases the
     * recorder.
     */
    private void stopRecordingInternal() {
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, which
            // sends control to the catch block.
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            isRecording = false;
            
            Log.d(TAG, "録画停止: " + currentVideoPath);
            
            // プレビューに戻る
            startPreview();
            
        } catch (Exception e) {
            Log.e(TAG, "録画停止エラー: " + e.getMessage());
            // The session still targets the recorder's surface, so the preview is made again.
            startPreview();
        } finally {
            releaseMediaRecorder();
        }
    }
    
    private void prepareMediaRecorder() throws IOException {
        // The timestamp is precise only to the second, so two recordings with the same quality
        // started within one second get the same file name.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        
        // 品質名をファイル名に含める
        String qualitySuffix = "";
        switch (videoQuality.getQuality()) {
            case HIGH: qualitySuffix = "_HIGH"; break;
            case MEDIUM: qualitySuffix = "_MED"; break;
            case LOW: qualitySuffix = "_LOW"; break;
        }
        
        String videoFileName = "VIDEO_" + timestamp + qualitySuffix + ".mp4";
        
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "DotCam");
        File videoFile = new File(storageDir, videoFileName);
        currentVideoPath = videoFile.getAbsolutePath();
        
        storageDir.mkdirs();
        
        mediaRecorder = new MediaRecorder();
        // MediaRecorder requires this order: sources first, then the output format, and only then
        // the output file, size, bitrate and encoders.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(currentVideoPath);
        
        // 品質設定を適用
        int width, height, bitRate;
        // LOW ignores the quality's own dimensions and uses the smallest size the camera reports,
        // with an estimated bitrate.
        if (videoQuality.getQuality() == VideoQuality.Quality.LOW) {
            Size lowestSize = getLowestSupportedResolution();
            width = lowestSize.getWidth();
            height = lowestSize.getHeight();
            // The estimate is width*height*15, capped at 1000000. For example, 176x144 gives
            // 25344*15 = 380160, and 640x480 is capped.
            bitRate = Math.min(1000000, width * height * 15); // 自動計算
        } else {
            width = videoQuality.getWidth();
            height = videoQuality.getHeight();
            bitRate = videoQuality.getBitRate();
            
            // 幅1280以下ではビットレートを3Mbpsまでに抑える
            if (width <= 1280) {
                // For example, a width of 1280 with a bitrate of 5000000 is lowered to 3000000;
                // widths above 1280 keep the quality's bitrate unchanged.
                bitRate = Math.min(bitRate, 3000000);
            }
        }
        mediaRecorder.setVideoEncodingBitRate(bitRate);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        
        mediaRecorder.setOrientationHint(0); // 回転なし
        
        // The division is integer division, so 380160 is logged as 380.
        Log.d(TAG, "録画設定: " + width + "x" + height + ", " + (bitRate/1000) + "Kbps (フレームレート: 自動)");
        Log.d(TAG, "保存先: " + currentVideoPath);
        
        // An IOException from prepare propagates to startRecordingInternal, whose outer catch
        // releases the recorder.
        mediaRecorder.prepare();
    }
    
    /**
     * Rebuilds a session that targets only the preview surface and sets continuous-picture
     * autofocus. The listener is notified only after the repeating request is set; a configure
     * failure is logged and nothing else happens.
     */
    private void startPreview() {
        try {
            Surface previewSurface = new Surface(textureView.getSurfaceTexture());
            
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface),
                new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        try {
                            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            builder.addTarget(previewSurface);
                            
                            // オートフォーカス設定
                            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            
                            session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                            
                            Log.d(TAG, "プレビューモードに戻りました");
                            
                            // プレビュー再開の通知
                            if (previewRestartListener != null) {
                                previewRestartListener.onPreviewRestart();
                            }
                            
                        } catch (CameraAccessException e) {
                            Log.e(TAG, "プレビュー復帰エラー: " + e.getMessage());
                        }
                    }
                    
                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        Log.e(TAG, "プレビューセッション設定失敗");
                    }
                },
                backgroundHandler);
                
        } catch (CameraAccessException | IllegalStateException e) {
            // IllegalStateException: the camera was closed, e.g. disconnected.
            Log.e(TAG, "プレビュー復帰エラー: " + e.getMessage());
        }
    }
    
    /**
     * Safe to call repeatedly: errors from reset or release are logged and the field is still
     * cleared. isRecording is set false even when there was no recorder.
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.reset();
                mediaRecorder.release();
            } catch (Exception e) {
                Log.e(TAG, "MediaRecorder解放エラー: " + e.getMessage());
            }
            mediaRecorder = null;
        }
        isRecording = false;
    }
    
    /**
     * Only the recorder is freed here; the camera device, sessions and handler are left for their
     * owner to close.
     */
    public void release() {
        releaseMediaRecorder();
    }
    
    public String getCurrentVideoPath() {
        return currentVideoPath;
    }

    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    // Getters and Setters
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Must be called before startRecording or stopRecording, because both post to this handler.
     */
    public void setBackgroundHandler(Handler handler) {
        this.backgroundHandler = handler;
    }

    public void setCameraCaptureSession(CameraCaptureSession session) {
        this.cameraCaptureSession = session;
    }

    public void setCameraDevice(CameraDevice device) {
        this.cameraDevice = device;
    }

    public void setCaptureRequestBuilder(CaptureRequest.Builder builder) {
        this.captureRequestBuilder = builder;
    }

    /**
     * The listener is read when a preview session finishes configuring, so setting it later
     * affects the next preview restart.
     */
    public void setOnPreviewRestartListener(OnPreviewRestartListener listener) {
        this.previewRestartListener = listener;
    }
}
