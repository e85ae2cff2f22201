/*
 * Shows how each judge scored one sign-up of an evaluation activity. After the views are set up,
 * getActRules fetches the activity's rule and stores its id as totalPointId. Only then does it
 * call getPointsInfo, which parses every judge's scores by hand and appends them to the points
 * list that PointsAdapter renders. The adapter picks each row's total by matching totalPointId, so
 * the rule request must finish first. Tapping a row's detail view opens EvaActPointDetailUI with
 * that judge's entry.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaActPlayerPointsInfo;
import com.belrador.shiyouhui.bean.EvaActPlayerPointsInfo.EvaActPlayerPoint;
import com.belrador.shiyouhui.bean.EvaActPlayerPointsInfo.EvaActPlayerPoint.Fraction;
import com.belrador.shiyouhui.bean.EvaRulesInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class EvaActPlayerPointsUI extends BaseActivity implements OnClickListener{

	private RelativeLayout title_bar;
	private ListView list;
	private PointsAdapter adapter;
	private EvaRulesInfo rulesInfo;
	/**
	 * Rule id used as the key of the total score inside each judge's fraction map; it stays 0
	 * until getActRules succeeds.
	 */
	private int totalPointId;
	/**
	 * Backing list shared with the adapter; getPointsInfo only appends to it, so the adapter must
	 * be notified after each change.
	 */
	private List<EvaActPlayerPoint> points=new ArrayList<EvaActPlayerPoint>();
	private int act_id;
	private int sign_id;
	private boolean public_judge;
	@Override
	public int getLayoutId() {
		// The extras are read here, so act_id, sign_id and public_judge keep 0 and false until
		// getLayoutId runs; a missing extra falls back to those defaults and is sent to the server
		// as is.
		act_id=getIntent().getIntExtra("act_id", 0);
		sign_id=getIntent().getIntExtra("sign_id", 0);
		public_judge=getIntent().getBooleanExtra("public_judge", false);
		return R.layout.eva_act_player_points_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar=(RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("得分详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		list=(ListView) findViewById(R.id.list);
		// The adapter wraps this same list object, so later addAll calls show up after
		// notifyDataSetChanged without a new adapter.
		adapter=new PointsAdapter(points, this);
		list.setAdapter(adapter);
		// Starts the request chain: the rule first, then the scores.
		getActRules();
	}
	private void getActRules(){
		RequestParams params = new RequestParams();
		params.put("activity.id", act_id);
		SokeApi.loadData("activity/evaluate/getRule", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						rulesInfo=GsonUtils.fromJson(responseBody, EvaRulesInfo.class);
						// totalPointId must be set before getPointsInfo runs, since getView
						// compares every fraction id against it; a null rule throws here and ends
						// in the catch below.
						totalPointId=rulesInfo.rule.id;
						getPointsInfo();
					}else {
						ToastUtils.show("获取信息失败");
					}
				} catch (Exception e) {
					ToastUtils.show("获取信息失败");
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}
	private void getPointsInfo(){
		RequestParams params = new RequestParams();
		params.put("sign.id", sign_id);
		SokeApi.loadData("activity/evaluate/fractionDetail", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						EvaActPlayerPointsInfo info=new EvaActPlayerPointsInfo();
						// The body is parsed with org.json rather than GsonUtils, and the nested
						// entries are built as inner-class instances through info.new and
						// item.new.
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						info.state=jsonObject.getString("state");
						info.fractions=new ArrayList<EvaActPlayerPoint>();
						JSONArray fractionsJSON = jsonObject.getJSONArray("fractions");
						for(int j=0;j<fractionsJSON.length();j++){
							EvaActPlayerPoint item=info.new EvaActPlayerPoint();
							item.fraction=new ArrayList<EvaActPlayerPoint.Fraction>();
							JSONObject pointJSON = (JSONObject)fractionsJSON.get(j);
							item.id=pointJSON.getInt("id");
							item.evaluaterStag=pointJSON.getString("evaluaterStag");
							item.signId=pointJSON.getInt("signId");
							item.displayName=pointJSON.getString("displayName");
							// "fraction" maps rule ids to their scores
							JSONObject fractionJSON = pointJSON.getJSONObject("fraction");
							Iterator<String> keys = fractionJSON.keys();
							while (keys.hasNext()){
								String key = keys.next();
								Fraction fraction=item.new Fraction();
								// Keys and values arrive as strings; one that is not an integer
								// throws NumberFormatException, which the outer catch turns into
								// the failure toast. Example: {"12":"85"} gives a Fraction with id
								// 12 and value 85.
								fraction.id=Integer.valueOf(key);
								fraction.value=Integer.valueOf(fractionJSON.getString(key));
								item.fraction.add(fraction);
							}
							info.fractions.add(item);
						}
						// Items are appended only after the whole array parses, so a failure
						// part-way adds nothing to points.
						points.addAll(info.fractions);
						adapter.notifyDataSetChanged();
					}else {
						ToastUtils.show("获取信息失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("获取信息失败");
				}
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
	class PointsAdapter extends ListViewBaseAdapter{

		public PointsAdapter(List list, Context mContext) {
			super(list, mContext);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holer = null;
			// A new row view gets a Holder caching its three TextViews; a recycled convertView
			// brings its Holder back through the tag.
			if (convertView == null){
				holer = new Holder();
				convertView = View.inflate(mContext, R.layout.eva_act_player_point_item, null);
				holer.detail=(TextView) convertView.findViewById(R.id.detail);
				holer.name = (TextView) convertView.findViewById(R.id.name);
				holer.point=(TextView) convertView.findViewById(R.id.point);
				convertView.setTag(holer);
			}else{
				holer = (Holder) convertView.getTag();
			}
			final EvaActPlayerPoint point=(EvaActPlayerPoint) list.get(position);
			// the total score is the entry keyed by the rule's own id
			int total=0;
			for (int i = 0; i < point.fraction.size(); i++) {
				if (point.fraction.get(i).id==totalPointId) {
					total= point.fraction.get(i).value;
					break;
				}
			}
			// With public_judge the displayName is shown; otherwise judges are numbered from the
			// row position, so position 0 reads 评委1.
			if (public_judge) {
				holer.name.setText("评委："+point.displayName);
			}else {
				holer.name.setText("评委"+(position+1));
			}
			holer.point.setText("打分："+total);
			// A new listener is set on every bind, so a recycled row opens the entry it now shows,
			// not the one it was first built for.
			holer.detail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(EvaActPlayerPointsUI.this, EvaActPointDetailUI.class);
					intent.putExtra("id", act_id);
					intent.putExtra("point_detail", true);
					// Passing the entry as an extra needs EvaActPlayerPoint to be Serializable or
					// Parcelable; the activity id goes under the key id.
					intent.putExtra("point_info", point);
					startActivity(intent);
				}
			});
			return convertView;
		}
		class Holder{
			TextView name;
			TextView point;
			TextView detail;
		}
	}
}
