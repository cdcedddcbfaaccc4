// Stand-in for Android-Image-Cropper 2.8 CropImageView: only its Guidelines option (whether the crop grid is shown).
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        ON
    }
}
