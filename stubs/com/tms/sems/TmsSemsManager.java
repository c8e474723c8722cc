/*
 * Stand-in for the vendor TMS SEMS SDK (com.tms.sems): g(context, script, callback) runs the
 * script's APDUs against the secure element through OMAPI (com.android.se.OmapiScript) and
 * reports the result to the callback; it returns 0 once the run has started.
 */
package com.tms.sems;

import android.content.Context;
import com.android.se.OmapiScript;

public final class TmsSemsManager {
    private TmsSemsManager() {
    }

    public static int g(Context context, String script, a_2 callback) {
        OmapiScript.INSTANCE.start(context, script, null, result -> {
            callback.a(result);
            return kotlin.Unit.INSTANCE;
        });
        return 0;
    }
}
