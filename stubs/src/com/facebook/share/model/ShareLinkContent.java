// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): a link to share.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    private String title;
    private String description;
    private Uri url;

    public String getContentTitle() {
        return title;
    }

    public String getContentDescription() {
        return description;
    }

    public Uri getContentUrl() {
        return url;
    }

    public static class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentTitle(String title) {
            content.title = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            content.description = description;
            return this;
        }

        public Builder setContentUrl(Uri url) {
            content.url = url;
            return this;
        }

        /**
         * Returns the same instance on each call, so later setters change it; the SDK builds a new
         * object.
         */
        public ShareLinkContent build() {
            return content;
        }
    }
}
