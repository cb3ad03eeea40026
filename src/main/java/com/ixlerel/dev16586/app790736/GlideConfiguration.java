package com.ixlerel.dev16586.app790736;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 asks for 32-bit pixels with alpha, at more memory.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
