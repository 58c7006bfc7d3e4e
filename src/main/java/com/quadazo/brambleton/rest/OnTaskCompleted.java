/*
 * Callback pair that a task uses to report success or failure, passing no data.
 */
package com.quadazo.brambleton.rest;

public interface OnTaskCompleted {

    public void onSuccess();

    public void onFailed();
}
