package com.st.STBlueDFU;

import android.app.Activity;
import android.support.design.widget.Snackbar;

public class Notify {

    /**
     * Snackbar needs a view to attach to, and the activity's content view is used, since no view
     * may have the focus. Posted to the UI thread so any thread may call this.
     */
    public static void message(final Activity act, final String mex) {

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(act.findViewById(android.R.id.content), mex, Snackbar.LENGTH_LONG).show();
            }
        });

    }


    public static void message(final Activity act, final int mexId) {

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(act.findViewById(android.R.id.content), mexId, Snackbar.LENGTH_LONG).show();
            }
        });

    }

}
