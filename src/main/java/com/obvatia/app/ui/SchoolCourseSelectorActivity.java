/*
 * Lists courses from BizXApp under sticky headers keyed by initial and returns the tapped course's
 * id and name to the launching activity. onCreate sets the layout, then initListView sorts the
 * list and attaches an adapter that serves rows and headers from that one sorted list. A tap goes
 * through afterSelected, which sets RESULT_OK and finishes. Home or back finish with no result, so
 * the caller sees RESULT_CANCELED.
 */
package com.obvatia.app.ui;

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
import com.obvatia.app.data.SchoolCourse;
import com.obvatia.app.util.UIUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

// 课程选择器Activity
public class SchoolCourseSelectorActivity extends BaseSherlockActivity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化actionbar
		UIUtil.initActionBar( this.getSupportActionBar(),
				R.drawable.actionbar_return);
		this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		this.getSupportActionBar().setTitle(R.string.school_course_hint);		

		setContentView(R.layout.activity_school_course_selector);
		initListView();
	}
	
	// 回调回上级Activity
	private void afterSelected( Long id, String name ) {
		// The caller reads the choice from "courseId" and "courseName".
		Intent intent = new Intent();
		intent.putExtra( "courseId", id);
		intent.putExtra( "courseName", name);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	// 处理actionbar点击事件
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The home icon behaves like back: it finishes without a result.
		case android.R.id.home: {
			this.finish();
			result = true;
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	// 处理返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed here; any other key falls to the default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	// 初始化课程选择器
		private void initListView() {			
			List<SchoolCourse> courses = BizXApp.getInstance().getCourses();
			// Sorting in place by SchoolCourse's natural order decides which rows sit together.
			// Because headers are derived per position, one initial gets a single header only if
			// this order keeps those courses adjacent.
			Collections.sort(courses);
			ContentAdapter adapter = new ContentAdapter( this,courses);
			StickyListHeadersListView lv = (StickyListHeadersListView) findViewById(R.id.courses);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The clicked position indexes the same sorted list the adapter shows, so the
					// course passed on matches the tapped row.
					SchoolCourse course = (SchoolCourse) parent.getAdapter().getItem(position);
					afterSelected(course.getId(),course.getName());
				}
				
			});
			lv.setAdapter(adapter);
			// Enables the fast-scroll thumb for jumping through the list.
			lv.setFastScrollEnabled(true);
		}

		// 课程选择器数据的Adapter
		private class ContentAdapter extends BaseAdapter implements StickyListHeadersAdapter {
			
			private LayoutInflater inflater;
			/**
			 * Holds the sorted list passed in; getCount, getItem, getItemId and both view methods
			 * all index into it.
			 */
			private List<SchoolCourse> courses;

			public ContentAdapter(Context context,List<SchoolCourse> courses) {
				inflater = LayoutInflater.from(context);
				this.courses = courses;
			}
			
			public int getCount() {
				return courses.size();
			}

			public Object getItem(int position) {
				return courses.get(position);
			}

			/**
			 * The row id is the course's own id, unboxed to long.
			 */
			public long getItemId(int position) {
				return courses.get(position).getId();
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// 避免重复initialize view
				if (convertView == null) {
					// The course rows reuse the school selector's item and header layouts, writing
					// the name into its school text view.
					convertView = inflater.inflate( R.layout.register_school_selector_item, parent, false);
				}
				SchoolCourse course= (SchoolCourse) getItem( position);
				TextView tv = (TextView) convertView.findViewById(R.id.school);
				tv.setText(course.getName());
				return convertView;
			}

			// 返回分类表头所应显示数据
			@Override
			public View getHeaderView(int position, View convertView,
					ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.register_school_selector_header, parent, false);
				}
				SchoolCourse course= (SchoolCourse) getItem( position);
				TextView tv = (TextView) convertView.findViewById(R.id.first);
				// The header displays the full first-name text, but grouping uses only the first
				// character.
				tv.setText(course.getFirstName());
				return convertView;
			}

			// 返回分类表头的ID
			@Override
			public long getHeaderId(int position) {
				SchoolCourse course= (SchoolCourse) getItem( position);
				// Uppercasing folds case, so "math" and "Music" both give 'M' (77) and share a
				// header. An empty or null first name would make this throw.
				return course.getFirstName().toUpperCase().charAt(0);
			}
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Page tracking starts here and ends in onPause under the same page name.
			MobclickAgent.onPageStart("SchoolCourseSelectorActivity");
			MobclickAgent.onResume(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd("SchoolCourseSelectorActivity");
			MobclickAgent.onPause(this);
		}
}
