/*
 * Sets Glide's options at startup so decoding prefers ARGB_8888, four bytes per pixel with full
 * alpha, though Glide may still choose another format; no components are added.
 */
package com.ixlerel.dev16586.app790736;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // The defaults serve: no components of the app's own.
    }

}
