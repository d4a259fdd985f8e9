package com.mivorio.dev546104.app966849;

/** The app's resources that its views read by another name. */
public class AppResources {

    public static class StyleableAttrs {
        /** Index 0: the tint of the image, a color or a color state list. */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
