/*
 * Shows the job types held by BizXApp in a sorted list with sticky letter headers, and returns the
 * one the user taps to the calling activity. initListView sorts the list and binds it to the inner
 * ContentAdapter, which builds both the rows and the letter headers from that one list. A tap
 * passes the item's id and name to afterSelected, which sets them as the result and closes the
 * screen. Leaving by the home button or the back key finishes without setting a result, so the
 * caller receives RESULT_CANCELED.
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
import com.obvatia.app.data.SchoolJobType;
import com.obvatia.app.util.UIUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SchoolJobTypeSelectorActivity extends BaseSherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set action bar
		UIUtil.initActionBar(getSupportActionBar(), R.drawable.actionbar_return);
		// set title
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.school_jobtype_hint);

		setContentView(R.layout.activity_school_jobtype_selector);

		// init list view
		initListView();
	}

	/**
	 * The caller must read the same keys, "jobTypeId" and "jobTypeName", in onActivityResult.
	 * setResult has to come before finish(), because the result is delivered when the activity
	 * finishes.
	 */
	private void afterSelected(Long jobTypeId, String jobTypeName) {
		Intent intent = new Intent();
		intent.putExtra("jobTypeId", jobTypeId);
		intent.putExtra("jobTypeName", jobTypeName);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * android.R.id.home is the return icon set up in onCreate. It closes the screen like the back
	 * key and is consumed by returning true. Every other item goes to the default handling.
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
	 * Back is consumed and finish() is called directly, so no result is set. All other keys go to
	 * the default handling.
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
		List<SchoolJobType> jobtypes = BizXApp.getInstance().getJobTypes();
		// Collections.sort reorders the application's shared list in place, using SchoolJobType's
		// natural ordering. The sticky list groups consecutive rows that have equal header ids, so
		// rows with the same initial must end up next to each other.
		Collections.sort(jobtypes);
		ContentAdapter adapter = new ContentAdapter(SchoolJobTypeSelectorActivity.this, jobtypes);

		StickyListHeadersListView lv = (StickyListHeadersListView) findViewById(R.id.jobtypes);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is read from the list's adapter at the clicked position, so both the id
				// and the name of the job type are available.
				SchoolJobType jobtype = (SchoolJobType) parent.getAdapter().getItem(position);
				afterSelected(jobtype.getId(), jobtype.getName());
			}
		});
		lv.setAdapter(adapter);
		lv.setFastScrollEnabled(true);
	}

	/**
	 * Adapter over the sorted list. getView fills a row with the name, getHeaderView fills a
	 * header with the first name, and getHeaderId decides which rows share a header.
	 */
	private class ContentAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		private LayoutInflater inflater;
		private List<SchoolJobType> jobtypes;

		public ContentAdapter(Context context, List<SchoolJobType> jobtypes) {
			inflater = LayoutInflater.from(context);
			this.jobtypes = jobtypes;
		}

		@Override
		public int getCount() {
			return jobtypes.size();
		}

		@Override
		public Object getItem(int position) {
			return jobtypes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return jobtypes.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is offered. A recycled row is reused
			// and only its text is replaced.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.register_school_selector_item, parent, false);
			}
			SchoolJobType jobtype = (SchoolJobType) getItem(position);
			TextView tv = (TextView) convertView.findViewById(R.id.school);
			tv.setText(jobtype.getName());
			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.register_school_selector_header, parent, false);
			}
			SchoolJobType jobtype = (SchoolJobType) getItem(position);
			TextView tv = (TextView) convertView.findViewById(R.id.first);
			tv.setText(jobtype.getFirstName());

			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			SchoolJobType jobtype = (SchoolJobType) getItem(position);
			// The header id is the upper-cased first character of getFirstName(), widened to long.
			// For example, "apple" and "Avocado" both give 'A', which is 65, so they share one
			// header. getFirstName() must not be empty, since charAt(0) throws on an empty string.
			return jobtype.getFirstName().toUpperCase().charAt(0);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Page timing is reported by hand here because SplashActivity turns off automatic activity
		// duration tracking. onPageStart must pair with the onPageEnd in onPause under the same
		// page name.
		MobclickAgent.onPageStart("SchoolJobTypeSelectorActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SchoolJobTypeSelectorActivity");
		MobclickAgent.onPause(this);
	}
}
