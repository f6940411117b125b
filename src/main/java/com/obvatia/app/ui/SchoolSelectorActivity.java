/*
 * Lets the user pick a school from a sorted list with sticky letter headers and returns the chosen
 * school's id to the calling activity. initListView sorts the school list held by BizXApp and
 * binds it to ContentAdapter, and a tap sends the school's id to afterSelected. Only the id is
 * returned, under the key "schoolId". The home button and the back key close the screen without a
 * result, so the caller gets RESULT_CANCELED.
 */
package com.obvatia.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.obvatia.app.BizXApp;
import com.obvatia.app.R;
import com.obvatia.app.data.School;
import com.obvatia.app.util.UIUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SchoolSelectorActivity extends BaseSherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set action bar
		UIUtil.initActionBar(getSupportActionBar(), R.drawable.actionbar_return);
		// set title
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.register_school_hint);

		setContentView(R.layout.activity_school_selector);

		// init list view
		initListView();
	}

	/**
	 * The Long goes to Intent's Serializable overload, so it is stored as an object and a null id
	 * still passes through. It is set before finish() so that it reaches the caller.
	 */
	private void afterSelected(Long schoolId) {
		Intent intent = new Intent();
		intent.putExtra("schoolId", schoolId);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * The home icon closes the screen the same way the back key does, returning true to mark the
	 * item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Back finishes the screen directly without setting a result, while all other keys keep their
	 * default behaviour.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void initListView() {
		List<School> schools = BizXApp.getInstance().getSchools();
		// The shared list is sorted in place so that schools with the same initial sit next to
		// each other. The sticky headers depend on this, because equal header ids only group when
		// they are adjacent.
		Collections.sort(schools);
		ContentAdapter adapter = new ContentAdapter(SchoolSelectorActivity.this, schools);

		StickyListHeadersListView lv = (StickyListHeadersListView) findViewById(R.id.schools);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked school is taken from the list's adapter by position, and only its id
				// is handed on.
				School school = (School) parent.getAdapter().getItem(position);
				afterSelected(school.getId());
			}
		});
		lv.setAdapter(adapter);
		lv.setFastScrollEnabled(true);
	}

	/**
	 * Adapter that serves rows and headers from the same sorted list, so a row at a given position
	 * and that row's header always describe the same school.
	 */
	private class ContentAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		private LayoutInflater inflater;
		private List<School> schools;

		public ContentAdapter(Context context, List<School> schools) {
			inflater = LayoutInflater.from(context);
			this.schools = schools;
		}

		@Override
		public int getCount() {
			return schools.size();
		}

		@Override
		public Object getItem(int position) {
			return schools.get(position);
		}

		@Override
		public long getItemId(int position) {
			return schools.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated only if there is no recycled one; otherwise just the name
			// text is updated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.register_school_selector_item, parent, false);
			}
			School school = (School) getItem(position);
			TextView tv = (TextView) convertView.findViewById(R.id.school);
			tv.setText(school.getName());
			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			// Header views are recycled the same way and show the school's first name.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.register_school_selector_header, parent, false);
			}
			School school = (School) getItem(position);
			TextView tv = (TextView) convertView.findViewById(R.id.first);
			tv.setText(school.getFirstName());

			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			School school = (School) getItem(position);
			// The upper-cased first letter of the first name becomes the header id. For example, a
			// first name starting with "b" gives 'B', which is 66, so every school with that
			// initial falls under one header. An empty first name would make charAt(0) throw.
			return school.getFirstName().toUpperCase().charAt(0);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reported by hand under this page name, and closed by the matching onPageEnd in onPause.
		MobclickAgent.onPageStart("SchoolSelectorActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SchoolSelectorActivity");
		MobclickAgent.onPause(this);
	}
}
