/*
 * Supplies three tab titles and three fragments, one per listening list, to ContentBaseAdapter,
 * and forwards a filter choice to the fragment of the current tab. The fragments are created once
 * with the adapter, so change acts on the same instances that getPagers returns.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrador.shiyouhui.ui.fragment.detail.listen.ListenableLessons;
import com.belrador.shiyouhui.ui.fragment.detail.listen.ListeneRecordLessons;
import com.belrador.shiyouhui.ui.fragment.detail.listen.MyListenFragment;

public class ListenAdapter extends ContentBaseAdapter {

	/**
	 * Titles and fragments are paired by index, so both arrays must keep the same order.
	 */
	private String[] prepareTabs = {"可听课列表", "我发布的听课", "听课记录"};
	private Fragment[] preparePagers = {new ListenableLessons(), new MyListenFragment(), new ListeneRecordLessons()};

	public ListenAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public String[] getTabs() {
		return prepareTabs;
	}

	@Override
	public Fragment[] getPagers() {
		return preparePagers;
	}

	/**
	 * currentItem picks the fragment by index, and select_position becomes its select value. When
	 * the value is unchanged the method returns without calling reLoad, so repeating a choice
	 * sends no request. Indexes outside 0 to 2 do nothing.
	 */
	public void change(int currentItem, int select_position) {
		switch(currentItem){
		case 0:
			if(((ListenableLessons)preparePagers[0]).select == select_position){
				return;
			}
			((ListenableLessons)preparePagers[0]).select = select_position;
			((ListenableLessons)preparePagers[0]).reLoad();
			break;
		case 1:
			if(((MyListenFragment)preparePagers[1]).select == select_position){
				return;
			}
			((MyListenFragment)preparePagers[1]).select = select_position;
			((MyListenFragment)preparePagers[1]).reLoad();
			break;
		case 2:
			if(((ListeneRecordLessons)preparePagers[2]).select == select_position){
				return;
			}
			((ListeneRecordLessons)preparePagers[2]).select = select_position;
			((ListeneRecordLessons)preparePagers[2]).reLoad();
			break;
		}
	}

}
