package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.detail.MyRescourcesChoiceUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

/**
 * Tab "我的资源" of SourcePagerAdapter: the user's resource lists (uploaded, collected, friends',
 * followed organisations'), each opening MyRescourcesChoiceUI with its position as "flag". The
 * page has no list request of its own, so loading and reLoad do nothing.
 */
public class MyResourcesChoices extends BasePagerFragment {

	/**
	 * Index order is MyRescourcesChoiceUI's flag order and must stay in step with its titles.
	 */
	private String[] choices = { "上传的资源", "收藏的资源", "好友资源", "关注机构资源" };
	private ListView choice_list;

	@Override
	protected View initView() {
		rootView = View.inflate(getActivity(), R.layout.my_choices, null);
		choice_list = (ListView) rootView.findViewById(R.id.choices);
		choice_list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.my_choices_item, choices));
		choice_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), MyRescourcesChoiceUI.class);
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
