/*
 * ConnectButtonListener posts this on its Handler, and it hands a ConnectAttemptRunnable to the UI
 * thread. That runnable reaches the fragment and the Handler through this object's fields.
 */
package com.sylenia.ultrasoftvpn.profiles;

import android.os.Handler;

import com.sylenia.ultrasoftvpn.activities.MainActivity;

class ServiceWaitRunnable implements Runnable {
    final ConnectButtonListener listener;
    final Handler handler;

    ServiceWaitRunnable(ConnectButtonListener buttonListener, Handler handler) {
        this.listener = buttonListener;
        this.handler = handler;
    }

    @Override
    public void run() {
        MainActivity.instance.runOnUiThread(new ConnectAttemptRunnable(this));
    }
}
