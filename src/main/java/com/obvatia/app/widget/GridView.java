package com.obvatia.app.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A grid that does not scroll itself: it measures to the height of all its rows, so it can sit
 * inside a scrolling list row.
 */
public class GridView extends android.widget.GridView {

	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
