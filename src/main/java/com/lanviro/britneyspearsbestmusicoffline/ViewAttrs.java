package com.lanviro.britneyspearsbestmusicoffline;

/**
 * The attribute sets that the app's custom views read, as aapt generates them in R.
 */
final class ViewAttrs {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
