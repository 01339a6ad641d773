// Stand-in for the task type of the Firebase libraries, in the form the app calls it: b adds a
// complete listener (run on success and on failure), d a failure listener, n() tells success.
// Listeners run on the main looper.
package d.b.a.c.h;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class h_2<T> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<c_2<T>> completeListeners = new ArrayList<>();
    private final List<d_2> failureListeners = new ArrayList<>();
    private boolean complete;
    private Exception exception;

    public synchronized h_2<T> b(final c_2<T> listener) {
        if (complete) {
            post(listener);
        } else {
            completeListeners.add(listener);
        }
        return this;
    }

    public synchronized h_2<T> d(final d_2 listener) {
        if (complete && exception != null) {
            post(listener);
        } else if (!complete) {
            failureListeners.add(listener);
        }
        return this;
    }

    public synchronized boolean n() {
        return complete && exception == null;
    }

    public synchronized void complete(T result) {
        finish(null);
    }

    public synchronized void fail(Exception e) {
        finish(e);
    }

    private void finish(Exception e) {
        complete = true;
        exception = e;
        for (c_2<T> listener : completeListeners) {
            post(listener);
        }
        if (e != null) {
            for (d_2 listener : failureListeners) {
                post(listener);
            }
        }
        completeListeners.clear();
        failureListeners.clear();
    }

    private void post(final c_2<T> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(h_2.this);
            }
        });
    }

    private void post(final d_2 listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.c(exception);
            }
        });
    }
}
