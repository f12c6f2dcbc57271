/*
 * Glide calls applyOptions while it builds its instance, and this module only sets the decode
 * format. registerComponents adds nothing, so Glide keeps its default components.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Tells Glide to prefer ARGB_8888 when decoding images.
 */

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
