/*
 * Activity that only supplies the lesson file list layout; initBarTint does nothing.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

/**
 * 授课文件列表
 */
public class TeachLessonFileListUI extends BaseActivity {

	@Override
	public int getLayoutId() {

		return R.layout.teach_lesson_files_list_ui;
	}

	@Override
	protected void initBarTint() {
		
	}

}
