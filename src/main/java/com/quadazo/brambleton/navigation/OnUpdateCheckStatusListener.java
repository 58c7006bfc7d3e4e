/*
 * Callback interface through which a single boolean status is delivered.
 */
package com.quadazo.brambleton.navigation;

public interface OnUpdateCheckStatusListener {

    void onUpdateCheckStatus(boolean updateCheckStatus);
}
