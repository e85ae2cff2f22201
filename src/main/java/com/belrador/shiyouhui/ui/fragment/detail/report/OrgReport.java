/*
 * Offers five buttons, each opening a different organization report screen. A single onClick
 * switches on the tapped view's id, and no extras are passed to the started screen.
 */
package com.belrador.shiyouhui.ui.fragment.detail.report;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.detail.orgreport.EvaGoupReportItemsUI;
import com.belrador.shiyouhui.ui.activity.detail.orgreport.OrgMemberReportItemsUI;
import com.belrador.shiyouhui.ui.activity.detail.orgreport.OrgPerReportItemsUI;
import com.belrador.shiyouhui.ui.activity.detail.orgreport.OrgReportItemsUI;
import com.belrador.shiyouhui.ui.activity.detail.orgreport.PreGoupReportItemsUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

public class OrgReport extends BasePagerFragment implements View.OnClickListener {

	/**
	 * Each button maps to exactly one report screen in onClick.
	 */
	private Button org_report, org_per_report, pregroup_report,
			evagroup_report, org_member_report;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = View.inflate(getActivity(), R.layout.org_report, null);

		org_report = (Button) rootView.findViewById(R.id.org_report);
		org_per_report = (Button) rootView.findViewById(R.id.org_per_report);
		pregroup_report = (Button) rootView.findViewById(R.id.pregroup_report);
		evagroup_report = (Button) rootView.findViewById(R.id.evagroup_report);
		org_member_report = (Button) rootView
				.findViewById(R.id.org_member_report);

		org_report.setOnClickListener(this);
		org_per_report.setOnClickListener(this);
		pregroup_report.setOnClickListener(this);
		evagroup_report.setOnClickListener(this);
		org_member_report.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onClick(View v) {

		// Each case starts a new screen with a plain Intent, leaving all data loading to that
		// screen.
		switch (v.getId()) {
		case R.id.org_report:
			startActivity(new Intent(getActivity(), OrgReportItemsUI.class));
			break;
		case R.id.org_per_report:
			startActivity(new Intent(getActivity(), OrgPerReportItemsUI.class));
			break;
		case R.id.pregroup_report:
			startActivity(new Intent(getActivity(), PreGoupReportItemsUI.class));
			break;
		case R.id.evagroup_report:
			startActivity(new Intent(getActivity(), EvaGoupReportItemsUI.class));
			break;
		case R.id.org_member_report:
			startActivity(new Intent(getActivity(),
					OrgMemberReportItemsUI.class));
			break;

		// Only the five buttons are registered with this listener, so this branch is not reached
		// from this layout.
		default:
			break;
		}
	}

}
