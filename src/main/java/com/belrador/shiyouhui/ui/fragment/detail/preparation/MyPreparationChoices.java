package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.detail.MyPreparationChoiceUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

/**
 * Tab "我的备课" of PreparationAdapter: the kinds of the user's own preparation work. Each entry
 * opens MyPreparationChoiceUI with its position as "flag" (0 备课本, 1 集体备课, 2 公开备课,
 * 3 我的教材, 4 学情分析). The page has no list request of its own, so loading and reLoad do
 * nothing.
 */
public class MyPreparationChoices extends BasePagerFragment {

	/**
	 * Index order is MyPreparationChoiceUI's flag order and must stay in step with its titles.
	 */
	private String[] choices = { "备课本", "集体备课", "公开备课", "我的教材", "学情分析" };
	private ListView choice_list;

	@Override
	protected View initView() {
		rootView = View.inflate(getActivity(), R.layout.my_choices, null);
		choice_list = (ListView) rootView.findViewById(R.id.choices);
		choice_list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.my_choices_item, choices));
		choice_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), MyPreparationChoiceUI.class);
				intent.putExtra("flag", position);
				// Request 1: MyPreparationChoiceUI answers 2 when the user chose to join a
				// preparation group.
				startActivityForResult(intent, 1);
			}
		});
		return rootView;
	}

	@Override
	public void initData() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// "加入备课组" in MyPreparationChoiceUI: move the tab pager to page 2 (我的备课组), as
		// PreparationFragment does for the same choice. The page view sits directly in the pager.
		if (requestCode == 1 && resultCode == 2 && rootView != null) {
			ViewParent parent = rootView.getParent();
			if (parent instanceof ViewPager) {
				((ViewPager) parent).setCurrentItem(2);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
