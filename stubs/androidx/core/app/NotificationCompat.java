/*
 * 替身：androidx.core 只以 AAR 发布，这里无法使用。
 * 只有 FacePayHttpService 调用的 Builder 方法和 PRIORITY_LOW，转交给框架的 Notification.Builder。
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // This needs API 26 or later, unlike androidx, whose builder also runs on older
            // releases and ignores the channel id there.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text)   { builder.setContentText(text); return this; }
        public Builder setSmallIcon(int icon)              { builder.setSmallIcon(icon); return this; }
        public Builder setContentIntent(PendingIntent pi)  { builder.setContentIntent(pi); return this; }
        public Builder setOngoing(boolean ongoing)         { builder.setOngoing(ongoing); return this; }
        public Builder setPriority(int priority)           { builder.setPriority(priority); return this; }

        public Notification build() {
            return builder.build();
        }
    }
}
