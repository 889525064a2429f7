/*
 * Stand-in for androidx.core's NotificationCompat: only the members the app calls, each handing on
 * to android.app.Notification, which does the work.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {

    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;
    public static final String CATEGORY_CALL = Notification.CATEGORY_CALL;
    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;

    public static class Builder {

        private final Notification.Builder b;

        public Builder(Context context, String channelId) {
            b = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) {
            b.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            b.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            b.setContentText(text);
            return this;
        }

        public Builder setPriority(int priority) {
            b.setPriority(priority);
            return this;
        }

        public Builder setCategory(String category) {
            b.setCategory(category);
            return this;
        }

        public Builder setVisibility(int visibility) {
            b.setVisibility(visibility);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            b.setOngoing(ongoing);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            b.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setUsesChronometer(boolean uses) {
            b.setUsesChronometer(uses);
            return this;
        }

        public Builder setTimeoutAfter(long durationMs) {
            b.setTimeoutAfter(durationMs);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            b.setContentIntent(intent);
            return this;
        }

        public Builder setFullScreenIntent(PendingIntent intent, boolean highPriority) {
            b.setFullScreenIntent(intent, highPriority);
            return this;
        }

        public Builder setSound(Uri sound) {
            b.setSound(sound);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            b.setVibrate(pattern);
            return this;
        }

        public Builder setStyle(CallStyle style) {
            b.setStyle(style.style);
            return this;
        }

        public Notification build() {
            return b.build();
        }
    }

    public static class CallStyle {

        final Notification.CallStyle style;

        private CallStyle(Notification.CallStyle style) {
            this.style = style;
        }

        public static CallStyle forIncomingCall(Person person, PendingIntent declineIntent,
                PendingIntent answerIntent) {
            // Unlike androidx, whose CallStyle also builds a call layout on APIs before 31, this
            // stub relies on Notification.CallStyle, which exists only from API 31.
            return new CallStyle(Notification.CallStyle.forIncomingCall(
                    person.person, declineIntent, answerIntent));
        }
    }
}
