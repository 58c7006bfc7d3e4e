// Stand-in for Google Play services tasks (part of the location device stand-in), written from
// the app's callers.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
