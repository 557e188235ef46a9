package com.privinor.ostnaruto;

/**
 * Attribute arrays read by the app's custom views.
 */
final class AttrResources
{
	static final class Styleable
	{
		/** adjust, ratioView, widthRatio, heightRatio, in index order. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
