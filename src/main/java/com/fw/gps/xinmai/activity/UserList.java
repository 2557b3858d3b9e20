/*
 * Shows the user hierarchy held in the shared Application.UserList and Application.UserMap as an
 * indented list that can be expanded and collapsed, and lets the user pick whose devices are
 * current. A tap on a collapsed row requests GetUserDevices for that user, and onWebServiceReceive
 * splices the returned children in below the row. A tap on an expanded row removes its descendants
 * through closeUser. A long press requests GetDeviceList for the row's user, hands the array to
 * the Application instance, records that user in AppData and redraws through refreshHandler.
 * MyAdapter reads the shared list directly, so each change to it is followed by
 * notifyDataSetChanged.
 */
package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.UserModel;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.gps.xinmai.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserList extends Activity implements WebServiceListener,
		View.OnClickListener {
	private ListView lv;
	private MyAdapter myAdapter;
	/**
	 * Request ids passed to WebService and handed back in onWebServiceReceive to tell the two
	 * calls apart.
	 */
	private final int _GetUserDevices = 0;
	private final int _GetDeviceList = 1;
	private List<UserModel> UserLists = new ArrayList<UserModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_list);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_rigth).setOnClickListener(this);
		lv = (ListView) findViewById(R.id.lv);
		myAdapter = new MyAdapter(this);
		lv.setAdapter(myAdapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// isOpen is 1 for an expanded row; the flag is cleared both in the list entry and
				// in the UserMap entry with the same userID before the descendants are removed.
				if (Application.UserList.get(position).isOpen == 1) {
					Application.UserList.get(position).isOpen = 0;
					Application.UserMap.get(Application.UserList.get(position).userID).isOpen = 0;
					closeUser(position);
					myAdapter.notifyDataSetChanged();
				} else
					GetUserDevices(Application.UserList.get(position).userID);
			}
		});

		lv.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				// Loads the pressed user's whole device list as a single page (PageCount 999999);
				// only a reply with state 0 makes that user the current one.
				WebService ws = new WebService(UserList.this, _GetDeviceList,
						false, "GetDeviceList");
				HashMap<String, Object> property = new HashMap<String, Object>();
				property.put("ID", Application.UserList.get(position).userID);
				property.put("PageNo", 1);
				property.put("PageCount", 999999);
				property.put("TypeID", 0);
				property.put("IsAll", true);
				property.put("Language", getResources().getConfiguration().locale.getLanguage());
				ws.addWebServiceListener(new WebServiceListener() {

					@Override
					public void onWebServiceReceive(String method, int id,
							String result) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(result);
							int state = jsonObject.getInt("state");
							if (state == 0) {
								Application app = (Application) UserList.this
										.getApplication();

								app.SetDeviceListArray(
										jsonObject.getJSONArray("arr"), result);
								// Storing this userID changes which row getView marks with
								// cb_square_pressed, and refreshHandler then redraws the list.
								AppData.GetInstance(UserList.this).setUserId(
										Application.UserList.get(position).userID);
								refreshHandler.sendEmptyMessage(0);
							} else
								Toast.makeText(UserList.this, R.string.nodevice,
										3000).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				ws.SyncGet(property);

				return true;
			}
		});
		// On first entry, while the shared tree is still empty, the logged-in user from getOUserId
		// is fetched as the root and also made the selected user.
		if (Application.UserMap == null || Application.UserMap.size() == 0 || Application.UserList == null
				|| Application.UserList.size() == 0) {
			GetUserDevices(AppData.GetInstance(this).getOUserId());
			AppData.GetInstance(this).setUserId(
					AppData.GetInstance(this).getOUserId());
		}

	}

	/**
	 * Removes the rows directly below position whose level is deeper than that row's own, stopping
	 * at the first row at the same or a shallower level. Example: rows A0, B1, D2, E2, C1 at
	 * position 1 lose D and E and keep C. The i-- undoes the shift caused by remove, so the same
	 * index is checked again.
	 */
	private void closeUser(int position) {
		for (int i = position + 1; i < Application.UserList.size()
				&& Application.UserList.get(i).level > Application.UserList.get(position).level; i++) {
			Application.UserList.remove(i);
			i--;
		}
	}

	/**
	 * btn_left closes the screen; any other id, btn_rigth included, reaches the empty default.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * The reply arrives in onWebServiceReceive with id _GetUserDevices.
	 */
	private void GetUserDevices(int UserID) {
		WebService ws = new WebService(this, _GetUserDevices, (String) getResources().getText(R.string.loading),
			"GetUserDevices");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("UserID", UserID);
		ws.addWebServiceListener(UserList.this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (id == _GetUserDevices) {
				int state = jsonObject.getInt("state");
				if (state == 0) {
					int userState = jsonObject.getInt("userState");
					if (userState == 0) {
						// The tree changes only when both state and userState are 0; the first
						// entry of userList is taken as the requested user and marked expanded.
						List<UserModel> users = new ArrayList<UserModel>();
						JSONArray userList = jsonObject
								.getJSONArray("userList");
						for (int i = 0; i < userList.length(); i++) {
							JSONObject item = userList.getJSONObject(i);
							UserModel mUserModel = new UserModel();
							if (i == 0)
								mUserModel.isOpen = 1;
							else
								mUserModel.isOpen = 0;
							mUserModel.userID = item.getInt("userID");
							mUserModel.userName = item.getString("userName");
							mUserModel.parentID = item.getInt("parentID");
							mUserModel.loginName = item.getString("loginName");
							// Level drives indentation: the logged-in user is 0, a user whose
							// parent is not yet in UserMap is 1, and any other user is its
							// parent's level plus 1. A parent is found only if it was put in
							// UserMap earlier, for example earlier in this same array.
							if (item.getInt("userID") == AppData.GetInstance(
									this).getOUserId())
								mUserModel.level = 0;
							else if (!Application.UserMap.containsKey(mUserModel.parentID))
								mUserModel.level = 1;
							else
								mUserModel.level = Application.UserMap
										.get(mUserModel.parentID).level + 1;
							users.add(mUserModel);
							Application.UserMap.put(mUserModel.userID, mUserModel);
						}

						// Replaces the row whose userID matches the reply's first entry with the
						// whole reply. Example: rows A, B, C and a reply B, D, E for B give A, B,
						// D, E, C. If no row matches, nothing is added to the list.
						if (Application.UserList.size() == 0)
							Application.UserList.addAll(users);
						else
							for (int i = 0; i < Application.UserList.size(); i++) {
								if (Application.UserList.get(i).userID == users.get(0).userID) {
									if (i == Application.UserList.size() - 1) {
										Application.UserList.remove(i);
										Application.UserList.addAll(users);
										break;
									} else {
										Application.UserList.remove(i);
										Application.UserList.addAll(i, users);
										break;
									}
								}
							}
						myAdapter.notifyDataSetChanged();
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created along with the activity, so this Handler uses the main thread's Looper and the
	 * redraw requested from the long-press reply runs there.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				myAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	class ViewHolder {
		ImageView iv, iv_select;
		TextView tv_name;
	}

	private class MyAdapter extends BaseAdapter {

		private Context mContext;

		public MyAdapter(Context context) {
			mContext = context;
		}

		/**
		 * getCount reads the shared list live; getItem and getItemId return only the position.
		 */
		public int getCount() {
			return Application.UserList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = null;
			ViewHolder mViewHolder = null;
			// The three child views are looked up only for a newly inflated row; a recycled row
			// reuses the ViewHolder stored in its tag.
			if (null == convertView) {
				mViewHolder = new ViewHolder();
				v = LayoutInflater.from(mContext).inflate(
						R.layout.user_list_item, parent, false);
				mViewHolder.iv = (ImageView) v.findViewById(R.id.iv);
				mViewHolder.iv_select = (ImageView) v
						.findViewById(R.id.iv_select);
				mViewHolder.tv_name = (TextView) v.findViewById(R.id.tv_name);
				v.setTag(mViewHolder);
			} else {
				v = convertView;
				mViewHolder = (ViewHolder) v.getTag();
			}

			// Indents the expand icon by 50 pixels per level; level 2, for example, gives a left
			// padding of 100 and keeps the other paddings.
			mViewHolder.iv.setPadding(Application.UserList.get(position).level * 50,
					mViewHolder.iv.getPaddingTop(),
					mViewHolder.iv.getPaddingRight(),
					mViewHolder.iv.getPaddingBottom());
			if (Application.UserList.get(position).isOpen == 1)
				mViewHolder.iv.setImageResource(R.drawable.cb_more_pressed);
			else
				mViewHolder.iv.setImageResource(R.drawable.cb_more_normal);
			if (Application.UserList.get(position).userID == AppData.GetInstance(
					UserList.this).getUserId())
				mViewHolder.iv_select
						.setImageResource(R.drawable.cb_square_pressed);
			else
				mViewHolder.iv_select
						.setImageResource(R.drawable.cb_square_normal);
			mViewHolder.tv_name.setText(Application.UserList.get(position).userName);
			return v;
		}

	}
}
