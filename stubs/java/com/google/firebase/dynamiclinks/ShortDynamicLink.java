// Stand-in for Firebase Dynamic Links (not served): a shortened link, which the stand-in never makes.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    interface Suffix {
        int UNGUESSABLE = 1;
        int SHORT = 2;
    }

    Uri getShortLink();

    Uri getPreviewLink();
}
