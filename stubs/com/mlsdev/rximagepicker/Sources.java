// Stand-in for com.mlsdev.rximagepicker.Sources (RxImagePicker, not served).
package com.mlsdev.rximagepicker;

public enum Sources {
    CAMERA, GALLERY
}
