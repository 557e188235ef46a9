/*
 * An ImageView that sizes itself from its drawable's proportions. The constructor reads the adjust
 * flags, an optional ancestor view id and width and height ratios from styled attributes.
 * onMeasure first lets that ancestor's size, scaled by the ratios, cap the space available. It
 * then forces one or both dimensions to exact specs that keep the drawable's aspect ratio, and
 * otherwise falls back to standard measuring.
 */
package com.privinor.ostnaruto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView (Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, AttrResources.Styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit mask: bit 1 sets adjustWidth and bit 2 sets adjustHeight, so 3 enables
		// both and the default 0 enables neither.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// -1 means no ancestor is named; both ratios default to 1.0, and the cap below applies
		// only when at least one of them differs from 1.0.
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray must be recycled after use, so every value is copied into the final
		// fields first.
		a.recycle();
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		int paddingVertical = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;
		// Walks up the parents to the first ancestor whose id equals ratioViewId; if none matches,
		// the sizes taken from the specs stand.
		if ((ratioViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			View view = (View) getParent();
			while (view != null)
			{
				if (view.getId() == ratioViewId)
				{
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					if (layoutParams != null)
					{
						// get the width cap
						double capWidth;
						// A fixed positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so they fall back to the ancestor's current measured size.
						if (layoutParams.width > 0)
						{
							capWidth = layoutParams.width * widthRatio - paddingHorizontal;
						}
						else
						{
							capWidth = view.getMeasuredWidth() * widthRatio - paddingHorizontal;
						}

						// get the height cap
						double capHeight;
						if (layoutParams.height > 0)
						{
							capHeight = layoutParams.height * heightRatio - paddingVertical;
						}
						else
						{
							capHeight = view.getMeasuredHeight() * heightRatio - paddingVertical;
						}

						// Caps only tighten: an ancestor measured 1000 high with heightRatio 0.4
						// and vertical padding 20 gives capHeight 380, which replaces a spec
						// height of 600 but not one of 300; a cap of zero or less is ignored.
						maxHeight = (capHeight > 0 && maxHeight > capHeight) ? capHeight : maxHeight;
						maxWidth = (capWidth > 0 && maxWidth > capWidth) ? capWidth : maxWidth;
					}
					break;
				}
				// The window root's parent is not a View, which ends the walk.
				view = (view.getParent() instanceof View) ? (View) view.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (adjustWidth && adjustHeight)
			{
				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();
				// A drawable without intrinsic size, which reports -1, gets default measuring.
				if (dWidth > 0 && dHeight > 0)
				{
					// Uses the smaller fit factor so both limits hold: a 300x300 space and a
					// 200x100 drawable give min(1.5, 3) = 1.5, hence 300x150 plus padding, with
					// +0.5 rounding to nearest.
					double mult = Math.min(Math.abs(maxWidth / dWidth), Math.abs(maxHeight / dHeight));
					int width = (int) ((dWidth * mult) + 0.5) + paddingHorizontal;
					int height = (int) ((dHeight * mult) + 0.5) + paddingVertical;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth)
			{
				double dWidth = drawable.getIntrinsicWidth();
				if (dWidth > 0)
				{
					double dHeight = drawable.getIntrinsicHeight();
					// Keeps the width spec and derives the height from maxWidth: 300 wide with a
					// 200x100 drawable gives 150 plus vertical padding.
					int height = (int) ((maxWidth * dHeight / dWidth) + 0.5) + paddingVertical;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight)
			{
				double dHeight = drawable.getIntrinsicHeight();
				if (dHeight > 0)
				{
					double dWidth = drawable.getIntrinsicWidth();
					// The mirror case: the height spec is kept and the width is derived, so 150
					// high with a 200x100 drawable gives 300 plus horizontal padding.
					int width = (int) ((dWidth * maxHeight / dHeight) + 0.5) + paddingHorizontal;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
