/*
 * Opens a named, app-private SharedPreferences file on a background thread and returns a Future
 * for it. load wraps a PreferencesTask in a FutureTask and queues it on one single-thread
 * executor, so loads run one at a time in the order they were submitted.
 */
package com.rendavo.controlcenterios.screencapture;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

class PreferencesLoader {
    private final Executor executor = Executors.newSingleThreadExecutor();

    public Future<SharedPreferences> load(Context context, String name, PreferencesListener listener) {
        PreferencesTask task = new PreferencesTask(context, name, listener);
        FutureTask<SharedPreferences> future = new FutureTask<>(task);
        executor.execute(future);
        return future;
    }

    private static class PreferencesTask implements Callable<SharedPreferences> {
        private final Context context;
        private final String name;
        private final PreferencesListener listener;

        PreferencesTask(Context context, String name, PreferencesListener listener) {
            this.context = context;
            this.name = name;
            this.listener = listener;
        }

        @Override
        public SharedPreferences call() {
            SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            // The listener, if given, runs on the executor thread before the future completes, so
            // a caller blocked in get() resumes only after the listener returns.
            if (listener != null) listener.onLoaded(preferences);
            return preferences;
        }
    }

    interface PreferencesListener {
        void onLoaded(SharedPreferences preferences);
    }
}
