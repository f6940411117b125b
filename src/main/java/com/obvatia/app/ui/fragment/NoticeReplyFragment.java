/*
 * Builds a compose screen that either publishes a new Message or replies to a parent Message
 * passed in the "parent" argument. onCreateView builds a fresh Message each time. It takes content
 * and pub type from the setters, falls back to enum defaults when they are empty, and lets the
 * parent override both. It then wires the title, content, company and job fields, a public/private
 * checkbox and a satellite menu. Menu clicks start camera capture, a document picker or a location
 * request, and onActivityResult folds the results into filePathes or the company and job fields.
 * submit checks the visible fields, stores a MessageProfile as JSON and sends through
 * MessageClient on a worker thread. The flag setters must run before the view is created, because
 * onCreateView and onStart read them.
 */
package com.obvatia.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.obvatia.app.BizXApp;
import com.obvatia.app.MessageClient;
import com.obvatia.app.constant.ContentTypeEnum;
import com.obvatia.app.constant.PubTypeEnum;
import com.obvatia.app.constant.ReplyTypeEnum;
import com.obvatia.app.constant.StatusTypeEnum;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.MessageProfile;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.SchoolCompany;
import com.obvatia.app.data.SchoolJobType;
import com.obvatia.app.ui.R;
import com.obvatia.app.ui.SchoolCompanySelectorActivity;
import com.obvatia.app.ui.SchoolJobTypeSelectorActivity;
import com.obvatia.app.util.BitmapUtil;
import com.obvatia.app.util.CaptureUtil;
import com.obvatia.app.util.UIUtil;
import com.obvatia.app.widget.BaseAdapter;
import com.obvatia.app.widget.CircleImageView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoticeReplyFragment extends BaseFragment {

	/**
	 * Limit on the content as measured by calculateLength, where ASCII characters count as half,
	 * so 1000 ASCII letters or 500 CJK characters reach it.
	 */
	private static final int MAX_COUNT = 500;
	/**
	 * The menu ids double as request codes for startActivityForResult, so onActivityResult can
	 * tell which source returned.
	 */
	private static final int MENUITEM_CAMERA = 1;
	private static final int MENUITEM_FOLDER = 2;
	private static final int MENUITEM_LOCATION = 3;
	
	/**
	 * Request codes for the two selector screens; they differ from the menu ids 1 to 3, so
	 * onActivityResult can branch on them.
	 */
	private static final int ACTIVITY_SCHOOL_COMPANY_SELECTOR = 4;
	private static final int ACTIVITY_SCHOOL_JOBTYPE_SELECTOR = 5;
	
	/**
	 * Kept across onCreateView calls, so a recreated fragment view reuses the same layout and the
	 * menu items already added to it.
	 */
	private View view;
	
	/**
	 * Set by the host before the view is built; when replying, contentType and pubType are
	 * overwritten from the parent message.
	 */
	private String contentType;
	private String pubType;
	private boolean titleEnabled;
	private boolean imageEnabled;
	private boolean fileEnabled;
	private boolean gpsEnabled;
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public String getContentType() {
		return this.contentType;
	}
	
	public void setPubType(String pubType) {
		this.pubType = pubType;
	}
	
	public String getPubType() {
		return this.pubType;
	}
	
	public void setTitleEnabled(boolean titleEnabled) {
		this.titleEnabled = titleEnabled;
	}
	
	public boolean isTitleEnabled() {
		return this.titleEnabled;
	}
	
	public void setImageEnabled(boolean imageEnabled) {
		this.imageEnabled = imageEnabled;
	}
	
	public boolean isImageEnabled() {
		return this.imageEnabled;
	}
	
	public void setFileEnabled(boolean fileEnabled) {
		this.fileEnabled = fileEnabled;
	}
	
	public boolean isFileEnabled() {
		return this.fileEnabled;
	}
	
	public void setGpsEnabled(boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}
	
	public boolean isGpsEnabled() {
		return this.gpsEnabled;
	}
	
	/**
	 * message is rebuilt on every onCreateView, so an earlier draft is dropped; a non-null parent
	 * makes submit call reply instead of publish.
	 */
	private Message message;
	private Message parent;
	/**
	 * filePath holds the path from the latest camera capture or picker result; filePathes is the
	 * attachment list that the grid shows and submit sends.
	 */
	private String filePath = null;
	private List<String> filePathes = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Records whether this call created the layout, so the menu items are added only once.
		boolean inflated = view == null;
		if(view == null) {
			view = inflater.inflate(R.layout.fragment_notice_reply, container, false);
		}
		
		// Defaults come first: the setter values if they are non-empty, else Share and Public,
		// with reply type Default and an empty title and content.
		message = new Message();
		if(contentType!=null && contentType.length()>0) {
			message.setContentType(this.contentType);
		} else {
			message.setContentType(ContentTypeEnum.Share.name());
		}
		if(pubType!=null && pubType.length()>0) {
			message.setPubType(this.pubType);
		} else {
			message.setPubType(PubTypeEnum.Public.name());
		}
		message.setReplyType(ReplyTypeEnum.Default.name());
		message.setStatus(StatusTypeEnum.Init.name());
		message.setUser(BizXApp.getInstance().getCurrentUser());
		message.setCreateTime(new Date());
		message.setEnabled(true);
		message.setContent("");
		message.setTitle("");
		// A parent argument turns this into a reply, so content type and pub type follow the
		// parent and the reply type becomes Reply.
		if(super.getArguments()!=null) {
			this.parent = (Message) (super.getArguments().getSerializable("parent"));
			if(this.parent!=null) {
				message.setContentType(this.parent.getContentType());
				this.setContentType(this.parent.getContentType());
				message.setPubType(this.parent.getPubType());
				this.setPubType(this.parent.getPubType());
				message.setParent(this.parent);
				message.setReplyType(ReplyTypeEnum.Reply.name());
			}
		}
		
		// Submit starts disabled; the text watcher enables it once the content holds non-blank
		// text.
		initButton(false);
		Button btn = (Button) view.findViewById(R.id.submit);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		
		EditText et = (EditText) view.findViewById(R.id.title);
		if(this.isTitleEnabled()) {
			et.setVisibility(View.VISIBLE);
			// With GPS the title is read-only and is filled by MyLocationListener, so the
			// non-empty title check in submit in effect requires a location fix.
			if(this.isGpsEnabled()) {
				et.setEnabled(false);
				et.setHint("请定位获取位置数据");
			} else {
				et.setEnabled(true);
				et.setHint("写个标题吧");
			}
		} else {
			et.setVisibility(View.GONE);
		}
		// The title and content were just set to empty strings, so both fields start blank on
		// every view creation.
		if(message.getTitle()!=null) {
			et.setText(message.getTitle());
		} else {
			et.setText("");
		}
		et = (EditText) view.findViewById(R.id.content);
		// A kept view still has the watcher from the last call.
		et.removeTextChangedListener(this.textWatcher);
		if(message.getContent()!=null) {
			et.setText(message.getContent());
		} else {
			et.setText("");
		}
		// Re-attached only after setText, so resetting the text does not run the trimming logic;
		// setLeftCount then shows 500 for the empty content.
		et.addTextChangedListener(this.textWatcher);
		setLeftCount();
		
		CheckBox cb = (CheckBox) view.findViewById(R.id.pubType);
		// The checkbox mirrors the pub type: Public is checked and anything else is unchecked.
		if(PubTypeEnum.Public.name().equals(message.getPubType())) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}
		
		EditText company = (EditText) view.findViewById(R.id.company);
		// Long press opens the company selector only when the app holds a company list. Returning
		// false leaves the event unconsumed, so the field's own long-press handling still runs.
		company.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				List<SchoolCompany> companys = BizXApp.getInstance().getCompanys();
				if(companys!=null && !companys.isEmpty()) {
					// 从默认单位列表选择
					Intent intent = new Intent(view.getContext(), SchoolCompanySelectorActivity.class);
					startActivityForResult(intent, NoticeReplyFragment.ACTIVITY_SCHOOL_COMPANY_SELECTOR);
				} else {
					Toast.makeText(view.getContext(), "学校后台未设定实习单位，只能直接填写单位名称", Toast.LENGTH_LONG).show();
				}
				return false;
			}
		});
		EditText jobType = (EditText) view.findViewById(R.id.jobtype);
		jobType.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				List<SchoolJobType> jobtypes = BizXApp.getInstance().getJobTypes();
				if(jobtypes!=null && !jobtypes.isEmpty()) {
					// 从默认岗位列表选择
					Intent intent = new Intent(view.getContext(), SchoolJobTypeSelectorActivity.class);
					startActivityForResult(intent, NoticeReplyFragment.ACTIVITY_SCHOOL_JOBTYPE_SELECTOR);
				} else {
					Toast.makeText(view.getContext(), "学校后台未设定实习岗位，只能直接填写岗位名称", Toast.LENGTH_LONG).show();
				}
				return false;
			}
		});
		
		et = (EditText) view.findViewById(R.id.content);
		et.setHint("请填写实习计划");
		
		SatelliteMenu menu = (SatelliteMenu) view.findViewById(R.id.menu);
		// The checkbox and the menu are shown only when at least one attachment feature is on;
		// otherwise submit leaves the pub type as configured.
		if(this.isGpsEnabled() || this.isFileEnabled() || this.isImageEnabled()) {
			cb.setVisibility(View.VISIBLE);
			menu.setVisibility(View.VISIBLE);
		
			List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
			// Each real item is followed by a placeholder with id 9999, which eventOccured ignores
			// because it matches none of the three ids; with all three features on, the menu holds
			// six items.
			if(this.isGpsEnabled()) {
				items.add(new SatelliteMenuItem(MENUITEM_LOCATION, R.drawable.menuitem_location));
				items.add(new SatelliteMenuItem(9999, R.drawable.menuitem_null));
			}
			if(this.isFileEnabled()) {
				items.add(new SatelliteMenuItem(MENUITEM_FOLDER, R.drawable.menuitem_folder));
				items.add(new SatelliteMenuItem(9999, R.drawable.menuitem_null));
			}
			if(this.isImageEnabled()) {
				items.add(new SatelliteMenuItem(MENUITEM_CAMERA, R.drawable.menuitem_camera));
				items.add(new SatelliteMenuItem(9999, R.drawable.menuitem_null));
			}
			
			// A kept view already holds its items.
			if(inflated) {
				menu.addItems(items);
			}
			
			menu.setSatelliteDistance(150);
			menu.setTotalSpacingDegree(90);
			menu.setCloseItemsOnClick(true);
			menu.setExpandDuration(500);
			menu.setMainImage(R.drawable.menuitem_add);
			
			menu.setOnItemClickedListener(new SatelliteMenu.SateliteClickedListener() {
		
				@Override
				public void eventOccured(int id) {
					// Cleared on every click, so a stale camera path cannot be added by a later
					// result.
					filePath = null;
					if(id == MENUITEM_CAMERA) {
						// The request code is MENUITEM_CAMERA, so onActivityResult adds the
						// filePath returned here when the capture completes.
						filePath = CaptureUtil.startCapture(NoticeReplyFragment.this, MENUITEM_CAMERA);
						
						if(filePath==null || filePath.length()==0) {
							Toast.makeText(view.getContext(), "无扩展存储空间，不支持直接拍照上传", Toast.LENGTH_LONG).show();
						}
					} else if(id == MENUITEM_FOLDER) {
						Intent intent = new Intent();
				        intent.setType("*/*");
				        intent.setAction(Intent.ACTION_GET_CONTENT);
				        intent.addCategory(Intent.CATEGORY_OPENABLE);
				        startActivityForResult(intent, MENUITEM_FOLDER); 
					} else if(id == MENUITEM_LOCATION) {
						// Location results arrive in MyLocationListener; locationClient exists
						// here because this item is added only when GPS is enabled, which is the
						// case in which onStart creates the client.
						if(locationClient.isStarted()){
							locationClient.requestLocation();
						} else {
							locationClient.start();
						}
					}
				}
			});
		} else {
			cb.setVisibility(View.GONE);
			menu.setVisibility(View.GONE);
		}
		
		// The grid's adapter wraps filePathes, so later adds and removes on that list show after
		// notifyDataSetChanged.
		filePathes.clear();
		GridView grid = (GridView) view.findViewById(R.id.files);
		FileAdapter adapter = new FileAdapter(view.getContext(), filePathes);
		grid.setAdapter(adapter);

		return view;
	}
	
	private LocationClient locationClient;
	private BDLocationListener listener;
	
	@Override
	public void onStart() {
		super.onStart();
		if(this.isGpsEnabled()) {
			locationClient = new LocationClient(view.getContext());
			this.listener = new MyLocationListener();
			locationClient.registerLocationListener(this.listener);
			
			initLocation();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(this.isGpsEnabled()) {
			locationClient.unRegisterLocationListener(this.listener);
			locationClient.stop();
		}
	}
	
	/**
	 * GPS is on in high-accuracy mode, with a scan span of 10000 ms for repeated fixes, and
	 * address lookup is on because the listener reads getAddrStr.
	 */
	private void initLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setScanSpan(10000);
		option.setIsNeedAddress(true);
		locationClient.setLocOption(option);
	}
	
	private class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			String addr = location.getAddrStr();
			EditText et = (EditText) view.findViewById(R.id.title);
			et.setText(addr);
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==Activity.RESULT_CANCELED) {
	         // do nothing if cancel, such as back via android back button
	     } else if (resultCode==Activity.RESULT_OK) {
	    	 // A picker result carries a Uri that is resolved to a path here; for the camera,
	    	 // filePath was already set when the capture started.
	    	 if(requestCode==MENUITEM_CAMERA || requestCode==MENUITEM_FOLDER) {
		         if(requestCode == MENUITEM_FOLDER) {// 图库选择
		        	 Uri uri = data.getData();
			         filePath = BitmapUtil.getPath(view.getContext(), uri);
		        }
		         
		        // A null path and a path already in the list are both skipped, so the same file is
		        // never attached twice.
		        if(filePath!=null && !filePathes.contains(filePath)) {
		        	filePathes.add(filePath);
		        	GridView grid = (GridView) view.findViewById(R.id.files);
		    		FileAdapter adapter = (FileAdapter) grid.getAdapter();
		    		adapter.notifyDataSetChanged();
		        }
	    	 } else if(requestCode==ACTIVITY_SCHOOL_COMPANY_SELECTOR) {
	    		EditText et = (EditText) view.findViewById(R.id.company);
	    		et.setText(data.getStringExtra("companyName"));
	    		// The id is kept as a Long tag, or -1 when the extra is missing; submit reads it
	    		// back as the company id.
	    		et.setTag(new Long(data.getLongExtra("companyId", -1)));
	    	} else if(requestCode==ACTIVITY_SCHOOL_JOBTYPE_SELECTOR) {
	    		EditText et = (EditText) view.findViewById(R.id.jobtype);
	    		et.setText(data.getStringExtra("jobTypeName"));
	    		et.setTag(new Long(data.getLongExtra("jobTypeId", -1)));
	    	}
	     }
	}
	
	/**
	 * Checks run in order: title, content, checkbox, company, job. A blank visible title, company
	 * or job shows a toast and returns before anything is sent.
	 */
	private void submit() {
		EditText et = (EditText) view.findViewById(R.id.title);
		if(et.getVisibility()==View.VISIBLE) {
			if(et.getText().toString().trim().length()==0) {
				if(this.isGpsEnabled()) {
					Toast.makeText(view.getContext(), "请定位获取位置", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(view.getContext(), "请填写标题", Toast.LENGTH_LONG).show();
				}
				return;
			}
			this.message.setTitle(et.getText().toString());
		}

		EditText et1 = (EditText) view.findViewById(R.id.content);
		if(et1.getVisibility()==View.VISIBLE) {
			this.message.setContent(et1.getText().toString());
			// With GPS the located address is appended, so the content "plan" with the title "X
			// Road" becomes "plan\n我在X Road".
			if(this.isGpsEnabled()) {
				this.message.setContent(this.message.getContent().concat("\n我在").concat(this.message.getTitle()));
			}
		}
		
		CheckBox cb = (CheckBox) view.findViewById(R.id.pubType);
		// A hidden checkbox keeps what the parent or the setter gave.
		if(cb.getVisibility()==View.VISIBLE && cb.isChecked()) {
			this.message.setPubType(PubTypeEnum.Public.name());
		} else if(cb.getVisibility()==View.VISIBLE) {
			this.message.setPubType(PubTypeEnum.Private.name());
		}
		
		MessageProfile profile = new MessageProfile();
		et1 = (EditText) view.findViewById(R.id.company);
		if(et1.getVisibility()==View.VISIBLE) {
			if(et1.getText().toString().trim().length() == 0) {
				Toast.makeText(view.getContext(), "请选择单位或填写单位名称。", Toast.LENGTH_LONG).show();
				return;
			}
			// The selected id is sent as a decimal string; a name typed without using the selector
			// has no tag and sends a null id.
			if(et1.getTag()!=null && et1.getTag() instanceof Long) {
				profile.setCompanyId(String.valueOf(et1.getTag()));
			} else {
				profile.setCompanyId(null);
			}
			profile.setCompanyName(et1.getText().toString());
		} else {
			profile.setCompanyId(null);
			profile.setCompanyName(null);
		}
		et1 = (EditText) view.findViewById(R.id.jobtype);
		if(et1.getVisibility()==View.VISIBLE) {
			if(et1.getText().toString().trim().length() == 0) {
				Toast.makeText(view.getContext(), "请选择岗位或填写岗位名称。", Toast.LENGTH_LONG).show();
				return;
			}
			// A tag here comes only from the job selector result, where it is stored as a Long.
			if(et1.getTag()!=null) {
				profile.setJobType(String.valueOf(((Long)et1.getTag())));
			} else {
				profile.setJobType(null);
			}
			profile.setJobName(et1.getText().toString());
		} else {
			profile.setJobType(null);
			profile.setJobName(null);
		}
		
		// The profile travels as a JSON string inside the message rather than as separate fields.
		Gson gson = new Gson();
		message.setProfile(gson.toJson(profile));
		
		UIUtil.showProgressDialog(view.getContext(), "正在发送······");
		// The network call runs off the UI thread. On success the dialog closes and the screen
		// goes back; a failed response or any exception shows the failure toast instead.
		new Thread() {
			
			@Override
			public void run() {
				boolean ok = false;
				try {
					RestData<Message> ret;
					if(parent!=null) {
						ret = MessageClient.reply(message, filePathes);
					} else {
						ret = MessageClient.publish(message, filePathes);
					}
					if(ret!=null && ret.isOk()) {
						ok = true;
					}
				} catch(Exception ex) {
					
				}
				if(ok) {
					// 返回
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							UIUtil.dismissProgressDialog();
							getSupportActivity().onBackPressed();
						}
					});
				} else {
					// 提示
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							UIUtil.dismissProgressDialog();
							Toast.makeText(view.getContext(), "发送失败，如果有输入表情符号，请删除重新发送。", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}.start();
	}
	
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			EditText et = (EditText) view.findViewById(R.id.content);
			// Keeps the submit button in step with the content: enabled only while it holds
			// non-blank text.
			if(et.getText()!=null && et.getText().toString().trim().length()>0) {
				initButton(true);
			} else {
				initButton(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			EditText et = (EditText) view.findViewById(R.id.content);
            // Trims over-limit input by deleting the character before the cursor until the length
            // fits. With 500 used and one CJK character typed at the end, the count is 501, so one
            // deletion brings it back to 500.
            int editStart = et.getSelectionStart();
            int editEnd = et.getSelectionEnd();
            
            // Detached while trimming, so its own deletions do not call back into this watcher.
            et.removeTextChangedListener(NoticeReplyFragment.this.textWatcher);
            
            while(calculateLength(s.toString()) > MAX_COUNT) {
            	s.delete(editStart-1, editEnd);
            	editStart--;
            	editEnd--;
            }
            
            et.setSelection(editStart);
            et.addTextChangedListener(NoticeReplyFragment.this.textWatcher);
            
            setLeftCount();
		}
		
	};
	
	/**
	 * Characters 1 to 126 count 0.5 and all others count 1, and the total is rounded half up:
	 * "abc" gives 1.5, which rounds to 2, and "中a" also gives 2.
	 */
	private long calculateLength(CharSequence c) {
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}
		return Math.round(len);
	}
	
	/**
	 * Shows the remaining allowance, 500 minus the weighted length of the content.
	 */
	private void setLeftCount() {
		TextView tv = (TextView) view.findViewById(R.id.count);
		tv.setText(String.valueOf((MAX_COUNT - getInputCount())));
	}
	
	private long getInputCount() {
		EditText et = (EditText) view.findViewById(R.id.content);
		return calculateLength(et.getText().toString());
	}
	
	private void initButton(boolean enabled) {
		Button submit = (Button) view.findViewById(R.id.submit);
		submit.setEnabled(enabled);
	}
	
	/**
	 * Each grid cell shows a thumbnail of an attached path, or a generic file icon when no bitmap
	 * loads; tapping the cell removes that path from filePathes and refreshes the grid.
	 */
	private class FileAdapter extends BaseAdapter<String> {
		private LayoutInflater inflater;
		
		public FileAdapter(Context context, List<String> data) {
			super(context, data);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null) {
				convertView = inflater.inflate(R.layout.message_publish_file, parent, false);
			}
			String path = this.getItem(position);
			CircleImageView iv = (CircleImageView) convertView.findViewById(R.id.file);
			// 加载缩略图
			Bitmap bm = BitmapUtil.getBitmap(path, -1, 1296);
			if(bm!=null) {
				iv.setImageBitmap(bm);
			} else {
				iv.setImageResource(R.drawable.menuitem_file);
			}
			// The path is stored on the image view so the click handler removes the path the cell
			// currently shows, even after the cell view is reused.
			iv.setTag(path);
			iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String path = (String) v.getTag();
					filePathes.remove(path);
					GridView grid = (GridView) view.findViewById(R.id.files);
		    		FileAdapter adapter = (FileAdapter) grid.getAdapter();
		    		adapter.notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
		
	};

}
