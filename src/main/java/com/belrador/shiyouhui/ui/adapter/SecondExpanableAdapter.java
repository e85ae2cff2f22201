/*
 * Expandable list of the periods inside a chapter's verses, used as a picker in a drawer. The
 * constructor groups the content entries by verse into two maps kept in step: one of period names
 * and one of ids. Group order comes from the jies list, and each child is read from the periods
 * map by its verse. Tapping a period fills the chapter, verse, period and combined title fields of
 * one of three activities, chosen by flag, and then closes that activity's drawer.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.MaterialContentInfo;
import com.belrador.shiyouhui.ui.activity.CreatePreparation;
import com.belrador.shiyouhui.ui.activity.CreatePublicPreparation;
import com.belrador.shiyouhui.ui.activity.detail.CreateTalkingUI;
import com.belrador.shiyouhui.utils.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecondExpanableAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    /**
     * Group labels in display order. Each entry is looked up as a key in shis, so every one should
     * be a verse present in the constructor's contents.
     */
    private List<String> jies;
    private Map<String, List<String>> shis = new HashMap<String, List<String>>();
    private Map<String, List<Integer>> ids = new HashMap<String, List<Integer>>();
    private String zhang;
    /**
     * Selects which activity the context is cast to when a child is clicked: 1, 2 or 3.
     */
    private int flag;

    public SecondExpanableAdapter(Context mContext, List<MaterialContentInfo.TeachingBookMaterialContent> tbcs, String zhang, List<String> jies, int flag) {
	super();
	this.mContext = mContext;
	this.zhang = zhang;
	this.jies = jies;
	this.flag=flag;
	// Contents are grouped by verse. A null or empty period is not added, and neither is its id, so
	// a verse's id list is as long as its period list. Child positions then match id
	// positions.
	for (int i = 0; i < tbcs.size(); i++) {
	    if (shis.containsKey(tbcs.get(i).verse)) {
		if (tbcs.get(i).period != null && !"".equals(tbcs.get(i).period)) {
		    shis.get(tbcs.get(i).verse).add(tbcs.get(i).period);
		    ids.get(tbcs.get(i).verse).add(tbcs.get(i).id);
		}
	    } else {
		// 把节装进map
		List<String> periods = new ArrayList<String>();
		if (tbcs.get(i).period != null && !"".equals(tbcs.get(i).period)) {
		    periods.add(tbcs.get(i).period);
		}
		// A verse whose entries have no usable period still gets an empty list, so it shows as a
		// group with no children.
		shis.put(tbcs.get(i).verse, periods);
		//ID
		List<Integer> periodIds = new ArrayList<Integer>();
		if (tbcs.get(i).period != null && !"".equals(tbcs.get(i).period)) {
		    periodIds.add(tbcs.get(i).id);
		}
		ids.put(tbcs.get(i).verse, periodIds);
	    }
	}
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
	return shis.get(jies.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
	return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	if (convertView == null) {
	    convertView = View.inflate(mContext, R.layout.textview_normal, null);
	    // Children are indented by 40 pixels. The padding is set only when inflating, because
	    // recycled child views already carry it.
	    convertView.setPadding(40, 0, 0, 0);
	}
	((TextView) convertView).setText((String) getChild(groupPosition, childPosition));

	// The listener is rebound on every call so that a recycled view acts on its current group and
	// child positions.
	convertView.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Logs the content id at the same position in the id list that runs parallel to the
		// periods.
		TLog.log("ID="+ids.get(getGroup(groupPosition)).get(childPosition));
		
		// Any flag other than 1, 2 or 3 does nothing. In each case the title joins chapter, verse
		// and period with no separator, so "A", "B" and "C" give "ABC". The context must be the
		// matching activity type, or the cast fails.
		switch (flag) {
		case 1:
		    ((CreatePreparation) mContext).drawerLayout.closeDrawers();
		    ((CreatePreparation) mContext).title.setText(zhang + getGroup(groupPosition) + getChild(groupPosition, childPosition));
		    ((CreatePreparation) mContext).chapter.setText(zhang);
		    ((CreatePreparation) mContext).measure.setText((String) getGroup(groupPosition));
		    ((CreatePreparation) mContext).clazz.setText((String) getChild(groupPosition, childPosition));
		    break;

		case 2:
		    ((CreateTalkingUI) mContext).drawerLayout.closeDrawers();
		    ((CreateTalkingUI) mContext).title.setText(zhang + getGroup(groupPosition) + getChild(groupPosition, childPosition));
		    ((CreateTalkingUI) mContext).chapter.setText(zhang);
		    ((CreateTalkingUI) mContext).measure.setText((String) getGroup(groupPosition));
		    ((CreateTalkingUI) mContext).clazz.setText((String) getChild(groupPosition, childPosition));
		    break;
		    
		case 3:
		    ((CreatePublicPreparation) mContext).drawerLayout.closeDrawers();
		    ((CreatePublicPreparation) mContext).title.setText(zhang + getGroup(groupPosition) + getChild(groupPosition, childPosition));
		    ((CreatePublicPreparation) mContext).chapter.setText(zhang);
		    ((CreatePublicPreparation) mContext).measure.setText((String) getGroup(groupPosition));
		    ((CreatePublicPreparation) mContext).clazz.setText((String) getChild(groupPosition, childPosition));
		    break;
		}

	    }
	});

	return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
	// The count is the size of the verse's period list, which can be zero.
	return shis.get(jies.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
	return jies.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
	return jies.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
	return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	if (convertView == null) {
	    convertView = View.inflate(mContext, R.layout.textview_normal, null);
	}
	((TextView) convertView).setText((String)getGroup(groupPosition));
	return convertView;
    }

    @Override
    public boolean hasStableIds() {
	// The ids are the positions themselves, as returned by getGroupId and getChildId.
	return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
	return true;
    }

}
