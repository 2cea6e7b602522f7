package com.bumptech.glide.load;

/**
 * Stand-in for the image library's decode formats.
 */
public enum a_2 {
    PREFER_ARGB_8888
}
