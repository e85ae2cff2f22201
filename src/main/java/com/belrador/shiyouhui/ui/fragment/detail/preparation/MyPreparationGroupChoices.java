package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.detail.MyPreparationGroupChoiceUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

/**
 * Tab "我的备课组" of PreparationAdapter: the groups the user manages and the groups the user
 * joined, each opening MyPreparationGroupChoiceUI with its position as "flag". The page has no
 * list request of its own, so loading and reLoad do nothing.
 */
public class MyPreparationGroupChoices extends BasePagerFragment {

	/**
	 * Index order is MyPreparationGroupChoiceUI's flag order: 0 managed, 1 joined.
	 */
	private String[] choices = { "管理的备课组", "加入的备课组" };
	private ListView choice_list;

	@Override
	protected View initView() {
		rootView = View.inflate(getActivity(), R.layout.my_choices, null);
		choice_list = (ListView) rootView.findViewById(R.id.choices);
		choice_list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.my_choices_item, choices));
		choice_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), MyPreparationGroupChoiceUI.class);
				intent.putExtra("flag", position);
				startActivity(intent);
			}
		});
		return rootView;
	}

	@Override
	public void initData() {
	}
}
