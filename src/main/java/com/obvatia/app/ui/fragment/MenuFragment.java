/*
 * Builds the side menu: a header with the current user's avatar and name, and a list of entries
 * whose labels and icons come from two parallel static arrays read by list position. The root view
 * is inflated once and kept in a field, so later onCreateView calls rebind the header and a fresh
 * adapter onto that same view. Avatar and row clicks are handed to the hosting ContentActivity,
 * which swaps in a content fragment and reveals the content pane. Logout and exit instead show a
 * confirmation dialog that finishes the activity. Every handler casts the host to ContentActivity,
 * so the fragment must live inside one.
 */
package com.obvatia.app.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvatia.app.BizXApp;
import com.obvatia.app.data.User;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.LoginActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * TITLES and IMAGES are both indexed by list position, in getView and in onItemClick, so they
	 * must keep the same length and order. A new entry needs a value in both.
	 */
	private static int[] TITLES = { R.string.menu_home, R.string.menu_settings, R.string.menu_logout, R.string.menu_exit };
	private static int[] IMAGES = { R.drawable.menu_home, R.drawable.menu_settings, R.drawable.menu_exit, R.drawable.menu_exit };

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//using cached view to improve performance
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_menu, null);
		}

		CircleImageView iv = (CircleImageView) view.findViewById(R.id.user_logo);
		User user = BizXApp.getInstance().getCurrentUser();

		// A null or empty attachment id shows the bundled default avatar. Any other value is
		// parsed with Long.valueOf, which throws NumberFormatException if the id is not numeric.
		if (user.getAttachmentId() == null || user.getAttachmentId().length() == 0) {
			iv.setImageResource(R.drawable.default_avatar);
		} else {
			// The parsed id goes into the photo path's query string; for example, "42" gives
			// "/mobile/app/showUserPhoto?id=42", which getFileDownUrl turns into the download URL.
			Long attaId = Long.valueOf(user.getAttachmentId());
			ImageLoader.getInstance().displayImage(BizXApp.getInstance().getFileDownUrl("/mobile/app/showUserPhoto?id=" + attaId), iv,
					BizXApp.getInstance().getDisplayImageOptions());
		}

		// Tapping the avatar opens the profile editor with the current user passed under the key
		// "user", then brings the content pane to the front.
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ContentActivity) getSupportActivity()).changeFragment(new ProUserInfoEditFragment(), "user", BizXApp.getInstance().getCurrentUser(), false);
				((ContentActivity) getSupportActivity()).showContent();
			}
		});

		TextView tv = (TextView) view.findViewById(R.id.nickname);
		tv.setText(BizXApp.getInstance().getCurrentUser().getName());

		ListView listview = (ListView) view.findViewById(R.id.menus);
		MenuAdapter adapter = new MenuAdapter(view.getContext());
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The branches compare the resource id stored at the clicked position rather than the
		// position itself. The first entry clears the fragment stack back to the home content. The
		// final else catches every remaining entry, which here is exit.
		if (TITLES[position] == TITLES[0]) {
			((ContentActivity) getSupportActivity()).clearFragments();
			((ContentActivity) getSupportActivity()).showContent();
		} else if (TITLES[position] == R.string.menu_settings) {
			((ContentActivity) getSupportActivity()).changeFragment(new UserSetFragment(), "user", BizXApp.getInstance().getCurrentUser(), false);
			((ContentActivity) getSupportActivity()).showContent();
		} else if (TITLES[position] == R.string.menu_logout) {
			// Logout runs only on the positive button. It clears the session through BizXApp,
			// starts LoginActivity and finishes the host, so Back cannot return to the logged-in
			// screens.
			new AlertDialog.Builder(view.getContext()).setTitle("确认注销吗？").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					BizXApp.getInstance().logout();
					//jump to LoginActivity
					Activity activity = getSupportActivity();
					Intent intent = new Intent(activity, LoginActivity.class);
					startActivity(intent);
					//close current Activity
					activity.finish();
				}
			}).setNegativeButton("返回", new DialogInterface.OnClickListener() {

				// The negative button has an empty handler; the dialog just dismisses and nothing
				// changes.
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		} else {
			// Exit finishes the host activity without calling logout, so the session is kept.
			new AlertDialog.Builder(view.getContext()).setTitle("确认退出吗？").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					getSupportActivity().finish();
				}
			}).setNegativeButton("返回", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
	}

	public class MenuAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public MenuAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count comes from TITLES, so the list shows exactly one row per title.
			return TITLES.length;
		}

		@Override
		public Object getItem(int position) {
			// Items are their own positions; getView reads the real label and icon from the static
			// arrays.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new row is inflated only when no recycled view is offered; its views are cached in
			// a ViewHolder tag, so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.menu_listview_item, null);
				viewHolder = new ViewHolder();
				viewHolder.img = (ImageView) convertView.findViewById(R.id.navi_icon);
				viewHolder.text = (TextView) convertView.findViewById(R.id.navi_title);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.text.setText(TITLES[position]);
			viewHolder.img.setImageDrawable(MenuFragment.this.getResources().getDrawable(IMAGES[position]));
			return convertView;
		}

		class ViewHolder {
			ImageView img;
			TextView text;
		}
	}

}
