/*
 * Drives camera "0" through Camera2, showing its preview on the NearestNeighborTextureView's
 * SurfaceTexture and passing the open device, session and request builder to a VideoRecorder that
 * performs recording. The expected order is startBackgroundThread, then openCamera, whose onOpened
 * callback calls createCameraPreview, whose onConfigured callback starts the repeating preview
 * request and hands the references to the recorder. The preview size is derived from the
 * recorder's current quality, so setVideoQuality rebuilds the session to pick up a new size.
 * closeCamera releases session, device and recorder; stopBackgroundThread ends the worker thread
 * separately.
 */
package tokyo.hatonosu.dotcam;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.util.Arrays;

/**
 * Camera2APIの管理を担当
 * カメラのオープン/クローズ、プレビュー管理、録画制御
 */
public class DotCamCameraManager {
    private static final String TAG = "DotCamCameraManager";

    private Context context;
    private NearestNeighborTextureView textureView;
    /**
     * Set only in onOpened and cleared on disconnect, error or closeCamera, so non-null means the
     * camera is open; setVideoQuality and onConfigured both check it.
     */
    private CameraDevice cameraDevice;
    /**
     * Replaced on every successful configuration; it stays null between recreatePreview closing
     * the old session and onConfigured storing the new one.
     */
    private CameraCaptureSession cameraCaptureSession;
    /**
     * Rebuilt on each createCameraPreview call and shared with the VideoRecorder, so the recorder
     * always receives the builder for the current session.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    private VideoRecorder videoRecorder;

    private HandlerThread backgroundThread;
    /**
     * Null until startBackgroundThread runs and again after stopBackgroundThread; while null,
     * recreatePreview closes the session but schedules no replacement.
     */
    private Handler backgroundHandler;

    /**
     * The recorder is built with the same view, and the view's layer is drawn with the paint the
     * view itself supplies from getNearestNeighborPaint.
     */
    public DotCamCameraManager(Context context, NearestNeighborTextureView textureView) {
        this.context = context;
        this.textureView = textureView;

        // VideoRecorderの初期化（textureViewを渡す）
        this.videoRecorder = new VideoRecorder(context, textureView);
        // TextureViewの設定
        textureView.setOpaque(false);
        textureView.setLayerPaint(textureView.getNearestNeighborPaint());

        // The listener only logs; no preview work is triggered here.
        videoRecorder.setOnPreviewRestartListener(new VideoRecorder.OnPreviewRestartListener() {
            @Override
            public void onPreviewRestart() {
                Log.d(TAG, "プレビュー復帰完了");
            }
        });
    }

    // 録画品質変更メソッド
    public void setVideoQuality(VideoQuality.Quality quality) {
        // While recording, only the stored quality changes and the running preview keeps its size.
        // With no camera open, nothing is rebuilt, but the next open reads the new quality because
        // getOptimalPreviewSize asks the recorder.
        if (videoRecorder != null) {
            videoRecorder.setVideoQuality(quality);
            Log.d(TAG, "録画品質を変更: " + quality);

            // カメラが動いている場合はプレビューを再作成
            if (cameraDevice != null && !videoRecorder.isRecording()) {
                recreatePreview();
            }
        }
    }

