// Stand-in for Firebase's push message: collapse key, data and notification title/body, as its Builder sets them.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String mCollapseKey;
    private final Map<String, String> mData;
    private final Notification mNotification;

    private RemoteMessage(Builder builder) {
        mCollapseKey = builder.mCollapseKey;
        mData = new HashMap<>(builder.mData);
        mNotification = builder.mNotification;
    }

    public String getCollapseKey() {
        return mCollapseKey;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    /** A message built here is a plain downstream message, which Firebase gives no type. */
    public String getMessageType() {
        return null;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }

    public static class Builder {
        private String mCollapseKey;
        private final Map<String, String> mData = new HashMap<>();
        private Notification mNotification;

        public Builder setCollapseKey(String collapseKey) {
            mCollapseKey = collapseKey;
            return this;
        }

        public Builder addData(String key, String value) {
            mData.put(key, value);
            return this;
        }

        public Builder setNotification(String title, String body) {
            mNotification = new Notification(title, body);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(this);
        }
    }
}
