/*
 * Robolectric test of how AspectRatioImageView measures itself from its drawable's shape and a
 * width limit taken from an ancestor named by the ratioView attribute. The view sits in a 200 by
 * 300 frame, and the drawable is 200 by 100, a 2:1 shape. It is measured three times: with the
 * frame carrying the named id, after the frame's id changes so no ancestor matches, and after the
 * frame becomes the activity's content.
 */
package com.privinor.ostnaruto;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	@Test
	public void sizesFromTheDrawableRatioCappedByTheAncestor()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.about_scroll);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(200, 300));
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width").addAttribute(R.attr.ratioView, "@id/about_scroll")
				.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "1.0").build());
		ancestor.addView(view);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);

		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
		// capped at 200 * 0.5 = 100 wide, so 100 * 100 / 200 = 50 high
		assertEquals(50, view.getMeasuredHeight());

		// With the id changed no ancestor matches and no cap applies, so the full 400 width at 2:1
		// gives 200 high.
		ancestor.setId(R.id.toolbar);
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
		assertEquals(200, view.getMeasuredHeight());

		// In a window, a ratio view that no ancestor has leaves the walk at the window root.
		activity.setContentView(ancestor);
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
		assertEquals(200, view.getMeasuredHeight());
	}
}
