/*
 * Shows one evaluation record passed in the info extra, listing each evaluator with either a
 * refusal or a score, a remark and per-item marks.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.EvaMineRecodeInfo;
import com.belrador.shiyouhui.bean.EvaMineRecodeInfo.EvaluatePersonList;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.TLog;

import java.util.List;

/**
 * 我得评课记录（详情）
 *
 */
public class MyEvaRecoderUI extends BaseActivity implements View.OnClickListener{

	
	@Override
	public int getLayoutId() {
		// The info extra and its evaluatePersonList must be non-null: the log line dereferences
		// both, and initBarTint hands the list to the adapter.
		info = (EvaMineRecodeInfo) getIntent().getSerializableExtra("info");
		TLog.log("info="+info);
		TLog.log("list.size="+info.evaluatePersonList.size());
		return R.layout.my_eva_recode_ui;
	}

	private RelativeLayout title_bar;
	private ListView listView;
	private EvaMineRecodeInfo info;
	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("评价详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(new MyAdapter(info.evaluatePersonList, this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		}
	}

	class MyAdapter extends ListViewBaseAdapter<EvaluatePersonList> {
		public MyAdapter(List<EvaluatePersonList> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.my_eva_recoder_item, null);
				holder = new Holder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.point = (TextView) convertView.findViewById(R.id.point);
				holder.remark = (TextView) convertView.findViewById(R.id.remark);
				holder.mark = (LinearLayout) convertView.findViewById(R.id.mark);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			EvaluatePersonList info = list.get(position);
			holder.name.setText("评课人：" + info.display_name);
			// handle_state 1 shows a red refusal and hides the remark block; 2 shows the score,
			// remark and marks. Any other value sets only the name.
			if (info.handle_state==1) {
				holder.point.setText("已拒绝");
				holder.point.setTextColor(0xffff0000);
				((View) holder.remark.getParent()).setVisibility(View.GONE);
			} else if (info.handle_state==2) {
				// Black is set again because a recycled row may still carry the red of a refusal.
				holder.point.setTextColor(0xff000000);
				holder.point.setText("得分：" + info.point);
				holder.remark.setText(info.remark);
				((View) holder.remark.getParent()).setVisibility(View.VISIBLE);
				// The mark rows are cleared first because a recycled row still holds the previous
				// person's rows. Each mark then gets one inflated row with its item, standard and
				// score.
				holder.mark.removeAllViews();
				for (int i = 0; i < info.evaluateMarksList.size(); i++) {
					EvaMineRecodeInfo.EvaluatePersonList.EvaluateMarksList evaluateMarks = info.evaluateMarksList.get(i);
					LinearLayout markItem = (LinearLayout) View.inflate(mContext, R.layout.my_eva_mark_item, null);
					((TextView) markItem.getChildAt(0)).setText("评价项：" + evaluateMarks.evaluate_index);
					((TextView) markItem.getChildAt(1)).setText("分值：" + evaluateMarks.mark_standard);
					((TextView) markItem.getChildAt(2)).setText("得分：" + evaluateMarks.mark_get);
					holder.mark.addView(markItem);
				}
			}
			return convertView;
		}

		class Holder {
			TextView name;
			TextView point;
			TextView remark;
			LinearLayout mark;
		}

	}
	
	
	
}
