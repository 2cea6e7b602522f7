package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/**
 * Stand-in for the image library's module interface, under the name GlideConfiguration uses.
 */
public interface a {
    void a(f_2 builder);
}
