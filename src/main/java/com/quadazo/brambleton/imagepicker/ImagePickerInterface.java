/*
 * Callbacks that receive the result Intent of a gallery pick or a camera capture.
 */
package com.quadazo.brambleton.imagepicker;

import android.content.Intent;

public interface ImagePickerInterface {
    void handleGallery(Intent data);

    void handleCamera(Intent data);
}
