/*
 * Shows a fixed three-entry settings menu and opens the matching screen when an entry is tapped.
 * SetUserAdapter supplies the rows in the order of more_list. onItemClick maps the same positions
 * 0, 1 and 2 to ProUserInfoEditFragment, ProPasswordEditFragment and UserProfileFragment. Each one
 * is handed the current user under the key "user", and then ContentActivity.showContent is called.
 */
package com.obvatia.app.ui.fragment;

import android.content.Context;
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
import com.obvatia.app.data.Fan;
import com.obvatia.app.data.User;
import com.obvatia.app.data.UserGroup;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;

import java.util.ArrayList;
import java.util.List;

public class UserSetFragment extends  BaseFragment  {
	private User user;	
	private View view;
	private UserGroup ug;
	private Long groupId;
	private Fan fan;
	
	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
	public void setUserGroup(UserGroup ug) {
		this.ug = ug;
	}
	public void setFan(Fan fan) {
		this.fan = fan;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(view == null){
			view = inflater.inflate(R.layout.fragment_set_user, container, false);
		}
		// Requires arguments holding a Serializable under "user"; if getArguments() returns null,
		// this line throws.
		user = (User)super.getArguments().getSerializable("user");
		ListView  listview = (ListView) view.findViewById(R.id.set_user_List);
		SetUserAdapter adapter = new SetUserAdapter(view.getContext());
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) { 
				// Positions must follow the order of more_list in SetUserAdapter, and a position
				// outside 0 to 2 does nothing.
				switch(position){
				case 0:
					((ContentActivity)getSupportActivity()).changeFragment(
							new ProUserInfoEditFragment(), "user", BizXApp.getInstance().getCurrentUser(), false);	
					((ContentActivity)(UserSetFragment.this.getSupportActivity())).showContent();
					break;
				case 1:
					((ContentActivity)getSupportActivity()).changeFragment(new ProPasswordEditFragment(), "user", BizXApp.getInstance().getCurrentUser(), false);		
					((ContentActivity)(UserSetFragment.this.getSupportActivity())).showContent();
					break;
				case 2:
					((ContentActivity)getSupportActivity()).changeFragment(new UserProfileFragment(), "user", BizXApp.getInstance().getCurrentUser(), false);
					((ContentActivity)(UserSetFragment.this.getSupportActivity())).showContent();
					break;
				}
			}
		});
		
		return view;
	}
	
	/**
	 * Row labels come from more_list. getItem returns null and getItemId returns 0, so callers can
	 * go only by position.
	 */
	public class SetUserAdapter extends BaseAdapter {
				  
		private LayoutInflater inflater;
		private Context context;
		public List<String> more_list = new ArrayList<String>();
		public SetUserAdapter(Context context){
			this.context = context;	 
			inflater = LayoutInflater.from(this.context);
   
			more_list.add("用户信息修改");
			more_list.add("用户密码修改");
			more_list.add("消息通知");
		}
	  
		public int getCount() { 
			return more_list.size();
		} 
		public Object getItem(int position) { 
			return null;
		}
		public long getItemId(int position) {  
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if( convertView == null ){
				convertView = inflater.inflate(R.layout.fragment_set_user_item, null); 
			}
			ImageView imageview = ((ImageView) convertView.findViewById(R.id.set_user_item_icon)); 
			// The icon is chosen by position to match the label at the same index in more_list.
			if (0 == position) {
				imageview.setBackgroundResource(R.drawable.user_set_01);

			} else if (1 == position) {
				imageview.setBackgroundResource(R.drawable.user_set_02);
			} else if (2 == position) {
				imageview.setBackgroundResource(R.drawable.user_set_03);
			}
			else{
				imageview.setBackgroundResource(R.drawable.menu_exit);
			}
			TextView text = (TextView) convertView.findViewById(R.id.set_user_item_text);
			text.setText(more_list.get(position));
			
			return convertView;
		}
	}
}
