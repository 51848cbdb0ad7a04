// Stand-in for Google Play services' Task. It keeps the listeners of a job that, with no server here, never
// finishes, so they are never called.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listeners.add(listener);
        return this;
    }
}
