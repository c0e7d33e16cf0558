// Stand-in for Firebase Dynamic Links (not served): the link's parts; the short link request always fails.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {
    public static class AndroidParameters {
        public static class Builder {
            private int minimumVersion;

            public Builder setMinimumVersion(int value) {
                minimumVersion = value;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }

    public static class IosParameters {
        public static class Builder {
            public Builder(String bundleId) {
            }

            public IosParameters build() {
                return new IosParameters();
            }
        }
    }

    public static class Builder {
        private Uri link;
        private String prefix;

        public Builder setLink(Uri value) {
            link = value;
            return this;
        }

        public Builder setDomainUriPrefix(String value) {
            prefix = value;
            return this;
        }

        /**
         * The Android and iOS parameters are ignored here, so the long link carries only the link
         * parameter, unlike Firebase, which adds them to it.
         */
        public Builder setAndroidParameters(AndroidParameters value) {
            return this;
        }

        public Builder setIosParameters(IosParameters value) {
            return this;
        }

        /** The long link: the prefix with the deep link as its link parameter. */
        public Uri buildLongLink() {
            return Uri.parse(prefix).buildUpon().appendQueryParameter("link", String.valueOf(link)).build();
        }

        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            return Tasks.forException(new IllegalStateException("No link shortener for " + buildLongLink()));
        }
    }
}
