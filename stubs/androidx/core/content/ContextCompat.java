/*
 * 替身：androidx.core 只以 AAR 发布，这里无法使用。
 * 只有应用调用的 checkSelfPermission，转交给框架的 Context.checkSelfPermission。
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
