package com.mivorio.dev546104.app966849;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		// Prefer ARGB_8888 as the default decode format.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
