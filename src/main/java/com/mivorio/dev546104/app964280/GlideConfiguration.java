package com.mivorio.dev546104.app964280;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Used to set Glide configuration options.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Sets PREFER_ARGB_8888; every other builder option is left untouched here.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
