package com.bumptech.glide;

/**
 * Stand-in for the image library's builder: only the decode-format option GlideConfiguration sets.
 */
public class f_2 {
    public com.bumptech.glide.load.a_2 g;
}
