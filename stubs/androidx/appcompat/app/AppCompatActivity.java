/*
 * 替身：androidx.appcompat 只以 AAR 发布，这里无法使用。
 * 应用只把 AppCompatActivity 当作普通 Activity 使用，故直接继承框架的 android.app.Activity。
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
