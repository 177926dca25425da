package com.evraren.internal;

/**
 * Receives the profile picture picker's progress (SelvasPickerHelper's PICKER_* codes) and the
 * result of an upload or remove: 1000 with the new image URL, or an error code.
 */
public interface SelvasPickerListener {
    void onStatusChanged(int status);

    void onUpload(int result, String imageUrl);
}
