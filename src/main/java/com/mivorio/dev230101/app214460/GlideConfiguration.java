package com.mivorio.dev230101.app214460;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration class
 */
public class GlideConfiguration implements a {

    /**
     * ARGB_8888 keeps alpha and full colour depth, at four bytes per pixel.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Apply options to the builder here.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
