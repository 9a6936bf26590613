/*
 * Configures Glide through its module hook so that decoded images prefer the ARGB_8888 pixel
 * format.
 */
package com.cymelia.gsdcysdvcytccft;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void a(GlideBuilder builder) {
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}

}
