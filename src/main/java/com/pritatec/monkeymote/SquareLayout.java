/*
 * Forces a frame to a square by measuring twice. The first pass finds the sizes FrameLayout would
 * take. The second remeasures with one exact side for both dimensions, so the children lay out
 * inside that square.
 */
package com.pritatec.monkeymote;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that stays square: both sides take the smaller of the two sizes it is offered.
 */
public class SquareLayout extends FrameLayout
{
	public SquareLayout(Context context)
	{
		super(context);
	}

	public SquareLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// This first pass fills getMeasuredWidth and getMeasuredHeight, which the choice below
		// reads.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// For example, when offered at most 400 by 300, the side is 300; with an unbounded width
		// and a height of 300, it is also 300.
		int size;
		// An unbounded side follows the bounded one.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
			size = getMeasuredHeight();
		else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
			size = getMeasuredWidth();
		else
			size = Math.min(getMeasuredWidth(), getMeasuredHeight());

		int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		// Measuring again with EXACTLY on both sides makes the children fit the square rather than
		// the first-pass box.
		super.onMeasure(spec, spec);
	}
}
