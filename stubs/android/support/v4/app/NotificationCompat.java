// Stand-in for the support library's android.support.v4.app.NotificationCompat: a Builder that records the
// settings (its actions in the public mActions list) and builds a framework Notification from them.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.net.Uri;

import java.util.ArrayList;

public class NotificationCompat {

    public static class Action {
        final int icon;
        final CharSequence title;
        final PendingIntent actionIntent;

        public Action(int icon, CharSequence title, PendingIntent intent) {
            this.icon = icon;
            this.title = title;
            this.actionIntent = intent;
        }

        public static final class Builder {
            private final Action mAction;

            public Builder(int icon, CharSequence title, PendingIntent intent) {
                mAction = new Action(icon, title, intent);
            }

            /**
             * Returns the same Action on every call, whereas the library's build makes a new
             * Action each time.
             */
            public Action build() {
                return mAction;
            }
        }
    }

    public static class Builder {
        public ArrayList<Action> mActions = new ArrayList<>();

        private final Context mContext;
        private final String mChannelId;
        private long mWhen = System.currentTimeMillis();
        private CharSequence mTicker;
        private CharSequence mContentTitle;
        private CharSequence mContentText;
        private CharSequence mSubText;
        private int mSmallIcon;
        private int mColor = Notification.COLOR_DEFAULT;
        private PendingIntent mContentIntent;
        private boolean mAutoCancel;
        private Uri mSound;
        private int mProgressMax;
        private int mProgress;
        private boolean mProgressIndeterminate;

        public Builder(Context context, String channelId) {
            mContext = context;
            mChannelId = channelId;
        }

        public Builder setWhen(long when) {
            mWhen = when;
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            mTicker = tickerText;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mContentTitle = title;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mContentText = text;
            return this;
        }

        public Builder setSubText(CharSequence text) {
            mSubText = text;
            return this;
        }

        public Builder setSmallIcon(int icon) {
            mSmallIcon = icon;
            return this;
        }

        public Builder setColor(int argb) {
            mColor = argb;
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mContentIntent = intent;
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mAutoCancel = autoCancel;
            return this;
        }

        public Builder setSound(Uri sound) {
            mSound = sound;
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            mProgressMax = max;
            mProgress = progress;
            mProgressIndeterminate = indeterminate;
            return this;
        }

        public Builder addAction(Action action) {
            mActions.add(action);
            return this;
        }

        public Notification build() {
            Notification.Builder builder = new Notification.Builder(mContext, mChannelId)
                    .setWhen(mWhen)
                    .setTicker(mTicker)
                    .setContentTitle(mContentTitle)
                    .setContentText(mContentText)
                    .setSubText(mSubText)
                    .setSmallIcon(mSmallIcon)
                    .setColor(mColor)
                    .setContentIntent(mContentIntent)
                    .setAutoCancel(mAutoCancel)
                    .setSound(mSound)
                    .setProgress(mProgressMax, mProgress, mProgressIndeterminate);
            for (Action action : mActions) {
                builder.addAction(new Notification.Action.Builder(
                        Icon.createWithResource(mContext, action.icon), action.title, action.actionIntent).build());
            }
            return builder.build();
        }
    }
}
