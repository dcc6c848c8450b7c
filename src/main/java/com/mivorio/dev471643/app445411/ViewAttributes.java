package com.mivorio.dev471643.app445411;

/** The attribute sets that this package's custom views read. */
public final class ViewAttributes {

	public static final class Styleable {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
