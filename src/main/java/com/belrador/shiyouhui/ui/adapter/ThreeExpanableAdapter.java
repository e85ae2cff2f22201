/*
 * Builds a two-level chapter and verse outline from flat teaching-material rows, with the
 * constructor grouping rows by chapter and then by verse in first-seen order. Each chapter is a
 * group with exactly one child. That child is a nested CustomExpandableListView driven by
 * SecondExpanableAdapter, which receives all rows, the chapter, that chapter's verse list and
 * flag.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.MaterialContentInfo;
import com.belrador.shiyouhui.ui.view.CustomExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreeExpanableAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	/**
	 * Chapters in first-seen order; a group position indexes this list.
	 */
	private List<String> zhangs = new ArrayList<String>();
	/**
	 * Verses of each chapter in first-seen order, each listed once.
	 */
	private Map<String, List<String>> jies = new HashMap<String, List<String>>();
	private List<MaterialContentInfo.TeachingBookMaterialContent> infos;
	private int flag ;
	// 带有period
	private Map<String, Map<String, Map<Integer, String>>> contentInfos = new HashMap<String, Map<String, Map<Integer, String>>>();

	@SuppressLint("UseSparseArrays")
	public ThreeExpanableAdapter(Context context,
			List<MaterialContentInfo.TeachingBookMaterialContent> list,int flag) {
		mContext = context;
		infos = list;
		this.flag = flag;
		// Example: rows (C1,V1,id 5), (C1,V1,id 6), (C1,V2,id 7), (C2,V1,id 8) give zhangs [C1,
		// C2], jies C1 to [V1, V2] and C2 to [V1], and contentInfos C1 to {V1: {5, 6}, V2: {7}},
		// C2 to {V1: {8}}.
		for (int i = 0; i < list.size(); i++) {
			if (contentInfos.containsKey(list.get(i).chapter)) {
				// A repeated chapter and verse pair only adds id to period; a repeated id replaces
				// the earlier period.
				if( contentInfos.get(list.get(i).chapter).containsKey(list.get(i).verse)){
					contentInfos.get(list.get(i).chapter)
					.get(list.get(i).verse).put(list.get(i).id, list.get(i).period);
				}else{
					// The chapter's verse list exists here because it was created together with
					// the chapter's entry in contentInfos.
					jies.get(list.get(i).chapter) .add(list.get(i).verse);
					Map<Integer, String> periods = new HashMap<Integer, String>();
					periods.put(list.get(i).id, list.get(i).period);
					contentInfos.get(list.get(i).chapter).put(
							list.get(i).verse, periods);
				}
				
			} else {
				Map<String, Map<Integer, String>> verses = new HashMap<String, Map<Integer, String>>();
				Map<Integer, String> peroids = new HashMap<Integer, String>();
				peroids.put(list.get(i).id, list.get(i).period);
				verses.put(list.get(i).verse, peroids);
				contentInfos.put(list.get(i).chapter, verses);
				zhangs.add(list.get(i).chapter);
				List<String> vs = new ArrayList<String>();
				vs.add(list.get(i).verse);
				jies.put(list.get(i).chapter, vs);
			}
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return jies.get(zhangs.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// convertView is ignored, so a fresh nested list and adapter are built on every call.
		return getGenericExpandableListView(zhangs.get(groupPosition));
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// All verses of a chapter live inside the one nested list, so each group reports a single
		// child.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return zhangs.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return contentInfos.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.textview_normal, null);
		}
		((TextView) convertView).setText(zhangs.get(groupPosition));
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * A null group indicator hides the expand arrow, and the 40-pixel left padding indents the
	 * nested list under its chapter.
	 */
	public ExpandableListView getGenericExpandableListView(final String zhang) {
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		CustomExpandableListView expandableListView = new CustomExpandableListView(
				mContext);
		expandableListView.setLayoutParams(layoutParams);
		SecondExpanableAdapter adapter = new SecondExpanableAdapter(mContext,
				infos, zhang, jies.get(zhang),flag);
		expandableListView.setGroupIndicator(null);
		expandableListView.setAdapter(adapter);
		expandableListView.setPadding(40, 0, 0, 0);
		return expandableListView;
	}
}
