package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

/**
 * A "我的…" tab that lists the kinds of the user's own items. Each entry opens choiceUI with its
 * position as "flag", so the order of choices is choiceUI's flag order. The page has no list
 * request of its own, so loading and reLoad do nothing.
 */
public abstract class MyChoicesFragment extends BasePagerFragment {

	private String[] choices;
	private Class<?> choiceUI;
	private ListView choice_list;

	protected MyChoicesFragment(String[] choices, Class<?> choiceUI) {
		this.choices = choices;
		this.choiceUI = choiceUI;
	}

	@Override
	protected View initView() {
		rootView = View.inflate(getActivity(), R.layout.my_choices, null);
		choice_list = (ListView) rootView.findViewById(R.id.choices);
		choice_list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.my_choices_item, choices));
		choice_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), choiceUI);
				intent.putExtra("flag", position);
				openChoice(intent);
			}
		});
		return rootView;
	}

	/**
	 * Opens the chosen entry's screen.
	 */
	protected void openChoice(Intent intent) {
		startActivity(intent);
	}

	@Override
	public void initData() {
	}
}
