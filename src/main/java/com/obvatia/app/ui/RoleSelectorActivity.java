/*
 * Shows a two-item list, the teacher role then the student role, both taken from BizXApp, and
 * returns the tapped role's id to the launching activity. initListView builds the list and its
 * click handler during onCreate. afterSelected puts the id under "roleId" with RESULT_OK and
 * finishes. Leaving through the home button or the back key finishes without setting a result, so
 * the caller gets RESULT_CANCELED and keeps its previous choice.
 */
package com.obvatia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.obvatia.app.BizXApp;
import com.obvatia.app.data.Role;
import com.obvatia.app.util.UIUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

// 角色选择器Activity
public class RoleSelectorActivity extends BaseSherlockActivity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化actionbar
		UIUtil.initActionBar( this.getSupportActionBar(),R.drawable.actionbar_return);
		this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		this.getSupportActionBar().setTitle(R.string.register_role_hint);		

		// The layout must exist before initListView looks up the list.
		setContentView(R.layout.activity_role_selector);
		initListView();
	}
	
	/**
	 * The caller reads this id back with getLongExtra and resolves it through BizXApp.getRole.
	 */
	private void afterSelected( Long id) {
		Intent intent = new Intent();
		intent.putExtra( "roleId", id);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	// 处理actionbar点击事件
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The action bar's home icon closes the selector the same way as the back key.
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
		// The back key is consumed here and finishes directly; all other keys get default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	// 初始化角色选择列表
		private void initListView() {
			List<Role> roles = new ArrayList<Role>();
			// Order matters for display only: teacher is row 0 and student is row 1.
			roles.add( BizXApp.getInstance().getTeacherRole());
			roles.add( BizXApp.getInstance().getStudentRole());
			ContentAdapter adapter = new ContentAdapter(this, R.layout.register_role_selector_item,roles);
			ListView lv = (ListView) findViewById(R.id.roles);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// The item is read from the adapter by position, so it is the Role shown in
					// the tapped row.
					Role role = (Role) parent.getAdapter().getItem(position);
					afterSelected(role.getId());
				}
				
			});
			lv.setAdapter(adapter);
		}

		// 列表选择器数据的Adapter
		private class ContentAdapter extends ArrayAdapter<Role> {

			public ContentAdapter(Context context, int textViewResourceId,
					List<Role> objects) {
				super(context, textViewResourceId, objects);
			}

			/**
			 * Overriding getView means ArrayAdapter's own text binding of the row is not used;
			 * icon and label are set here.
			 */
			public View getView(int position, View convertView, ViewGroup parent) {
				// 避免重复initialize view
				if (convertView == null) {
					// A recycled row is reused as is. Icon, text and tag are all rewritten below,
					// so nothing stale remains.
					convertView = getLayoutInflater().inflate(R.layout.register_role_selector_item, parent, false);
				}
				Role role= getItem( position);
				ImageView iv =  (ImageView) convertView.findViewById( R.id.imgrole );
				TextView tv = (TextView) convertView.findViewById(R.id.role);
				// Uses the same name test as RegisterActivity: "ROLE_TEACHER" in any letter case
				// gets the teacher icon and text, and every other role gets the student ones.
				if ("ROLE_TEACHER".equalsIgnoreCase(role.getName())) {
					iv.setImageResource(R.drawable.icon_teacher);
					tv.setText(getResources().getString(R.string.teacher));
					// The Role is kept as the text view's tag, but the click handler reads the
					// role from the adapter instead.
					tv.setTag(role);
				} else {
					iv.setImageResource(R.drawable.icon_student);
					tv.setText(getResources().getString(R.string.student));	
					tv.setTag(role);
				}
				return convertView;
			}

		}
		
		@Override
		public void onResume() {
			super.onResume();
			MobclickAgent.onPageStart("RoleSelectorActivity");
			MobclickAgent.onResume(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd("RoleSelectorActivity");
			MobclickAgent.onPause(this);
		}
}
