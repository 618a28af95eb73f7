package com.pelvemex.Dobson;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// Sets PREFER_ARGB_8888 on the builder, trading memory for full colour depth.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}

	public GlideConfiguration() {
	}
}
