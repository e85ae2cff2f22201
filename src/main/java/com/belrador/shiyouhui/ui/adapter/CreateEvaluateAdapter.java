/*
 * Lists lessons that can be picked for a new evaluation, and a row's release button builds the
 * next step from that lesson. reales casts the context to the CreateEvaluate activity and reads
 * its state, so the adapter must be created with that activity as its context. Depending on that
 * state it either calls back into the activity, opens the public evaluation screen, or opens the
 * release screen with the lessons serialized as JSON.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.EvaluateClassInfo;
import com.belrador.shiyouhui.ui.activity.detail.CreateEvaluate;
import com.belrador.shiyouhui.ui.activity.detail.ReleaseEvaluate;
import com.belrador.shiyouhui.ui.activity.detail.ReleasePublicEvaUI;
import com.belrador.shiyouhui.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;

public class CreateEvaluateAdapter extends ListViewBaseAdapter {
	/**
	 * Holds the lessons picked for a multi-select release. reales with a negative position sends
	 * all of them and takes the first one's type and id, so the list must be non-empty then.
	 */
	public List<EvaluateClassInfo.ListenLessonListTO> selectedList = new ArrayList<EvaluateClassInfo.ListenLessonListTO>();
	public CreateEvaluateAdapter(List list, Context mContext) {
		super(list, mContext);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = View
					.inflate(mContext, R.layout.create_eva_chose_res_item, null);

			holder = new ViewHolder();

			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.grade = (TextView) convertView.findViewById(R.id.grade);
			holder.subject = (TextView) convertView.findViewById(R.id.subject);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.reales = (TextView) convertView.findViewById(R.id.reales);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The listener is replaced on every bind, so the captured position always matches the row
		// currently shown.
		holder.reales.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				reales(position);
			}
		});
		EvaluateClassInfo.ListenLessonListTO info = (EvaluateClassInfo.ListenLessonListTO) list.get(position);

		holder.title.setText(info.title);

		// 年级
		holder.grade.setText("年级："
				+ (TextUtils.isEmpty(info.grade) ? "" : info.grade));

		// 学科
		holder.subject.setText("学科："
				+ (TextUtils.isEmpty(info.subject) ? "" : info.subject));

		// 发布时间
		holder.time.setText(info.create_time.replace("T", " "));

		return convertView;
	}

	class ViewHolder {
		TextView title, grade, subject, time, type;
		TextView reales;
		ImageView choosen;
	}
	public void reales(int position) {
		List<EvaluateClassInfo.ListenLessonListTO> infos = new ArrayList<EvaluateClassInfo.ListenLessonListTO>();
		Intent intent = new Intent(mContext, ReleaseEvaluate.class);

		// A negative position means a multi-select release, and a zero or positive position
		// releases that single row.
		EvaluateClassInfo.ListenLessonListTO info = position < 0 ? selectedList.get(0)
				: (EvaluateClassInfo.ListenLessonListTO) this.list.get(position);
		
		//多选
		if(position<0){
			infos.addAll(selectedList);
		}else{
			infos.add(info);
		} 

		EvaluateClassInfo classInfo = new EvaluateClassInfo();
		
		classInfo.listenLessonListTO = infos;

		// Maps the lesson type to limit_type: type 1 gives 0, types 2 and 3 give 1, and type 4
		// gives 1 only when resource_type contains 视频. Any other type keeps 0, so a type 4 lesson
		// whose resource type has no 视频 sends 0.
		int limit_type = 0;
		switch (info.type) {
		case 1:
			limit_type = 0;
			break;
		case 2:
			limit_type = 1;
			break;
		case 3:
			limit_type = 1;
			break;
		case 4:
			if (info.resource_type.contains("视频")) {
				limit_type = 1;
			}else{
				limit_type = 0;
			}
			break;
		default:
			break;
		}
		intent.putExtra("lessons",GsonUtils.toJson(classInfo));
		
		intent.putExtra("limit_type", limit_type);

		// The three branches are checked in order and only one runs. The lessons and limit_type
		// extras built above are used only by the last branch.
		if(((CreateEvaluate)mContext).eva_for_act){
			((CreateEvaluate)mContext).evaForAct(
					((CreateEvaluate)mContext).getIntent().getIntExtra("id", 0),
					info.type,info.id
					);
		}else if(((CreateEvaluate)mContext).for_public.isChecked()){
			// The public screen receives only the lesson's type and id, not the serialized lesson
			// list.
			Intent pub_intent = new Intent(mContext, ReleasePublicEvaUI.class);
			pub_intent.putExtra("type", info.type);
			pub_intent.putExtra("id", info.id);
			pub_intent.putExtra("for_public", true);
			((CreateEvaluate)mContext).startActivityForResult(
						    pub_intent, 1);
		}else{
			((CreateEvaluate)mContext).startActivityForResult(
				    intent, 1);
		}
		
	}
}
