// Stand-in for the Flurry analytics agent and its builder (obfuscated names a, a.a_2): no-op.
package com.flurry.android;

import android.content.Context;

public class a {

    /** The type of the listener handed to the agent. */
    public interface Listener {
    }

    public static void a(String version) {
    }

    public static void a(Listener listener, boolean logEnabled, int logLevel, long continueSessionMillis, boolean captureExceptions,
            boolean pulseEnabled, boolean performanceMetrics, boolean sessionReports, Context context, String apiKey) {
    }

    public static class a_2 {

        public static Listener a;
        public boolean b;
        public int c;
        public long d;
        public boolean e;
        public boolean f;
        public boolean g;
        public boolean h;
    }
}
