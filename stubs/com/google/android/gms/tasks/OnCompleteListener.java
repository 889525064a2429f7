/* Stand-in for Google Play services' OnCompleteListener, as Firebase Cloud Messaging uses it. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
