/*
 * Supplies the action bar's plus menu as a submenu that is rebuilt each time it is about to show,
 * with entries chosen by the current user's role. Each entry's handler clears the host
 * ContentActivity's fragments and then calls changeFragment with a freshly configured fragment.
 * Most entries use a MessagePublishFragment whose content type, visibility and enabled inputs
 * (title, image, file, GPS) differ per entry. The diary and weekly-diary entries first open a
 * dialog, and they swap fragments only once the user picks a date or a week.
 */
package com.obvatia.app.ui.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.DatePicker;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obvatia.app.BizXApp;
import com.obvatia.app.constant.ContentTypeEnum;
import com.obvatia.app.constant.PubTypeEnum;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PlusActionProvider extends ActionProvider {
	
	/**
	 * Host activity in which every menu handler clears and swaps fragments; it is set once in the
	 * constructor and shared by all handlers.
	 */
	private ContentActivity activity;

    public PlusActionProvider(Context context) {
        super(context);
    	// Requires the given context to be a ContextThemeWrapper whose base context is a
    	// ContentActivity; any other context makes one of these casts throw ClassCastException.
    	activity = (ContentActivity) ((ContextThemeWrapper) context).getBaseContext();
    }

    @Override
    public View onCreateActionView() {
        // There is no custom action view; together with hasSubMenu returning true, this makes the
        // item act only through the submenu built in onPrepareSubMenu.
        return null;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Clearing first stops entries from piling up, since this runs every time the submenu is
        // prepared.
        subMenu.clear();
        
        // The share entry is added for every role: a public Share post with no title, images and
        // files allowed, and GPS off.
        MenuItem item = subMenu.add("社区分享");
        item.setIcon(R.drawable.menuitem_share);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
		    	PlusActionProvider.this.activity.clearFragments();
		    	MessagePublishFragment fragment = new MessagePublishFragment();
		    	fragment.setContentType(ContentTypeEnum.Share.name());
		    	fragment.setPubType(PubTypeEnum.Public.name());
		    	fragment.setTitleEnabled(false);
		    	fragment.setImageEnabled(true);
		    	fragment.setFileEnabled(true);
		    	fragment.setGpsEnabled(false);
		    	PlusActionProvider.this.activity.changeFragment(fragment, false);
				return true;
			}
        });
        
        // Teacher is tested before student, so a user for whom both hold gets only the group
        // entry; if neither holds, only the share and friend entries appear.
        if(BizXApp.getInstance().isTeacher()) {
            item = subMenu.add("添加群组");
            item.setIcon(R.drawable.menuitem_group);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
    			@Override
    			public boolean onMenuItemClick(MenuItem item) {
    		    	PlusActionProvider.this.activity.clearFragments();
    		    	GroupAddFragment fragment = new GroupAddFragment();
    		    	PlusActionProvider.this.activity.changeFragment(fragment, false);
    				return true;
    			}
            });

        } else if(BizXApp.getInstance().isStudent()) {
    		item = subMenu.add("发表日记");
            item.setIcon(R.drawable.menuitem_write);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
    			@Override
    			public boolean onMenuItemClick(MenuItem item) {
    		        // This Calendar only presets the picker to today's date.
    		        final Calendar c = Calendar.getInstance();

    		        DatePickerDialog dialog = new DatePickerDialog(PlusActionProvider.this.activity, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					    	PlusActionProvider.this.activity.clearFragments();
					    	MessagePublishFragment fragment = new MessagePublishFragment();
					    	fragment.setContentType(ContentTypeEnum.Diary.name());
					    	fragment.setPubType(PubTypeEnum.Private.name());
					    	fragment.setTitleEnabled(true);
					    	fragment.setImageEnabled(true);
					    	fragment.setFileEnabled(true);
					    	fragment.setGpsEnabled(false);
							DateFormat df=new SimpleDateFormat("yyyy年MM月dd日日记");
							// A separate Calendar is built from the picked values; clear() zeroes
							// the time fields so only the chosen day is formatted, and monthOfYear
							// is zero-based like Calendar's own month field, so it is passed
							// unchanged.
							Calendar c=Calendar.getInstance();
							c.clear();
							c.set(year, monthOfYear, dayOfMonth);
					    	fragment.setTitle(df.format(c.getTime()));
					    	// The publish fragment appears only when a date is confirmed;
					    	// cancelling the picker leaves the current fragments untouched.
					    	PlusActionProvider.this.activity.changeFragment(fragment, false);						}
    		        	}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    		        dialog.show();		    		
    		    	
    				return true;
    			}
            });
    		
    		item = subMenu.add("发表周记");
            item.setIcon(R.drawable.menuitem_write);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
    			@Override
    			public boolean onMenuItemClick(MenuItem item) {
    				// Twenty-five fixed week labels, and the index of the tapped label selects the
    				// title.
    				final String[] items=new String[]{"第1周", "第2周", "第3周", "第4周", "第5周", "第6周", "第7周", "第8周", "第9周", "第10周", "第11周", "第12周", "第13周", "第14周", "第15周", "第16周", "第17周", "第18周", "第19周", "第20周", "第21周", "第22周", "第23周", "第24周", "第25周"};
    				new AlertDialog.Builder(PlusActionProvider.this.activity).setTitle("选择实习周").setItems(items, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
					    	PlusActionProvider.this.activity.clearFragments();
					    	MessagePublishFragment fragment = new MessagePublishFragment();
					    	fragment.setContentType(ContentTypeEnum.WeeklyDiary.name());
					    	fragment.setPubType(PubTypeEnum.Private.name());
					    	fragment.setTitleEnabled(true);
					    	fragment.setImageEnabled(true);
					    	fragment.setFileEnabled(true);
					    	fragment.setGpsEnabled(false);
					    	// For example, which = 2 picks the third label, 第3周, and the title
					    	// becomes that label followed by 周记.
					    	fragment.setTitle(items[which]+"周记");
					    	PlusActionProvider.this.activity.changeFragment(fragment, false);
						}}).show();

    				return true;
    			}
            });
    		
    		item = subMenu.add("在线提问");
            item.setIcon(R.drawable.menuitem_question);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
    			@Override
    			public boolean onMenuItemClick(MenuItem item) {
    		    	PlusActionProvider.this.activity.clearFragments();
    		    	MessagePublishFragment fragment = new MessagePublishFragment();
    		    	fragment.setContentType(ContentTypeEnum.Question.name());
    		    	fragment.setPubType(PubTypeEnum.Private.name());
    		    	fragment.setTitleEnabled(true);
    		    	fragment.setImageEnabled(true);
    		    	fragment.setFileEnabled(true);
    		    	fragment.setGpsEnabled(false);
    		    	PlusActionProvider.this.activity.changeFragment(fragment, false);
    				return true;
    			}
            });

    		// Check-in is the only entry with GPS enabled and file attachments disabled.
    		item = subMenu.add("签到");
    		item.setIcon(R.drawable.menuitem_world);
    		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
    			@Override
    			public boolean onMenuItemClick(MenuItem item) {
			    	PlusActionProvider.this.activity.clearFragments();
			    	MessagePublishFragment fragment = new MessagePublishFragment();
			    	fragment.setContentType(ContentTypeEnum.Track.name());
			    	fragment.setPubType(PubTypeEnum.Private.name());
			    	fragment.setTitleEnabled(true);
			    	fragment.setImageEnabled(true);
			    	fragment.setFileEnabled(false);
			    	fragment.setGpsEnabled(true);
			    	PlusActionProvider.this.activity.changeFragment(fragment, false);
    				return true;
    			}
    		});

        }
        
        // Friend search is added after the role-specific entries, for every role.
        item = subMenu.add("添加朋友");
        item.setIcon(R.drawable.menuitem_fan);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
		    	PlusActionProvider.this.activity.clearFragments();
		    	ContactSearchFragment fragment = new ContactSearchFragment();
		    	PlusActionProvider.this.activity.changeFragment(fragment, false);
				return true;
			}
		});
        
		// Called after all items are added, so the superclass sees the finished submenu.
		super.onPrepareSubMenu(subMenu);
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

}
