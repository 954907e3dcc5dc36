// Stand-in for com.google.android.gms.tasks.OnCompleteListener (Google Play services tasks, not served).
package com.google.android.gms.tasks;

/**
 * Told once a {@link Task} has completed, successfully or not.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
