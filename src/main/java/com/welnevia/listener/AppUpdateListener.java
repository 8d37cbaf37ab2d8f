/*
 * Update-flow callbacks: implementers must handle onCancel, while onError defaults to doing
 * nothing.
 */
package com.welnevia.listener;

public interface AppUpdateListener{
    void onCancel();
    default void onError(int code,String msg) {};
}
