/*
 * Checks and requests the runtime permissions the camera screen needs, plus the separate
 * write-settings access used for screen brightness. The permission set depends on the API level:
 * camera and audio always, then READ_MEDIA_VIDEO and POST_NOTIFICATIONS from API 33 (TIRAMISU), or
 * WRITE_EXTERNAL_STORAGE below that level. Every method is static and the class holds no state
 * beyond the request code. Request results are delivered to the calling activity, not to this
 * class.
 */
package tokyo.hatonosu.dotcam;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    /**
     * MainActivity's onRequestPermissionsResult handles only results carrying this code.
     */
    static final int PERMISSION_REQUEST_CODE = 100;

    /**
     * 必要な権限をチェックし、不足している場合はリクエストする
     */
    public static boolean checkAndRequestPermissions(Activity activity) {
        // Only missing permissions are collected, so after a partial grant the dialog asks just
        // for the rest.
        List<String> permissionsToRequest = new ArrayList<>();

        // カメラ権限
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.CAMERA);
        }

        // 録音権限
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
        }

        // ストレージ権限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
            
            // 通知権限
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        // 権限リクエスト
        if (!permissionsToRequest.isEmpty()) {
            // A false return means a request went out, not that it was refused. The answer arrives
            // asynchronously in the activity's onRequestPermissionsResult under
            // PERMISSION_REQUEST_CODE.
            ActivityCompat.requestPermissions(activity, 
                permissionsToRequest.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            return false;
        }

        return true;
    }

    /**
     * すべての権限が付与されているかチェック
     */
    public static boolean hasAllPermissions(Context context) {
        // Mirrors checkAndRequestPermissions except that POST_NOTIFICATIONS is not checked. A
        // denied notification permission alone therefore does not make this return false.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 画面明度調整権限をチェック
     */
    public static boolean canWriteSettings(Context context) {
        // Settings.System.canWrite reports the special write-settings access, which the user
        // grants on a system settings screen rather than through a runtime dialog.
        return Settings.System.canWrite(context);
    }
    
    /**
     * 画面明度調整権限をリクエスト
     */
    public static void requestWriteSettingsPermission(Activity activity) {
        // Opens that settings screen for this package through a package: URI and returns
        // immediately. The grant is not reported back, so callers must check canWriteSettings
        // again later.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
