/*
 * Shows one parent's second-level evaluation rules as the groups of an expandable list, with each
 * group's third-level rules as its children. One of three modes is fixed at construction: editing
 * the rule tree, scoring when the host is EvaShowFileUI, or showing a player's points when the
 * intent extra point_detail is true. Taps open AlertDialogs. Add, update, set-point and delete
 * send requests through SokeApi and, on an OK reply, call fragment.getRulse() to reload; scoring
 * instead stores the score in fragment.actions and reloads. setFragment must be called before rows
 * are bound, because the click handlers and scoring-mode rendering read and write fields of the
 * fragment.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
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
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class EvaRulesSecondExpanableAdapter extends BaseExpandableListAdapter {

    /**
     * Group rows: the rules found under parentId in the map passed to the constructor.
     */
    private List<ActivityEvaluateRule> lv2;
    /**
     * Child rules keyed by the id of their parent rule, not by group position; the constructor
     * replaces this empty map with the caller's map.
     */
    private Map<Integer, List<ActivityEvaluateRule>> lv3 = new HashMap<Integer, List<ActivityEvaluateRule>>();
    /**
     * True when the host is EvaShowFileUI. Add, delete and update are then hidden, and taps on the
     * point field open doEva instead of setPoint.
     */
    private boolean for_do_eva;
    private ActivityEvaRuleFragment fragment;

    private int parentId;
    private boolean for_point_detail;
    /**
     * Only set in point-detail mode, from the intent extra point_info.
     */
    private EvaActPlayerPointsInfo.EvaActPlayerPoint point_info;
    /**
     * Rule id to the points the player got, filled from point_info.fraction. Rules missing from
     * the map are shown as 0 points.
     */
    private Map<Integer, Integer> pointsMap = new HashMap<Integer, Integer>();
    /**
     * Used only to read each group's expanded state so the arrow can be rotated.
     */
    private ExpandableListView listView;

    private Context mContext;

    public EvaRulesSecondExpanableAdapter(Context context,
                                          Map<Integer, List<ActivityEvaluateRule>> lv2,
                                          Map<Integer, List<ActivityEvaluateRule>> lv3, int parentId, ExpandableListView listView) {
        TLog.log("parentId=" + parentId);
        this.mContext = context;
        // The context is cast to Activity to read its intent, so the constructor needs an Activity
        // context.
        if (((Activity) mContext).getIntent().getBooleanExtra("point_detail", false)) {
            point_info = (EvaActPlayerPointsInfo.EvaActPlayerPoint) ((Activity) mContext).getIntent().getSerializableExtra("point_info");
            // Each fraction entry maps its rule id to its value; if an id repeats, the later entry
            // wins.
            for (int i = 0; i < point_info.fraction.size(); i++) {
                pointsMap.put(point_info.fraction.get(i).id, point_info.fraction.get(i).value);
            }
            for_point_detail = true;
        }
        for_do_eva = context instanceof EvaShowFileUI;
        // The lv2 map must contain parentId, since getGroupCount and getGroup call this list
        // directly.
        this.lv2 = lv2.get(parentId);
        this.lv3 = lv3;
        this.parentId = parentId;
        this.listView = listView;
    }

    public ActivityEvaRuleFragment getFragment() {
        return fragment;
    }

    public void setFragment(ActivityEvaRuleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children are found through the group rule's id, so lv3 must hold an entry for that id.
        return lv3.get(lv2.get(groupPosition).id).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.eva_set_item, null);
            holder.desc = (TextView) convertView.findViewById(R.id.desc);
            holder.add = (TextView) convertView.findViewById(R.id.add);
            holder.delete = (TextView) convertView.findViewById(R.id.delete);
            holder.update = (TextView) convertView.findViewById(R.id.update);
            // Child rows reuse the group layout, with the arrow hidden and the spacer shown to
            // indent them.
            holder.arrow = convertView.findViewById(R.id.arrow);
            holder.arrow.setVisibility(View.GONE);
            if (!for_do_eva) {
                holder.update.setVisibility(View.VISIBLE);
            }
            holder.point = (EditText) convertView.findViewById(R.id.point);
            convertView.findViewById(R.id.space).setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final ActivityEvaluateRule info = (ActivityEvaluateRule) getChild(groupPosition, childPosition);
        // 97 is 'a' in ASCII, so child 0 is labelled "a." and child 2 is labelled "c.".
        char letter = (char) (97 + childPosition);

        // Builds e.g. "a.   title：desc". A null desc drops the "：" part.
        holder.desc.setText("" + letter + ".   " + info.evaluateTitle + (info.desc == null ? ("") : ("：" + info.desc)));
        holder.add.setVisibility(View.GONE);

        holder.delete.setVisibility(View.VISIBLE);

        // A markStandard above 0 means a total has been set. Scoring and point-detail modes append
        // the total to the label, and edit mode puts it in the point field.
        if (info.markStandard > 0) {
            if (for_do_eva) {
                holder.desc.setText("" + letter + ".   " + info.evaluateTitle + (info.desc == null ? ("") : ("：" + info.desc)) + "(总分：" + info.markStandard + ")");
            } else {
                if (for_point_detail) {
                    holder.desc.setText("" + letter + ".   " + info.evaluateTitle + (info.desc == null ? ("") : ("：" + info.desc)) + "(总分：" + info.markStandard + ")");
                }
                holder.point.setText(info.markStandard + "");
            }
        } else {
            // Clears the field because recycled rows may still show another rule's value.
            holder.point.setText("");
        }

        // Keeps the keyboard from opening, so a tap reaches the click listener and opens a dialog.
        holder.point.setFocusable(false);

        if (!for_point_detail) {
            // Hands the fragment the group position and the parent id before the dialog opens.
            holder.point.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fragment.deal_position = groupPosition;
                    fragment.parentId = parentId;
                    if (for_do_eva) {
                        doEva(info);
                    } else {
                        setPoint(info);
                    }
                }
            });
        }

        holder.delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the group has only this one child left, the fragment's parentId is set to
                // -1 and deal_position is not updated.
                if (getChildrenCount(groupPosition) == 1) {
                    fragment.parentId = -1;
                } else {
                    fragment.parentId = parentId;
                    fragment.deal_position = groupPosition;
                }
                delet(info.id);
            }
        });

        // Runs after the markStandard block, so in scoring mode the point field shows the score
        // already entered, keyed by the rule id as a string, or stays empty.
        if (for_do_eva) {
            holder.add.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
            holder.point.setHint("点击打分");
            if (fragment.actions.containsKey("" + info.id)) {
                TLog.log("containsKey");
                TLog.log("info.id=" + info.id);
                TLog.log("childPosition=" + childPosition);
                holder.point.setText(fragment.actions.get("" + info.id));
            } else {
                holder.point.setText("");
            }
        } else {
            holder.update.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fragment.parentId = parentId;
                    fragment.deal_position = groupPosition;
                    updateRulse(info);
                }
            });
        }

        // Point-detail mode runs last and overrides earlier settings. For example, pointsMap 3 and
        // markStandard 5 give "3/5"; an id missing from pointsMap gives "0/5".
        if (for_point_detail) {
            holder.update.setVisibility(View.GONE);
            holder.add.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
            holder.point.setClickable(false);
            holder.point.setFocusable(false);
            holder.point.setVisibility(View.VISIBLE);
            holder.point.setText(String.valueOf(pointsMap.containsKey(info.id) ? pointsMap.get(info.id) : 0) + "/" + info.markStandard);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when lv3 has no list for the group's rule id, so leaf groups have no children.
        return lv3.containsKey(lv2.get(groupPosition).id) ? lv3.get(lv2.get(groupPosition).id).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return lv2.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return lv2.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.eva_set_item, null);
            holder.desc = (TextView) convertView.findViewById(R.id.desc);
            holder.add = (TextView) convertView.findViewById(R.id.add);
            holder.delete = (TextView) convertView.findViewById(R.id.delete);
            holder.point = (EditText) convertView.findViewById(R.id.point);
            holder.update = (TextView) convertView.findViewById(R.id.update);
            holder.arrow = convertView.findViewById(R.id.arrow);
            if (!for_do_eva) {
                holder.update.setVisibility(View.VISIBLE);
            }
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final ActivityEvaluateRule info = (ActivityEvaluateRule) getGroup(groupPosition);
        // The add button is shown only for groups with no total of their own, which are the ones
        // that can take sub-rules.
        if (info.markStandard == 0) {
            holder.add.setVisibility(View.VISIBLE);
        } else {
            holder.add.setVisibility(View.GONE);
        }
        holder.delete.setVisibility(View.VISIBLE);
        //判断 这条记录下是否有lv3 如果有，就把对应的分值显示出来,如果没有，就隐藏分值
        int point_count = 0;
        int point_get = 0;
        // A group with children hides its point field and shows the sum of the children's totals.
        // For example, children of 4 and 6 give "(总分：10)". In point-detail mode it also adds up
        // the player's points for those children.
        if (lv3.containsKey(info.id)) {
            holder.point.setVisibility(View.GONE);
            for (ActivityEvaluateRule rule : lv3.get(info.id)) {
                point_count += rule.markStandard;
                if (for_point_detail) {
                    point_get += pointsMap.containsKey(rule.id) ? pointsMap.get(rule.id) : 0;
                }
            }
            // Groups are numbered from 1, e.g. position 0 is shown as "1)".
            holder.desc.setText((groupPosition + 1) + ")   " + info.evaluateTitle + (info.desc == null ? ("") : ("：" + info.desc)) + "(总分：" + point_count + ")");
        } else {
            // A leaf group in point-detail mode uses the player's points for its own rule id.
            if (for_point_detail) {
                point_get = pointsMap.containsKey(info.id) ? pointsMap.get(info.id) : 0;
            }
            holder.desc.setText((groupPosition + 1) + ")   " + info.evaluateTitle + (info.desc == null ? ("") : ("：" + info.desc)) + "(总分：" + info.markStandard + ")");

            if (info.markStandard > 0) {
                // In scoring mode the total is not pre-filled here; the field is filled from
                // fragment.actions further down.
                if (!for_do_eva) {
                    holder.point.setText(info.markStandard + "");
                }
            } else {
                holder.point.setText("");
            }
            holder.point.setVisibility(View.VISIBLE);
            holder.point.setFocusable(false);
            if (!for_point_detail) {
                // Leaf groups take scores or totals directly. Unlike child rows, this listener
                // sets only deal_position and leaves the fragment's parentId unchanged.
                holder.point.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fragment.deal_position = groupPosition;
                        if (for_do_eva) {
                            doEva(info);
                        } else {

                            setPoint(info);
                        }

                    }
                });
            }
        }


        // The listener is attached on every bind, but the button is only visible for groups with
        // markStandard 0 outside scoring and point-detail modes.
        holder.add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.parentId = parentId;
                fragment.deal_position = groupPosition;
				addRulse(groupPosition);
            }
        });

        // Deleting a group sets neither parentId nor deal_position on the fragment.
        holder.delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                delet(info.id);
            }
        });

        if (for_do_eva) {
            holder.add.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
            holder.point.setHint("点击打分");
            // Same lookup as for child rows: the score typed in doEva, stored under the rule id as
            // a string.
            if (fragment.actions.containsKey("" + info.id)) {
                holder.point.setText(fragment.actions.get("" + info.id));
            } else {
                holder.point.setText("");
            }
        } else {
            holder.update.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fragment.parentId = parentId;
                    fragment.deal_position = groupPosition;
                    updateRulse(info);
                }
            });
        }

        if (for_point_detail) {
            holder.update.setVisibility(View.GONE);
            holder.add.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
            holder.point.setClickable(false);
            holder.point.setFocusable(false);
            holder.point.setVisibility(View.VISIBLE);
            //然后这里 正确的应该是用户得分/总分
            if (lv3.containsKey(info.id)) {
                // Groups with children show the summed player points over the summed totals, e.g.
                // 7 of 10 gives "7/10".
                holder.point.setText(point_get + "/" + point_count);
            } else {
                holder.point.setText(point_get + "/" + info.markStandard);
            }

        }

        // Rotates the arrow 90 degrees while the group is expanded and resets it otherwise,
        // because recycled rows keep their rotation.
        if (listView.isGroupExpanded(groupPosition)) {
            holder.arrow.setRotation(90);
        } else {
            holder.arrow.setRotation(0);
        }
        return convertView;
    }

    /**
     * Cached in each row's tag so recycled rows skip the findViewById lookups.
     */
    class Holder {
        TextView desc, add, delete, update;
        EditText point;
        View arrow;
    }

    /**
     * Sends the rule id to deleteRule. On an OK reply the fragment reloads the rules. A non-OK
     * reply, or an exception while checking it, shows a failure toast, and a request failure shows
     * a network-error toast.
     */
    private void delet(int id) {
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
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                ToastUtils.show("网络异常");
            }
        });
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
     * Creates a new sub-rule under the group's rule: editRule gets point 0 and id 0, which are
     * sent as empty values, and parentId is the group rule's id.
     */
    public void addRulse(final int groupPosition) {
        final ActivityEvaluateRule info = (ActivityEvaluateRule) getGroup(groupPosition);

        View view = View.inflate(mContext, R.layout.dialog_input, null);
        final EditText et = (EditText) view.findViewById(R.id.et);
        final EditText desc = (EditText) view.findViewById(R.id.desc);
        desc.setVisibility(View.VISIBLE);
        et.setHint("输入评价项名称");
        desc.setHint("输入评价项描述");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("添加评价项");
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (TextUtils.isEmpty(et.getText())) {
                    ToastUtils.show("评价项名称不可为空");
                } else {
                    // An empty description is sent as an empty string.
                    editRule(et.getText().toString(), 0, info.id, 0, (TextUtils.isEmpty(desc.getText()) ? "" : desc.getText().toString()));
                }

            }
        });
        builder.show();
    }

    /**
     * Edits the title and description of an existing rule, keeping its total and parent and
     * sending its id.
     */
    public void updateRulse(final ActivityEvaluateRule info) {

        View view = View.inflate(mContext, R.layout.dialog_input, null);
        final EditText et = (EditText) view.findViewById(R.id.et);
        final EditText desc = (EditText) view.findViewById(R.id.desc);
        et.setText(info.evaluateTitle);
        // Prefills both fields with the rule's current title and description.
        desc.setText(info.desc);
        desc.setVisibility(View.VISIBLE);
        et.setHint("输入评价项名称");
        desc.setHint("输入评价项描述");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("添加评价项");
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (TextUtils.isEmpty(et.getText())) {
                    ToastUtils.show("评价项名称不可为空");
                } else {
                    // Resends the rule's current markStandard and parentId so the edit changes
                    // only the title and description.
                    editRule(et.getText().toString(), info.markStandard, info.parentId, info.id, (TextUtils.isEmpty(desc.getText()) ? "" : desc.getText().toString()));
                }

            }
        });
        builder.show();
    }

    /**
     * Shared by add, update and setPoint, and posts to editRule. Any of point, parentId or id that
     * equals 0 is sent as an empty string, so setting a total of 0 sends an empty markStandard. On
     * an OK reply the rules are reloaded.
     */
    private void editRule(String title, int point, int parentId, int id, String desc) {
        RequestParams params = new RequestParams();
        params.put("rule.evaluateTitle", title);
        params.put("rule.desc", desc);
        params.put("rule.markStandard", point == 0 ? "" : point);
        params.put("rule.parentId", parentId == 0 ? "" : parentId);
        params.put("rule.id", id == 0 ? "" : id);
        SokeApi.loadData("activity/evaluate/editRule", params, new AsyncHttpResponseHandler() {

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

    /**
     * Sets a rule's total, keeping its title, description, parent and id. The digits-only key
     * listener limits input to characters that Integer.valueOf can parse.
     */
    public void setPoint(final ActivityEvaluateRule info) {
        View view = View.inflate(mContext, R.layout.dialog_input, null);
        final EditText et = (EditText) view.findViewById(R.id.et);
        et.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        et.setHint("输入评价项分值");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("设定分值");
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (TextUtils.isEmpty(et.getText())) {
                    ToastUtils.show("分值不可为空");
                } else {
                    // Resends all other fields unchanged, with a null description sent as an empty
                    // string.
                    editRule(info.evaluateTitle, Integer.valueOf(et.getText().toString()), info.parentId, info.id, info.desc == null ? "" : info.desc);
                }
            }
        });
        builder.show();
    }

    /**
     * Records a score locally without a server call. An empty entry is rejected, and so is a score
     * above the rule's total: with a total of 10, entering 12 is refused while 10 is accepted.
     */
    public void doEva(final ActivityEvaluateRule info) {
        View view = View.inflate(mContext, R.layout.dialog_input, null);
        final EditText et = (EditText) view.findViewById(R.id.et);
        et.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        et.setHint("输入分数");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(info.evaluateTitle + "(总分" + info.markStandard + ")");
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (TextUtils.isEmpty(et.getText())) {
                    ToastUtils.show("分值不可为空");
                } else {
                    if (Integer.valueOf(et.getText().toString()) > info.markStandard) {
                        ToastUtils.show("分数不可大于总分");
                    } else {
                        // Stores the score under the rule id as a string. getRulse then reloads,
                        // and the redrawn rows read the score back from fragment.actions.
                        fragment.actions.put("" + info.id, et.getText().toString());
                        fragment.getRulse();
                    }

                }
            }
        });
        builder.show();
    }

}
