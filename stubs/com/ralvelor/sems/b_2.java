/*
 * Stand-in for the vendor SEMS SDK (com.ralvelor.sems): the applet-script executor. c(context)
 * gives the executor; a(script, outFile, callback) runs the script's APDUs against the secure
 * element through OMAPI (com.android.se.OmapiScript) and reports the result to the callback.
 */
package com.ralvelor.sems;

import android.content.Context;
import com.android.se.OmapiScript;

public class b_2 {
    private final Context context;

    private b_2(Context context) {
        this.context = context;
    }

    public static b_2 c(Context context) {
        return new b_2(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** 0 when the run started; the script's own result comes through the callback. */
    public int a(String script, String outFile, a_2 callback) throws SemsException {
        if (script == null || callback == null) throw new SemsException("no script or callback");
        OmapiScript.INSTANCE.start(context, script, outFile, result -> {
            callback.a(result);
            return kotlin.Unit.INSTANCE;
        });
        return 0;
    }
}
