package com.drasaria.lagu.korea;

/** Attribute sets of the project's own views. */
final class ViewAttributes {
	static final class Styleable {
		/** flags, heightRatio, referenceView, widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
