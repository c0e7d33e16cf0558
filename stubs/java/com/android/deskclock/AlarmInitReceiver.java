// Stand-in for the alarm clock library's init receiver (not served): its init call does nothing.
package com.android.deskclock;

import android.content.Context;

public class AlarmInitReceiver {
    public static void d(Context context) {
    }
}
