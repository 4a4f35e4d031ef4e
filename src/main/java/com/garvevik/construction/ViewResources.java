package com.garvevik.construction;

/** The attribute arrays that custom views read, from res/values/attrs.xml. */
final class ViewResources {
    private ViewResources() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
