// Stand-in for Google Play services' TaskCompletionSource: lets the stand-ins complete a Task.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public class TaskCompletionSource<TResult> {

    private final Task<TResult> task = new Task<>();

    @NonNull
    public Task<TResult> getTask() {
        return task;
    }

    /** Throws IllegalStateException when the task was already completed. */
    public void setResult(TResult result) {
        if (!task.complete(result, null)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    /** Throws IllegalStateException when the task was already completed. */
    public void setException(@NonNull Exception e) {
        if (!task.complete(null, e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }
}
