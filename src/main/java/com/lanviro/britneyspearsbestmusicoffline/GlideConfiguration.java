package com.lanviro.britneyspearsbestmusicoffline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Tells Glide to prefer ARGB_8888 when decoding images.
 */

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Only this builder field is changed; the others keep their values.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
