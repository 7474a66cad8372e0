/*
 * Stand-in for the support library's ActivityCompat, which no package registry serves: the two
 * calls the app makes, done with the platform's own permission calls.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public final class ActivityCompat {
    private ActivityCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Needs API 23, unlike ActivityCompat.
        activity.requestPermissions(permissions, requestCode);
    }
}
