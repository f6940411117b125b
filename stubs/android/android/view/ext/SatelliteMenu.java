/*
 * Stand-in for the SatelliteMenu library's SatelliteMenu view, which no registry serves: a main
 * button in the bottom-left corner; tapping it shows the items on an arc around it, and tapping an
 * item reports its id. Written from the app's calls only.
 */
package android.view.ext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class SatelliteMenu extends FrameLayout {
	public interface SateliteClickedListener {
		void eventOccured(int id);
	}

	private final ImageView mainButton;
	private final List<ImageView> itemViews = new ArrayList<ImageView>();
	private boolean open;
	private int satelliteDistance;
	private float totalSpacingDegree;
	private boolean closeItemsOnClick;
	private int expandDuration;
	private SateliteClickedListener listener;

	public SatelliteMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SatelliteMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Child 0; the items follow it
		mainButton = new ImageView(context);
		mainButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (open) {
					close();
				} else {
					expand();
				}
			}
		});
		addView(mainButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.LEFT));
	}

	/** Replaces the items shown; each item view carries its item id as its tag. */
	public void addItems(List<SatelliteMenuItem> items) {
		for (ImageView v : itemViews) {
			removeView(v);
		}
		itemViews.clear();
		open = false;
		for (final SatelliteMenuItem item : items) {
			ImageView v = new ImageView(getContext());
			v.setImageResource(item.drawableRes);
			v.setTag(Integer.valueOf(item.id));
			v.setVisibility(GONE);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (closeItemsOnClick) {
						close();
					}
					if (listener != null) {
						listener.eventOccured(item.id);
					}
				}
			});
			itemViews.add(v);
			addView(v, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.LEFT));
		}
	}

	public void setMainImage(int drawableRes) {
		mainButton.setImageResource(drawableRes);
	}

	public void setSatelliteDistance(int distance) {
		satelliteDistance = distance;
	}

	public void setTotalSpacingDegree(float degree) {
		totalSpacingDegree = degree;
	}

	public void setCloseItemsOnClick(boolean close) {
		closeItemsOnClick = close;
	}

	public void setExpandDuration(int ms) {
		expandDuration = ms;
	}

	public void setOnItemClickedListener(SateliteClickedListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the items, moving each from the main button to its place on the arc: angles run from
	 * straight up (0) towards the right over totalSpacingDegree, at satelliteDistance px.
	 */
	private void expand() {
		open = true;
		int n = itemViews.size();
		for (int i = 0; i < n; i++) {
			double deg = n > 1 ? totalSpacingDegree * i / (n - 1) : totalSpacingDegree / 2;
			double rad = Math.toRadians(deg);
			ImageView v = itemViews.get(i);
			v.setTranslationX(0);
			v.setTranslationY(0);
			v.setVisibility(VISIBLE);
			v.animate().translationX((float) (satelliteDistance * Math.sin(rad)))
					.translationY((float) (-satelliteDistance * Math.cos(rad)))
					.setDuration(expandDuration).start();
		}
	}

	private void close() {
		open = false;
		for (ImageView v : itemViews) {
			v.animate().cancel();
			v.setVisibility(GONE);
		}
	}
}
