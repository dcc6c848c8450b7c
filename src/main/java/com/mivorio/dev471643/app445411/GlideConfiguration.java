package com.mivorio.dev471643.app445411;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures Glide to prefer ARGB_8888 when decoding images.
 */
public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 defaultBuilder) {
		// ARGB_8888 uses 4 bytes per pixel and keeps alpha and full color depth.
		defaultBuilder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