    // プレビューを再作成
    private void recreatePreview() {
        // Closes the current session, then runs createCameraPreview on the background thread after
        // 100 ms, which recomputes the preview size from the recorder's quality.
        try {
            // 現在のセッションを停止
            if (cameraCaptureSession != null) {
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            }

            // 新しい解像度でプレビューを再作成
            if (backgroundHandler != null) {
                backgroundHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createCameraPreview();
                    }
                }, 100);
            }

        } catch (Exception e) {
            Log.e(TAG, "プレビュー再作成エラー: " + e.getMessage());
        }
    }

    // 現在の録画品質を取得
    public VideoQuality getVideoQuality() {
        // Only the constructor assigns videoRecorder, so the null branch is reached only if that
        // changes.
        return videoRecorder != null ? videoRecorder.getVideoQuality() : null;
    }

    /**
     * バックグラウンドスレッドを開始
     */
    public void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        // The same handler is given to the recorder and used for the repeating preview request and
        // for the delayed preview rebuild.
        backgroundHandler = new Handler(backgroundThread.getLooper());

        videoRecorder.setBackgroundHandler(backgroundHandler);
    }

    /**
     * バックグラウンドスレッドを停止
     */
    public void stopBackgroundThread() {
        if (backgroundThread != null) {
            // quitSafely lets messages that are already due run before the looper stops, and join
            // waits for the thread to finish.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                // The fields are cleared only after join returns; if the wait is interrupted they
                // keep pointing at the quitting thread.
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                Log.e(TAG, "Background thread stop error: " + e.getMessage());
            }
        }
    }

    /**
     * カメラを開く
     */
    public void openCamera() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        try {
            // ID "0" のカメラを開く
            manager.openCamera("0", new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    createCameraPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Clearing cameraDevice makes setVideoQuality skip rebuilding and makes a
                    // later onConfigured return early.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                    Log.e(TAG, "Camera open error: " + error);
                }
            }, null);

        } catch (CameraAccessException e) {
            Log.e(TAG, "Camera access error: " + e.getMessage());
        }
    }

    /**
     * カメラプレビューを作成
     */
    private void createCameraPreview() {
        try {
            // SurfaceTextureを取得
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();

            // プレビューサイズを設定（最適なサイズを選択）
            Size previewSize = getOptimalPreviewSize();
            // Sizing the buffer to the chosen output size keeps the camera frames at that
            // resolution instead of the view's size.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            // Surfaceを作成
            Surface previewSurface = new Surface(surfaceTexture);

            // CaptureRequest.Builderを作成
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(previewSurface);

            // オートフォーカス設定
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            // CameraCaptureSessionを作成
            cameraDevice.createCaptureSession(
                    Arrays.asList(previewSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The camera may have closed while the session was configuring; in
                            // that case the session is not stored or started.
                            if (cameraDevice == null) return;

                            cameraCaptureSession = session;

                            try {
                                // プレビューを開始
                                CaptureRequest previewRequest = captureRequestBuilder.build();
                                // No capture callback is needed; the request repeats until the
                                // session is closed or replaced.
                                cameraCaptureSession.setRepeatingRequest(
                                        previewRequest,
                                        null,
                                        backgroundHandler
                                );

                                Log.d(TAG, "プレビュー開始: " + previewSize.getWidth() + "x" + previewSize.getHeight());

                                // VideoRecorderにカメラ情報を設定
                                videoRecorder.setCameraDevice(cameraDevice);
                                videoRecorder.setCameraCaptureSession(cameraCaptureSession);
                                videoRecorder.setCaptureRequestBuilder(captureRequestBuilder);

                            } catch (CameraAccessException e) {
                                Log.e(TAG, "Preview start error: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e(TAG, "Camera session configuration failed");
                        }
                    },
                    null
            );

        } catch (CameraAccessException e) {
            Log.e(TAG, "Camera preview creation error: " + e.getMessage());
        }
    }

    /**
     * 最適なプレビューサイズを取得（要求された録画品質に近いサイズを選択）
     */
    private Size getOptimalPreviewSize() {
        // Picks the supported SurfaceTexture size with the smallest sum of width and height
        // differences from the target. Example for target 1280x720: 1920x1080 scores 640+360=1000,
        // 1280x960 scores 240, 1280x720 scores 0 and wins. On a tie the earlier size in the list
        // is kept because the comparison is strict. Returns 1280x720 if the map is missing, lists
        // no sizes, or the characteristics lookup throws.
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics("0");
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            if (map != null) {
                Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
                if (sizes != null && sizes.length > 0) {
                    // 要求された録画品質のサイズ
                    Size targetSize;

                    if (videoRecorder != null) {
                        VideoQuality quality = videoRecorder.getVideoQuality();
                        // 最低品質の場合は動的に取得
                        if (quality.getQuality() == VideoQuality.Quality.LOW) {
                            // The LOW quality takes its target from the recorder's lowest
                            // supported resolution rather than the quality's own width and height.
                            targetSize = videoRecorder.getLowestSupportedResolution();
                        } else {
                            targetSize = new Size(quality.getWidth(), quality.getHeight());
                        }
                    } else {
                        targetSize = new Size(1280, 720); // デフォルト
                    }

                    Log.d(TAG, "ターゲット解像度: " + targetSize.getWidth() + "x" + targetSize.getHeight());

                    // 最も近いサイズを選択
                    Size bestSize = sizes[0];
                    int minDiff = Integer.MAX_VALUE;

                    for (Size size : sizes) {
                        int diff = Math.abs(size.getWidth() - targetSize.getWidth()) +
                                Math.abs(size.getHeight() - targetSize.getHeight());
                        if (diff < minDiff) {
                            minDiff = diff;
                            bestSize = size;
                        }
                    }

                    Log.d(TAG, "選択されたプレビューサイズ: " + bestSize.getWidth() + "x" + bestSize.getHeight());
                    return bestSize;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "Camera characteristics error: " + e.getMessage());
        }

        // フォールバック
        Log.d(TAG, "デフォルトプレビューサイズ: 1280x720");
        return new Size(1280, 720);
    }

    /**
     * カメラを閉じる
     */
    public void closeCamera() {
        // The session is closed before the device it belongs to, then the recorder is released;
        // the background thread keeps running until stopBackgroundThread is called.
        if (cameraCaptureSession != null) {
            cameraCaptureSession.close();
            cameraCaptureSession = null;
        }

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        if (videoRecorder != null) {
            videoRecorder.release();
        }
    }

    /**
     * 録画開始
     */
    public void startRecording() {
        // Recording control and state queries are forwarded to the VideoRecorder, which holds the
        // camera references set in onConfigured.
        if (videoRecorder != null) {
            videoRecorder.startRecording();
        }
    }

    /**
     * 録画停止
     */
    public void stopRecording() {
        if (videoRecorder != null) {
            videoRecorder.stopRecording();
        }
    }

    /**
     * 録画中かどうかを取得
     */
    public boolean isRecording() {
        return videoRecorder != null && videoRecorder.isRecording();
    }

    /**
     * 現在の動画ファイルパスを取得
     */
    public String getCurrentVideoPath() {
        return videoRecorder != null ? videoRecorder.getCurrentVideoPath() : null;
    }
}
