/*
 * Shows an organisation's account balances and switches an embedded area between two list
 * fragments, one for per-person settings and one for sponsorship records. onCreateView reads the
 * organisation id from the host intent, builds the view once and reuses it, then requests the
 * balance. onClick opens the recharge, withdrawal, transfer and settings screens with that id, and
 * onActivityResult refetches the balance when they return. The tab handlers keep setShowing, the
 * tab colours and the fragment shown in account_content in step.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgAcountInfo;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.OrgAcountSetForPersonRecorderUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgAcountSetForPersonUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgCashUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgRechargeUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgTransferUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class AccountManage extends Fragment implements View.OnClickListener {

	private TextView recharge;
	private TextView cash;
	private TextView transfer;
	private View line;
	private TextView set_list;
	private TextView sponors;
	private TextView add_set;
	private FragmentManager manager;
	private FragmentTransaction transaction;
	private TextView balance;
	private TextView balance_unable;
	private OrgSponedActivity acts;
	private OrgAcountSetForPersonRecorderFragment sets;
	private TextView balance_able;
	private View rootView;
	private int org_id;
	/**
	 * True at start because initView commits the settings fragment first; each tab handler acts
	 * only when the tapped tab is not the one shown, so repeated taps on the current tab do
	 * nothing.
	 */
	private boolean setShowing = true;// 设置列表和赞助记录 列表是否显示

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Read on every onCreateView, so a reused view still uses the current intent; it is -1
		// when the extra is absent, and is passed on to child screens under the key "org_id".
		org_id = getActivity().getIntent().getIntExtra("orgid", -1);
		if(rootView==null){
			rootView = initView();
		}
		// A kept rootView may still be attached to the container of an earlier view creation, and
		// a view can have only one parent, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if(parent!=null){
			parent.removeView(rootView);
		}
		// Runs on every view creation, not only the first, so the balances are refetched whenever
		// the fragment's view is rebuilt.
		initData();
		return rootView;
	}

	
	
	private void initData() {
		RequestParams params = new RequestParams();
		params.put("id", org_id);
		SokeApi.loadData("selectOrgToken", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// Only a response that Utils.isOK accepts is parsed; any exception during
					// parsing or display is printed and the labels keep their earlier text.
					if(Utils.isOK(responseBody)){
						OrgAcountInfo orgAcountInfo = GsonUtils.fromJson(responseBody, OrgAcountInfo.class);
						balance.setText("账户余额（元）："+Utils.get2Number(orgAcountInfo.orgTokenInfo.tokens));
						balance_unable.setText("冻结金额（元）："+Utils.get2Number(orgAcountInfo.orgTokenInfo.frozen));
						// The available amount is the total minus the frozen part, e.g. tokens 100
						// and frozen 30 give 70, formatted by Utils.get2Number.
						balance_able.setText("可用余额（元）："+Utils.get2Number(orgAcountInfo.orgTokenInfo.tokens-orgAcountInfo.orgTokenInfo.frozen));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A failed request leaves the balance labels unchanged.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
			}
		});
	}



	protected View initView() {
		rootView = View.inflate(getActivity(), R.layout.org_acount_manage, null);
		recharge = (TextView) rootView.findViewById(R.id.recharge);
		cash = (TextView) rootView.findViewById(R.id.cash);
		transfer = (TextView) rootView.findViewById(R.id.transfer);
		line = rootView.findViewById(R.id.line);
		set_list = (TextView) rootView.findViewById(R.id.set_list);
		sponors = (TextView) rootView.findViewById(R.id.sponors);
		add_set = (TextView) rootView.findViewById(R.id.add_set);
		
		manager = getFragmentManager();
		balance = (TextView) rootView.findViewById(R.id.balance);
		balance_unable = (TextView) rootView.findViewById(R.id.balance_unable);
		balance_able =(TextView) rootView.findViewById(R.id.balance_able);
		
		// Both tab fragments are created once per view build and reused on every switch.
		sets = new OrgAcountSetForPersonRecorderFragment();
		acts = new OrgSponedActivity();
		
		
		// A committed FragmentTransaction cannot be committed again, so a fresh one is begun for
		// each replace.
		transaction = manager.beginTransaction();
		transaction.replace(R.id.account_content, sets).commit();
		recharge.setOnClickListener(this);
		cash.setOnClickListener(this);
		transfer.setOnClickListener(this);
		set_list.setOnClickListener(this);
		sponors.setOnClickListener(this);
		add_set.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recharge://充值
			Intent intent = new Intent(getActivity(), OrgRechargeUI.class);
			intent.putExtra("org_id", org_id);
			// Request code 1 makes onActivityResult refetch the balance after this screen closes,
			// whatever its result.
			startActivityForResult(intent , 1);
			break;
		
		case R.id.cash:
			//判断机构和个人的认证状态
			
			UserInfo.BasicUserTo userInfo = GlobleContext.getInstance().getInfo().basicUserTo;
			// The user counts as authorised when org_states is 1 or states is "b", "a" or "f";
			// otherwise a toast is shown and no screen opens.
			boolean isAuthedUser = userInfo.org_states==1
					|| "b".equals(userInfo.states)
					|| "a".equals(userInfo.states)
					|| "f".equals(userInfo.states)
					;
			if(!isAuthedUser){
				// The host intent's "auth" extra chooses the message: true says the organisation
				// is not verified, false asks the user to verify themselves first.
				if(getActivity().getIntent().getBooleanExtra("auth", false)){
					ToastUtils.show("该机构未认证，无法提现");
				}else{
					ToastUtils.show("未认证用户无法提现，请您先进行个人认证");	
				}
				
				return;
			}
			Intent intent1 = new Intent(getActivity(), OrgCashUI.class);
			intent1.putExtra("org_id", org_id);
			startActivityForResult(intent1, 1);
			break;
		case R.id.transfer:
			Intent intent2 = new Intent(getActivity(), OrgTransferUI.class);
			intent2.putExtra("org_id", org_id);
			startActivityForResult(intent2 , 1);
			break;
		case R.id.set_list:
			// Switching to settings also shows the row holding add_set and the divider line, both
			// of which the sponsors tab hides.
			if(!setShowing){
			set_list.setBackgroundColor(Color.parseColor("#c3c3c3"));
			set_list.setTextColor(Color.WHITE);
			sponors.setBackgroundColor(Color.WHITE);
			sponors.setTextColor(Color.BLACK);
			setShowing = true;
			transaction = manager.beginTransaction();
			transaction.replace(R.id.account_content, sets).commit();
			
			((View) add_set.getParent()).setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.sponors:
			if(setShowing){
			sponors.setBackgroundColor(Color.parseColor("#c3c3c3"));
			sponors.setTextColor(Color.WHITE);
			set_list.setBackgroundColor(Color.WHITE);
			set_list.setTextColor(Color.BLACK);
			setShowing = false;
			transaction = manager.beginTransaction();
			transaction.replace(R.id.account_content, acts).commit();
			
			((View) add_set.getParent()).setVisibility(View.GONE);
			line.setVisibility(View.GONE);
			}
			break;
		case R.id.add_set://添加设置
			Intent intent3 = new Intent(getActivity(),OrgAcountSetForPersonUI.class);
			intent3.putExtra("org_id", org_id);
			intent3.putExtra("org_name", getActivity().getIntent().getStringExtra("org_name"));
			// Request code 4 is handled in onActivityResult only when the result code is 1, and
			// then the settings list reloads along with the balance.
			startActivityForResult(intent3, 4);
			break;
		case R.id.set:
			Intent intent4 = new Intent(getActivity(),OrgAcountSetForPersonRecorderUI.class);
			intent4.putExtra("org_id", org_id);
			intent4.putExtra("org_name", getActivity().getIntent().getStringExtra("org_name"));
			startActivityForResult(intent4, 1);
			break;
		default:
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 refreshes the balance for any result code, including a cancelled screen.
		if(requestCode==1){
			initData();
		}
		if(requestCode==4&&resultCode==1){
			initData();
			sets.reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
