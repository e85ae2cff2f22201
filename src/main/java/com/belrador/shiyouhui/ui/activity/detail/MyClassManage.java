/*
 * Lists the classes of one book, fetched from the server by book id. The user can add a class
 * numbered 1 to 20 under the given grade, or delete one after a confirm dialog. getClassList
 * refills the shared clasList and notifies the adapter; an add posts the new class and then
 * refetches, while a delete removes the row locally once the server reports success. Each
 * successful add or delete sets result code 5 for the calling screen.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MyClassInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 班级管理
 *
 */
public class MyClassManage extends BaseActivity implements View.OnClickListener{

	private int book_id;
	private String grade;

	@Override
	public int getLayoutId() {
		// Besides returning the layout id, this reads the book id (0 when absent) and the grade,
		// and fills nums. The requests and the add dialog rely on these, so this must run before
		// them.
		book_id = getIntent().getIntExtra("book_id", 0);
		grade = getIntent().getStringExtra("grade");
		for (int i = 0; i < nums.length; i++) {
			// The integer sum is done before the string concatenation: i = 0 gives "1" and i = 19
			// gives "20".
			nums[i] = i + 1 + "";
		}
		return R.layout.my_class_manage;
	}
	
	

	private RelativeLayout title_bar;
	private ListView listView;
	private MyAdapter adapter;
	
	/**
	 * Given to the adapter at construction, and refilled in place by getClassList.
	 */
	private List<MyClassInfo.Classes> clasList = new ArrayList<MyClassInfo.Classes>();
	/**
	 * Spinner labels for the add dialog, also sent as the new class name; filled in getLayoutId.
	 */
	private String[] nums = new String[20];
	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("班级管理");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("添加");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		
		
		adapter = new MyAdapter(clasList, MyClassManage.this);
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		
		
		// The list is fetched once here. After an add, it is fetched again.
		getClassList();
	}
	
	private void getClassList() {
		RequestParams params = new RequestParams("bookId",book_id);
		SokeApi.loadData("coordinary/individual/getClasses", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try {
					if (Utils.isOK(bytes)) {
						// A null classes field makes addAll throw, and the catch turns that into
						// the failure toast.
						MyClassInfo classInfo = GsonUtils.fromJson(bytes, MyClassInfo.class);
						// The classes fetched replace those shown, so a refetch after an add lists
						// none twice.
						clasList.clear();
						clasList.addAll(classInfo.classes);
						adapter.notifyDataSetChanged();
					} else {
						ToastUtils.show("获取班级信息失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("获取班级信息失败");
				}
			}
			
			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				ToastUtils.show("获取班级信息失败");
			}
		});
	}



	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			showAddDialog();
			break;

		}
	}

	private void showAddDialog() {
		View view = View.inflate(this, R.layout.add_class_dialog, null);
		TextView grade_tv = (TextView) view.findViewById(R.id.grade);
		grade_tv.setText(grade);
		final Spinner clas_num = (Spinner) view.findViewById(R.id.clas_num);
		// Entries come from nums, so spinner position p shows class name p + 1.
		clas_num.setAdapter(new ArrayAdapter<String>(this, R.layout.textview_normal, nums));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("添加班级");
		builder.setView(view);
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				RequestParams params = new RequestParams();
				params.put("clas.bookId", book_id);
				// The selected position indexes nums directly: picking the third entry sends
				// className "3".
				params.put("clas.className", nums[clas_num.getSelectedItemPosition()]);
				SokeApi.loadData("coordinary/individual/addClass", params, new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int i, Header[] headers, byte[] bytes) {
						try {
							if (Utils.isOK(bytes)) {
								// setResult comes before the refetch, so the caller sees code 5
								// even if the refetch fails.
								setResult(5);
								getClassList();
							} else {
								ToastUtils.show("添加异常");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("添加异常");
						}
					}
					
					@Override
					public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
						ToastUtils.show("网络异常");
					}
				});
			}
		});
		builder.show();
	}
	
	
	/**
	 * Reuses the plan list row layout and hides its state, time, update and show views, so only
	 * the title and the delete button remain.
	 */
	class MyAdapter extends ListViewBaseAdapter {


		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.planlist_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.delete = (TextView) convertView.findViewById(R.id.delete);
				convertView.findViewById(R.id.state).setVisibility(View.GONE);
				convertView.findViewById(R.id.create_time).setVisibility(View.GONE);
				convertView.findViewById(R.id.end_time).setVisibility(View.GONE);
				convertView.findViewById(R.id.update).setVisibility(View.GONE);
				convertView.findViewById(R.id.show).setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			MyClassInfo.Classes clasInfo = (MyClassInfo.Classes) list.get(position);
			holder.title.setText(grade + clasInfo.className + "班");
			// A new listener is attached on every bind, so a recycled row deletes the position it
			// now shows.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("提示");
					builder.setMessage("确定移除该班级吗");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							deletClass(position);
						}
					});
					builder.show();
				}
			});
			return convertView;
		}
		
		/**
		 * Unlike getClassList, success is read straight from the JSON state field, which must be
		 * the string "1". On success the row at position is removed locally instead of refetching,
		 * and result 5 is set.
		 */
		protected void deletClass(final int position) {
			MyClassInfo.Classes clasInfo = clasList.get(position);
			RequestParams params = new RequestParams();
			params.put("clas.id", clasInfo.id);
			SokeApi.loadData("coordinary/individual/deleteclass", params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					try {
						org.json.JSONObject j = new JSONObject(new String(response));
						String state = j.getString("state");
						if ("1".equals(state)) {
							list.remove(position);
							adapter.notifyDataSetChanged();
							setResult(5);
						} else {
							ToastUtils.show("删除失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("删除失败");
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
					ToastUtils.show("网络异常");
				}
			});
		}

		/**
		 * Kept in the row's tag so that recycled rows skip findViewById.
		 */
		class Holder {
			TextView title;
			TextView delete;
		}

	}
	
}
