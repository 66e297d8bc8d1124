// Stand-in for Google Play services tasks (play-services-tasks): OnSuccessListener.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
