/*
 * Lists companies from BizXApp grouped under sticky alphabetical headers and returns the tapped
 * company's id and name to the launching activity. initListView sorts the list and wires the
 * adapter and click handler. The adapter supplies both rows and headers from that same sorted
 * list, so their positions line up. Home or back finish without a result, so the caller gets
 * RESULT_CANCELED.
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
import com.obvatia.app.data.SchoolCompany;
import com.obvatia.app.util.UIUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

// 公司选择器Activity
public class SchoolCompanySelectorActivity extends BaseSherlockActivity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化actionbar
		UIUtil.initActionBar( this.getSupportActionBar(),
				R.drawable.actionbar_return);
		this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		this.getSupportActionBar().setTitle(R.string.school_company_hint);		

		setContentView(R.layout.activity_school_company_selector);
		initListView();
	}
	
	// 回调回上级Activity
	private void afterSelected( Long id,String name) {
		// The caller receives the choice under "companyId" and "companyName".
		Intent intent = new Intent();
		intent.putExtra( "companyId", id);
		intent.putExtra( "companyName", name);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	// 处理actionbar点击事件
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The home icon closes the selector like the back key, with no result set.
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
		// The back key is consumed and finishes the activity; other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	// 初始化公司选择器
		private void initListView() {			
			List<SchoolCompany> companys = BizXApp.getInstance().getCompanys();
			// Sorts the returned list in place by SchoolCompany's natural order. Header ids are
			// computed per position, so companies with the same initial share one header only if
			// this order keeps them next to each other.
			Collections.sort(companys);
			ContentAdapter adapter = new ContentAdapter( this,companys);
			StickyListHeadersListView lv = (StickyListHeadersListView) findViewById(R.id.companys);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The adapter returns the item at this position of the sorted list, so the
					// company returned is the one in the tapped row.
					SchoolCompany company = (SchoolCompany) parent.getAdapter().getItem(position);
					afterSelected(company.getId(),company.getName());
				}
				
			});
			lv.setAdapter(adapter);
			// Fast scroll adds a drag thumb for jumping through the list.
			lv.setFastScrollEnabled(true);
		}

		// 公司选择器数据的Adapter
		private class ContentAdapter extends BaseAdapter implements StickyListHeadersAdapter {
			
			/**
			 * The inflater and list are fixed at construction; every count, item and header lookup
			 * reads this one list.
			 */
			private LayoutInflater inflater;
			private List<SchoolCompany> companys;

			public ContentAdapter(Context context,List<SchoolCompany> companys) {
				inflater = LayoutInflater.from(context);
				this.companys = companys;
			}
			
			public int getCount() {
				return companys.size();
			}

			public Object getItem(int position) {
				return companys.get(position);
			}

			/**
			 * The row id is the company's own id, unboxed to long.
			 */
			public long getItemId(int position) {
				return companys.get(position).getId();
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// 避免重复initialize view
				if (convertView == null) {
					// Rows reuse the school selector's item layout; a recycled row has only its
					// text replaced.
					convertView = inflater.inflate( R.layout.register_school_selector_item, parent, false);
				}
				SchoolCompany company= (SchoolCompany) getItem( position);
				TextView tv = (TextView) convertView.findViewById(R.id.school);
				tv.setText(company.getName());
				return convertView;
			}

			// 返回分类表头所应显示数据
			@Override
			public View getHeaderView(int position, View convertView,
					ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.register_school_selector_header, parent, false);
				}
				SchoolCompany company= (SchoolCompany) getItem( position);
				TextView tv = (TextView) convertView.findViewById(R.id.first);
				// The header shows the whole first-name text, while the header id below uses only
				// its first character.
				tv.setText(company.getFirstName());
				return convertView;
			}

			// 返回分类表头的ID
			@Override
			public long getHeaderId(int position) {
				SchoolCompany company= (SchoolCompany) getItem( position);
				// Takes the uppercased first character, widened to long, so "apple" and "Alpha"
				// both give 'A' (65) and fall under one header. getFirstName must be non-null and
				// non-empty, or this throws.
				return company.getFirstName().toUpperCase().charAt(0);
			}
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Page start here pairs with page end in onPause under the same name.
			MobclickAgent.onPageStart("SchoolCompanySelectorActivity");
			MobclickAgent.onResume(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd("SchoolCompanySelectorActivity");
			MobclickAgent.onPause(this);
		}
}
