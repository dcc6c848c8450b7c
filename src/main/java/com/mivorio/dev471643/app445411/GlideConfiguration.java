/*
 * Glide applies this module's options while it builds its instance; only the decode format
 * changes, and no components are added.
 */
package com.mivorio.dev471643.app445411;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Configures Glide to prefer ARGB_8888 when decoding images.
 */
public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder defaultBuilder) {
		// This costs memory for colour quality, since ARGB_8888 uses four bytes per pixel.
		defaultBuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
