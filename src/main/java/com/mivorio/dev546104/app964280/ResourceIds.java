package com.mivorio.dev546104.app964280;

/**
 * Resource ids that classes read under their own names.
 */
final class ResourceIds {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
