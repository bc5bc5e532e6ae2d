// Stand-in for androidx.core's ActivityCompat, which Maven Central does not serve: forwards to the
// framework's Activity.requestPermissions.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
