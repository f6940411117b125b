/*
 * Stand-in for the SlidingMenu library's SlidingMenu view, which no registry serves: a FrameLayout
 * holding a behind (menu) view and the content view above it. Showing the menu moves the content
 * aside by (width - behindOffset) so the behind view shows; showing the content puts it back.
 * Written from the app's calls only.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private View behind;
	private View content;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int touchModeBehind = TOUCHMODE_MARGIN;
	private int behindOffset;
	private boolean fadeEnabled;
	private float fadeDegree;
	/** 0 = content covers the menu, 1 = menu fully shown. */
	private float openFraction;

	// touch state
	private final int touchSlop;
	private final int marginWidth;
	private float downX, downY, downFraction;
	private boolean candidate, dragging, downOnStrip;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		marginWidth = (int) (48 * context.getResources().getDisplayMetrics().density);
	}

	/** Puts the behind (menu) view under the content. */
	public void setMenu(View view) {
		if (behind != null) {
			removeView(behind);
		}
		behind = view;
		addView(view, 0);
		apply();
	}

	/** Puts the content view above the behind view. */
	public void setContent(View view) {
		if (content != null) {
			removeView(content);
		}
		content = view;
		addView(view);
		apply();
	}

	public void setMode(int mode) {
		this.mode = mode;
		requestLayout();
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setTouchModeBehind(int touchMode) {
		touchModeBehind = touchMode;
	}

	/** Width in px of the content strip that stays visible while the menu shows. */
	public void setBehindOffset(int px) {
		behindOffset = px;
		requestLayout();
	}

	public void setFadeEnabled(boolean enabled) {
		fadeEnabled = enabled;
		apply();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
		apply();
	}

	public void toggle() {
		if (openFraction > 0) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		openFraction = 1;
		apply();
	}

	public void showContent() {
		openFraction = 0;
		apply();
	}

	/** +1 when the content moves right to uncover a left menu, -1 for a right menu. */
	private int sign() {
		return mode == RIGHT ? -1 : 1;
	}

	private int range() {
		return Math.max(0, getWidth() - behindOffset);
	}

	private void apply() {
		if (content != null) {
			content.setTranslationX(sign() * openFraction * range());
		}
		if (behind != null) {
			behind.setVisibility(openFraction > 0 ? VISIBLE : INVISIBLE);
			// The part of the menu the content still covers is dimmed by the fade degree.
			behind.setAlpha(fadeEnabled ? 1 - fadeDegree * (1 - openFraction) : 1);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (behind != null) {
			behind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - behindOffset), MeasureSpec.EXACTLY), h);
		}
		if (content != null) {
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		if (behind != null) {
			int left = mode == RIGHT ? width - behind.getMeasuredWidth() : 0;
			behind.layout(left, 0, left + behind.getMeasuredWidth(), b - t);
		}
		if (content != null) {
			content.layout(0, 0, width, b - t);
		}
		apply();
	}

	/** Whether a touch going down at x may start moving the content, per the touch modes. */
	private boolean startsAt(float x) {
		int width = getWidth();
		if (openFraction > 0) {
			// The content strip left visible beside the menu
			downOnStrip = mode == RIGHT ? x <= behindOffset : x >= width - behindOffset;
			return touchModeBehind != TOUCHMODE_NONE && downOnStrip;
		}
		downOnStrip = false;
		if (touchModeAbove == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		if (touchModeAbove == TOUCHMODE_MARGIN) {
			return mode == RIGHT ? x >= width - marginWidth : x <= marginWidth;
		}
		return false;
	}

	/** Starts a touch: whether it may drag the content. */
	private boolean down(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		downFraction = openFraction;
		dragging = false;
		candidate = startsAt(downX);
		return candidate;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down(ev);
			// While the menu shows, touches on the content strip belong to the menu
			return candidate && downOnStrip;
		case MotionEvent.ACTION_MOVE:
			if (candidate && !dragging) {
				float dx = ev.getX() - downX;
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
					dragging = true;
				}
			}
			return dragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return down(ev);
		case MotionEvent.ACTION_MOVE:
			if (!candidate) {
				return false;
			}
			float dx = ev.getX() - downX;
			if (!dragging && Math.abs(dx) > touchSlop) {
				dragging = true;
			}
			if (dragging && range() > 0) {
				openFraction = Math.max(0, Math.min(1, downFraction + sign() * dx / range()));
				apply();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!candidate) {
				return false;
			}
			candidate = false;
			if (dragging) {
				if (openFraction > 0.5f) {
					showMenu();
				} else {
					showContent();
				}
			} else if (downOnStrip) {
				showContent();
			}
			dragging = false;
			return true;
		default:
			return candidate;
		}
	}
}
