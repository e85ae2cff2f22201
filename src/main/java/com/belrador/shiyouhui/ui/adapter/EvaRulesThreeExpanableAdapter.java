package com.belrador.shiyouhui.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ActivityEvaluateRule;
import com.belrador.shiyouhui.bean.EvaActPlayerPointsInfo;
import com.belrador.shiyouhui.ui.activity.EvaShowFileUI;
import com.belrador.shiyouhui.ui.fragment.detail.activity.ActivityEvaRuleFragment;
import com.belrador.shiyouhui.ui.view.CustomExpandableListView;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;

/**
 * Top level of the three-level evaluation rule tree. The fragment hands over the rules flattened
 * in tree order; each top rule is one group, and the group's single child is a nested list of its
 * second-level rules (with their third-level ones) built by EvaRulesSecondExpanableAdapter. The
 * modes are those of the nested adapter: editing the rules, scoring (inside EvaShowFileUI) and
 * showing a player's points ("point_detail").
 */
public class EvaRulesThreeExpanableAdapter extends BaseExpandableListAdapter {

	private static final String[] NUMBERS = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };

	private Context mContext;
	/**
	 * The flat rule list the fragment refills before calling refresh.
	 */
	private List<ActivityEvaluateRule> infos;
	private ExpandableListView listView;
	private ActivityEvaRuleFragment fragment;

	private List<ActivityEvaluateRule> lv1 = new ArrayList<ActivityEvaluateRule>();
	private Map<Integer, List<ActivityEvaluateRule>> lv2 = new HashMap<Integer, List<ActivityEvaluateRule>>();
	private Map<Integer, List<ActivityEvaluateRule>> lv3 = new HashMap<Integer, List<ActivityEvaluateRule>>();

	private boolean for_do_eva;
	private boolean for_point_detail;
	private Map<Integer, Integer> pointsMap = new HashMap<Integer, Integer>();

	public EvaRulesThreeExpanableAdapter(Context context, List<ActivityEvaluateRule> infos, ExpandableListView listView) {
		this.mContext = context;
		this.infos = infos;
		this.listView = listView;
		for_do_eva = context instanceof EvaShowFileUI;
		if (((Activity) context).getIntent().getBooleanExtra("point_detail", false)) {
			for_point_detail = true;
			EvaActPlayerPointsInfo.EvaActPlayerPoint point_info = (EvaActPlayerPointsInfo.EvaActPlayerPoint) ((Activity) context)
					.getIntent().getSerializableExtra("point_info");
			for (int i = 0; i < point_info.fraction.size(); i++) {
				pointsMap.put(point_info.fraction.get(i).id, point_info.fraction.get(i).value);
			}
		}
		build();
	}

	public void setFragment(ActivityEvaRuleFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Sorts the flat list into its levels again and redraws. The top rule last worked on
	 * (fragment.parentId) is opened again, and in it the second-level rule at
	 * fragment.deal_position.
	 */
	public void refresh() {
		build();
		notifyDataSetChanged();
		if (fragment != null && fragment.parentId != -1) {
			for (int i = 0; i < lv1.size(); i++) {
				if (lv1.get(i).id == fragment.parentId) {
					listView.expandGroup(i);
				}
			}
		}
	}

	/**
	 * A rule whose parent is not in the list hangs from the root and is a top rule; the rules under
	 * a top rule are second level, and those under them third level.
	 */
	private void build() {
		lv1.clear();
		lv2.clear();
		lv3.clear();
		Set<Integer> ids = new HashSet<Integer>();
		for (ActivityEvaluateRule rule : infos) {
			ids.add(rule.id);
		}
		Set<Integer> top = new HashSet<Integer>();
		for (ActivityEvaluateRule rule : infos) {
			if (!ids.contains(rule.parentId)) {
				lv1.add(rule);
				top.add(rule.id);
			}
		}
		for (ActivityEvaluateRule rule : infos) {
			if (top.contains(rule.id)) {
				continue;
			}
			Map<Integer, List<ActivityEvaluateRule>> level = top.contains(rule.parentId) ? lv2 : lv3;
			List<ActivityEvaluateRule> children = level.get(rule.parentId);
			if (children == null) {
				children = new ArrayList<ActivityEvaluateRule>();
				level.put(rule.parentId, children);
			}
			children.add(rule);
		}
	}

	/**
	 * The full mark of a rule: its own, or the sum over the rules under it.
	 */
	private int markOf(ActivityEvaluateRule rule) {
		List<ActivityEvaluateRule> children = lv2.containsKey(rule.id) ? lv2.get(rule.id) : lv3.get(rule.id);
		if (children == null) {
			return rule.markStandard;
		}
		int mark = 0;
		for (ActivityEvaluateRule child : children) {
			mark += markOf(child);
		}
		return mark;
	}

	/**
	 * The points the player got for a rule, added up the same way.
	 */
	private int pointsOf(ActivityEvaluateRule rule) {
		List<ActivityEvaluateRule> children = lv2.containsKey(rule.id) ? lv2.get(rule.id) : lv3.get(rule.id);
		if (children == null) {
			Integer point = pointsMap.get(rule.id);
			return point == null ? 0 : point;
		}
		int points = 0;
		for (ActivityEvaluateRule child : children) {
			points += pointsOf(child);
		}
		return points;
	}

	@Override
	public int getGroupCount() {
		return lv1.size();
	}

	/**
	 * One nested list for a top rule with rules under it, none otherwise.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return lv2.containsKey(lv1.get(groupPosition).id) ? 1 : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return lv1.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return lv2.get(lv1.get(groupPosition).id);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.eva_set_item, null);
			holder.desc = (TextView) convertView.findViewById(R.id.desc);
			holder.add = (TextView) convertView.findViewById(R.id.add);
			holder.delete = (TextView) convertView.findViewById(R.id.delete);
			holder.update = (TextView) convertView.findViewById(R.id.update);
			holder.point = (EditText) convertView.findViewById(R.id.point);
			holder.arrow = convertView.findViewById(R.id.arrow);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final ActivityEvaluateRule info = lv1.get(groupPosition);
		boolean hasChildren = lv2.containsKey(info.id);
		String number = groupPosition < NUMBERS.length ? NUMBERS[groupPosition] : String.valueOf(groupPosition + 1);
		holder.desc.setText(number + "、" + info.evaluateTitle + (info.desc == null ? "" : "：" + info.desc) + "(总分："
				+ markOf(info) + ")");
		holder.arrow.setRotation(isExpanded ? 90 : 0);
		holder.arrow.setVisibility(hasChildren ? View.VISIBLE : View.INVISIBLE);

		// A top rule is scored through the rules under it; only one without them takes points.
		holder.point.setFocusable(false);
		holder.point.setOnClickListener(null);
		if (hasChildren) {
			holder.point.setVisibility(View.GONE);
		} else {
			holder.point.setVisibility(View.VISIBLE);
			if (for_point_detail) {
				holder.point.setText(pointsOf(info) + "/" + info.markStandard);
			} else if (for_do_eva) {
				holder.point.setHint("点击打分");
				holder.point.setText(fragment.actions.containsKey("" + info.id) ? fragment.actions.get("" + info.id) : "");
			} else {
				holder.point.setText(info.markStandard > 0 ? info.markStandard + "" : "");
			}
			if (!for_point_detail) {
				holder.point.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						remember(info);
						if (for_do_eva) {
							nestedAdapter(info).doEva(info);
						} else {
							nestedAdapter(info).setPoint(info);
						}
					}
				});
			}
		}

		if (for_do_eva || for_point_detail) {
			holder.add.setVisibility(View.GONE);
			holder.delete.setVisibility(View.GONE);
			holder.update.setVisibility(View.GONE);
		} else {
			// Only a rule without its own points can take rules under it.
			holder.add.setVisibility(info.markStandard == 0 ? View.VISIBLE : View.GONE);
			holder.delete.setVisibility(View.VISIBLE);
			holder.update.setVisibility(View.VISIBLE);
			holder.add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					remember(info);
					fragment.addRulse(0, info.id, 0);
				}
			});
			holder.update.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					remember(info);
					nestedAdapter(info).updateRulse(info);
				}
			});
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.parentId = -1;
					fragment.deal_position = -1;
					delete(info.id);
				}
			});
		}
		return convertView;
	}

	/**
	 * After a change to a top rule, that rule is opened again with none of its rules open.
	 */
	private void remember(ActivityEvaluateRule info) {
		fragment.parentId = info.id;
		fragment.deal_position = -1;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ActivityEvaluateRule info = lv1.get(groupPosition);
		CustomExpandableListView expandableListView = new CustomExpandableListView(mContext);
		expandableListView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		expandableListView.setGroupIndicator(null);
		EvaRulesSecondExpanableAdapter adapter = new EvaRulesSecondExpanableAdapter(mContext, lv2, lv3, info.id,
				expandableListView);
		adapter.setFragment(fragment);
		expandableListView.setAdapter(adapter);
		// Indents the nested level under its top rule.
		expandableListView.setPadding(40, 0, 0, 0);
		if (fragment != null && fragment.parentId == info.id && fragment.deal_position >= 0
				&& fragment.deal_position < adapter.getGroupCount()) {
			expandableListView.expandGroup(fragment.deal_position);
		}
		return expandableListView;
	}

	/**
	 * The nested adapter of a top rule, whose dialogs (points, scoring, renaming) serve the top
	 * rule too.
	 */
	private EvaRulesSecondExpanableAdapter nestedAdapter(ActivityEvaluateRule info) {
		EvaRulesSecondExpanableAdapter adapter = new EvaRulesSecondExpanableAdapter(mContext, lv2, lv3, info.id,
				listView);
		adapter.setFragment(fragment);
		return adapter;
	}

	/**
	 * Deletes the rule on the server; on success the fragment loads the rules again.
	 */
	private void delete(int id) {
		SokeApi.loadData("activity/evaluate/deleteRule", new RequestParams("rule.id", id), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						fragment.getRulse();
					} else {
						ToastUtils.show("操作失败");
					}
				} catch (Exception e) {
					ToastUtils.show("操作失败");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	class Holder {
		TextView desc, add, delete, update;
		EditText point;
		View arrow;
	}
}
