/*
 * 替身：androidx.core 只以 AAR 发布，这里无法使用。
 * 只有应用调用的 requestPermissions，转交给框架的 Activity.requestPermissions。
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
