/*
 * Loads one user's public profile from the server and fills a fixed profile layout with it.
 * getLayoutId reads the user tag from the launching intent, and initBarTint binds the views and
 * then starts the request. The request callback parses the response into info and calls
 * setPageInfo, which renders each section. Sections are the avatar and name, labels, joined and
 * followed organisations, alliances, resources and journals. Every list section is hidden when its
 * list is empty, and shows at most four entries in slots that already exist in the layout and are
 * addressed by child index.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.UserDetailPageInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class UserDetailPageUI extends BaseActivity implements View.OnClickListener {

	/**
	 * Tag of the profile being shown, taken from the launching intent and sent as the only request
	 * parameter.
	 */
	private String user_stag;
	private RelativeLayout title_bar;
	private ImageView surface;
	private RoundedImageView icon;
	private HorizontalScrollView lables;
	private TextView name;
	private ImageView auth_tag;
	private TextView userStag;
	private TextView location;
	private TextView desc;
	private TextView more_org;
	private TextView more_union;
	private TextView more_focus;
	private TextView more_res;
	private TextView more_journal;
	private LinearLayout join_org_item;
	private LinearLayout join_union_item;
	private LinearLayout focus_org_item;
	private LinearLayout res_list_item;
	private LinearLayout journal_list_item;

	/**
	 * Parsed response; null until the request succeeds. setPageInfo dereferences it without
	 * checks, so it may only run after onSuccess assigns it.
	 */
	private UserDetailPageInfo info;

	/**
	 * Child 0 to 3 of each of these three groups is an item cell (image at index 0, name at index
	 * 1), and child 4 is hidden whenever the section has data.
	 */
	private ViewGroup org_join;
	private ViewGroup union_join;

	private ViewGroup org_focus;
	/**
	 * Each holds two row LinearLayouts of two RelativeLayout cells, and every cell has icon, title
	 * and description at child indices 0, 1 and 2.
	 */
	private ViewGroup resources;
	private ViewGroup journals;
	private ViewGroup controlor;

	@Override
	public int getLayoutId() {
		// Stored here because getUserInfo sends it. getLayoutId must therefore have run before
		// initBarTint triggers the request, or the field is still null when the parameters are
		// built.
		user_stag = getIntent().getStringExtra("user_stag");
		return R.layout.user_detail_ui;
	}

	@Override
	protected void initBarTint() {
		// The title bar is read by position: child 0 is the title text and child 2 is shown and
		// wired to onClick. onClick only finishes for R.id.back, so that child must carry that id
		// for the tap to close the page.
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("主页");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		surface = (ImageView) findViewById(R.id.surface);
		icon = (RoundedImageView) findViewById(R.id.icon);
		lables = (HorizontalScrollView) findViewById(R.id.lables);
		name = (TextView) findViewById(R.id.name);
		auth_tag = (ImageView) findViewById(R.id.auth_tag);
		userStag = (TextView) findViewById(R.id.user_stag);
		location = (TextView) findViewById(R.id.location);
		desc = (TextView) findViewById(R.id.desc);

		more_org = (TextView) findViewById(R.id.more_org);
		more_union = (TextView) findViewById(R.id.more_union);
		more_focus = (TextView) findViewById(R.id.more_focus);
		more_res = (TextView) findViewById(R.id.more_res);
		more_journal = (TextView) findViewById(R.id.more_journal);

		join_org_item = (LinearLayout) findViewById(R.id.join_org_item);
		join_union_item = (LinearLayout) findViewById(R.id.join_union_item);
		focus_org_item = (LinearLayout) findViewById(R.id.focus_org_item);
		res_list_item = (LinearLayout) findViewById(R.id.res_list_item);
		journal_list_item = (LinearLayout) findViewById(R.id.journal_list_item);

		// These are cast only to ViewGroup because setPageInfo uses nothing beyond getChildAt on
		// them.
		org_join = (ViewGroup) findViewById(R.id.org_join);
		union_join = (ViewGroup) findViewById(R.id.union_join);
		org_focus = (ViewGroup) findViewById(R.id.org_focus);
		resources = (ViewGroup) findViewById(R.id.resources_list);
		journals = (ViewGroup) findViewById(R.id.journals);
		controlor = (ViewGroup) findViewById(R.id.controlor);

		// Called last so that every view field is bound before the callback can reach setPageInfo.
		getUserInfo();
	}

	private void getUserInfo() {
		// Posts the user tag under the key basicUser.user_stag. The handler runs once the response
		// arrives, after initBarTint has returned.
		SokeApi.loadData("getUserInFoToNew.html", new RequestParams(
				"basicUser.user_stag", user_stag),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The try covers parsing and rendering. A null sub-object or list in the
						// response throws inside setPageInfo, which shows the data-error toast and
						// leaves the sections before it already filled.
						try {
							info = GsonUtils.fromJson(
									responseBody, UserDetailPageInfo.class);
							UserDetailPageUI.this.setPageInfo();
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("数据错误");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable throwable) {
						// On failure info stays null and the views keep whatever the layout
						// defines.
						ToastUtils.show("网络异常");
					}

				});
	}

	/**
	 * Renders info section by section in a fixed order. A section is shown only when its list is
	 * non-empty, and at most four entries are displayed because every loop runs over a fixed 0 to
	 * 3 range.
	 */
	private void setPageInfo() {
		// The avatar URI is built from the file path, tag and picture name, and ImageLoader loads
		// it into icon without blocking this method.
		ImageLoader.getInstance().displayImage(
				Utils.getHeaderUri(info.basicUserTo.file_path,
						info.basicUserTo.user_stag, info.basicUserTo.personPic),
				icon, ImageLoaderOptionUtils.journal_options);
		name.setText(info.basicUserTo.display_name);
		userStag.setText("尚课号 " + info.basicUserTo.user_stag);
		desc.setText(info.basicUserTo.introduction);

		// The tag is only ever made visible here. When none of the four conditions holds, it keeps
		// the visibility set in the layout.
		if (info.basicUserTo.org_states == 1
				|| "b".equals(info.basicUserTo.states)
				|| "a".equals(info.basicUserTo.states)
				|| "f".equals(info.basicUserTo.states)) {
			auth_tag.setVisibility(View.VISIBLE);
		}

		// Only null hides the location; an empty string is still shown as a blank line.
		if (info.basicUserTo.location_place == null) {
			location.setVisibility(View.GONE);
		} else {
			location.setText(info.basicUserTo.location_place);
		}

		// Label views are appended to the scroll view's inner container without removing old ones,
		// so each further call to setPageInfo adds another full set.
		if (info.lableTag11.size() > 0) {
			TLog.log("info.lableTag11.size()=" + info.lableTag11.size());
			lables.setVisibility(View.VISIBLE);

			for (int i = 0; i < info.lableTag11.size(); i++) {
				TextView lab = (TextView) View.inflate(this,
						R.layout.lable_item, null);
				lab.setText(info.lableTag11.get(i).lable);
				// The scroll view's child 0 must be a LinearLayout, since labels are added to it
				// and not to the scroll view itself.
				LinearLayout conten = (LinearLayout) lables.getChildAt(0);
				conten.addView(lab);
			}
		} else {
			lables.setVisibility(View.GONE);
		}

		// Joined organisations. For example, with two entries cells 0 and 1 get names, cells 2 and
		// 3 become GONE so the row closes up, and cell 4 is GONE as well.
		if (info.orgInfoToList.size() > 0) {
			join_org_item.setVisibility(View.VISIBLE);
			// more_org is hidden even when there are more than four entries. Entries past the
			// fourth are never shown anywhere.
			more_org.setVisibility(View.GONE);
			org_join.getChildAt(4).setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < info.orgInfoToList.size()) {
					LinearLayout item = (LinearLayout) org_join.getChildAt(i);
					((RoundedImageView) item.getChildAt(0))
							.setImageResource(R.drawable.detail_page_default_org);
					TextView b_name = (TextView) item.getChildAt(1);
					b_name.setText(info.orgInfoToList.get(i).org_name);
				} else {
					org_join.getChildAt(i).setVisibility(View.GONE);
				}
			}
		} else {
			join_org_item.setVisibility(View.GONE);
		}

		// Same slot rules as the organisation section, using alliance_name and the alliance
		// placeholder image.
		if (info.orgAllianceToList.size() > 0) {
			join_union_item.setVisibility(View.VISIBLE);
			more_union.setVisibility(View.GONE);
			union_join.getChildAt(4).setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < info.orgAllianceToList.size()) {
					LinearLayout item = (LinearLayout) union_join.getChildAt(i);
					((RoundedImageView) item.getChildAt(0))
							.setImageResource(R.drawable.detail_page_default_union);
					TextView b_name = (TextView) item.getChildAt(1);
					b_name.setText(info.orgAllianceToList.get(i).alliance_name);
				} else {
					union_join.getChildAt(i).setVisibility(View.GONE);
				}
			}
		} else {
			join_union_item.setVisibility(View.GONE);
		}

		// Followed organisations, filled exactly like the joined ones.
		if (info.orgInfoToAttentionList.size() > 0) {
			focus_org_item.setVisibility(View.VISIBLE);
			more_focus.setVisibility(View.GONE);
			org_focus.getChildAt(4).setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < info.orgInfoToAttentionList.size()) {
					LinearLayout item = (LinearLayout) org_focus.getChildAt(i);
					((RoundedImageView) item.getChildAt(0))
							.setImageResource(R.drawable.detail_page_default_org);
					TextView b_name = (TextView) item.getChildAt(1);
					b_name.setText(info.orgInfoToAttentionList.get(i).org_name);
				} else {
					org_focus.getChildAt(i).setVisibility(View.GONE);
				}
			}
		} else {
			focus_org_item.setVisibility(View.GONE);
		}

		// Resources go into a 2×2 grid. A list of size 1 to 4 fills that many cells in row order,
		// and a longer list is cut to its first four.
		if (info.resourceList.size() > 0) {
			res_list_item.setVisibility(View.VISIBLE);
			more_res.setVisibility(View.GONE);
			// the resource grid has two rows with two cells each
			for (int i = 0; i < 4; i++) {
				LinearLayout item1 = (LinearLayout) resources.getChildAt(0);
				LinearLayout item2 = (LinearLayout) resources.getChildAt(1);
				// The second row collapses when there are two entries or fewer, so no row is left
				// laid out with both cells invisible.
				if(info.resourceList.size() < 3){
					item2.setVisibility(View.GONE);
				}
				// res1 and res2 are the first row, res3 and res4 the second, and loop index i
				// fills cell i + 1.
				RelativeLayout res1 = (RelativeLayout) item1.getChildAt(0);
				RelativeLayout res2 = (RelativeLayout) item1.getChildAt(1);
				RelativeLayout res3 = (RelativeLayout) item2.getChildAt(0);
				RelativeLayout res4 = (RelativeLayout) item2.getChildAt(1);
				// Trace for three resources: cases 0 to 2 fill res1, res2 and res3, case 3 makes
				// res4 INVISIBLE, and row two stays visible because the size is not below 3.
				switch (i) {
				case 0:
					if (info.resourceList.size() > 0) {
						RoundedImageView icon = (RoundedImageView) res1
								.getChildAt(0);
						// Types are matched by exact string. A null or unknown type falls through
						// to the final else and gets the generic icon, the same as the explicit 其他
						// branch.
						if ("word文档".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_word);
						} else if ("表格".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_excle);
						} else if ("文本".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_txt);
						} else if ("幻灯片".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_ppt);
						} else if ("音频".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_audio);
						} else if ("视频".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_video);
						} else if ("网页".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_html);
						} else if ("其他".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_other);
						} else if ("pdf文档".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_pdf);
						} else if ("图片".equals(info.resourceList.get(i).resource_type)
								|| "02".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_pic);
						} else {
							icon.setImageResource(R.drawable.detail_page_res_other);
						}
						TextView name = (TextView) res1.getChildAt(1);
						TextView desc = (TextView) res1.getChildAt(2);
						// The alias wins whenever it is non-null, even if it is empty; otherwise
						// res_name is shown.
						name.setText(info.resourceList.get(i).alias_name == null ? info.resourceList
								.get(i).res_name
								: info.resourceList.get(i).alias_name);
						// The description prefix is always shown, so a null description leaves
						// just the prefix.
						desc.setText("描述："
								+ (info.resourceList.get(i).res_description == null ? ""
										: info.resourceList.get(i).res_description));
					} else {
						// INVISIBLE rather than GONE keeps the empty cell's space, so the filled
						// cell in the same row keeps its position.
						res1.setVisibility(View.INVISIBLE);
					}
					break;
				case 1:
					if (info.resourceList.size() > 1) {
						RoundedImageView icon = (RoundedImageView) res2
								.getChildAt(0);
						if ("word文档".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_word);
						} else if ("表格".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_excle);
						} else if ("文本".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_txt);
						} else if ("幻灯片".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_ppt);
						} else if ("音频".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_audio);
						} else if ("视频".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_video);
						} else if ("网页".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_html);
						} else if ("其他".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_other);
						} else if ("pdf文档".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_pdf);
						} else if ("图片".equals(info.resourceList.get(i).resource_type)
								|| "02".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_pic);
						} else {
							icon.setImageResource(R.drawable.detail_page_res_other);
						}
						TextView name = (TextView) res2.getChildAt(1);
						TextView desc = (TextView) res2.getChildAt(2);
						name.setText(info.resourceList.get(i).alias_name == null ? info.resourceList
								.get(i).res_name
								: info.resourceList.get(i).alias_name);
						desc.setText("描述："
								+ (info.resourceList.get(i).res_description == null ? ""
										: info.resourceList.get(i).res_description));
					} else {
						res2.setVisibility(View.INVISIBLE);
					}
					break;
				case 2:
					if (info.resourceList.size() > 2) {
						RoundedImageView icon = (RoundedImageView) res3
								.getChildAt(0);
						if ("word文档".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_word);
						} else if ("表格".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_excle);
						} else if ("文本".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_txt);
						} else if ("幻灯片".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_ppt);
						} else if ("音频".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_audio);
						} else if ("视频".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_video);
						} else if ("网页".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_html);
						} else if ("其他".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_other);
						} else if ("pdf文档".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_pdf);
						} else if ("图片".equals(info.resourceList.get(i).resource_type)
								|| "02".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_pic);
						} else {
							icon.setImageResource(R.drawable.detail_page_res_other);
						}
						TextView name = (TextView) res3.getChildAt(1);
						TextView desc = (TextView) res3.getChildAt(2);
						name.setText(info.resourceList.get(i).alias_name == null ? info.resourceList
								.get(i).res_name
								: info.resourceList.get(i).alias_name);
						desc.setText("描述："
								+ (info.resourceList.get(i).res_description == null ? ""
										: info.resourceList.get(i).res_description));
					} else {
						res3.setVisibility(View.INVISIBLE);
					}
					break;
				case 3:
					if (info.resourceList.size() > 3) {
						RoundedImageView icon = (RoundedImageView) res4
								.getChildAt(0);
						if ("word文档".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_word);
						} else if ("表格".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_excle);
						} else if ("文本".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_txt);
						} else if ("幻灯片".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_ppt);
						} else if ("音频".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_audio);
						} else if ("视频".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_video);
						} else if ("网页".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_html);
						} else if ("其他".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_other);
						} else if ("pdf文档".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_pdf);
						} else if ("图片".equals(info.resourceList.get(i).resource_type)
								|| "02".equals(info.resourceList.get(i).resource_type)) {
							icon.setImageResource(R.drawable.detail_page_res_pic);
						} else {
							icon.setImageResource(R.drawable.detail_page_res_other);
						}
						TextView name = (TextView) res4.getChildAt(1);
						TextView desc = (TextView) res4.getChildAt(2);
						name.setText(info.resourceList.get(i).alias_name == null ? info.resourceList
								.get(i).res_name
								: info.resourceList.get(i).alias_name);
						desc.setText("描述："
								+ (info.resourceList.get(i).res_description == null ? ""
										: info.resourceList.get(i).res_description));
					} else {
						res4.setVisibility(View.INVISIBLE);
					}
					break;
				default:
					break;
				}
			}
		} else {
			res_list_item.setVisibility(View.GONE);
		}

		// Same 2×2 slot rules as resources, including the second row collapsing for two or fewer
		// entries. Every cell gets the default journal image and only the title.
		if (info.journals.size() > 0) {
			journal_list_item.setVisibility(View.VISIBLE);
			more_journal.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				LinearLayout item1 = (LinearLayout) journals.getChildAt(0);
				LinearLayout item2 = (LinearLayout) journals.getChildAt(1);
				if(info.journals.size() < 3) {
					item2.setVisibility(View.GONE);
				}
				RelativeLayout res1 = (RelativeLayout) item1.getChildAt(0);
				RelativeLayout res2 = (RelativeLayout) item1.getChildAt(1);
				RelativeLayout res3 = (RelativeLayout) item2.getChildAt(0);
				RelativeLayout res4 = (RelativeLayout) item2.getChildAt(1);
				switch (i) {
				case 0:
					if (info.journals.size() > 0) {
						RoundedImageView icon = (RoundedImageView) res1
								.getChildAt(0);
						icon.setImageResource(R.drawable.detail_page_default_journal);
						TextView name = (TextView) res1.getChildAt(1);
						TextView desc = (TextView) res1.getChildAt(2);
						// Journals show only their title; the icon is always the default journal
						// image.
						name.setText(info.journals.get(i).title);
						// In cell 0 the description view is removed from the layout, while cells 1
						// to 3 below only make it INVISIBLE, so its space is kept there.
						desc.setVisibility(View.GONE);
					} else {
						res1.setVisibility(View.INVISIBLE);
					}
					break;
				case 1:
					if (info.journals.size() > 1) {
						RoundedImageView icon = (RoundedImageView) res2
								.getChildAt(0);
						icon.setImageResource(R.drawable.detail_page_default_journal);
						TextView name = (TextView) res2.getChildAt(1);
						TextView desc = (TextView) res2.getChildAt(2);
						name.setText(info.journals.get(i).title);
						desc.setVisibility(View.INVISIBLE);
					} else {
						res2.setVisibility(View.INVISIBLE);
					}
					break;
				case 2:
					if (info.journals.size() > 2) {
						RoundedImageView icon = (RoundedImageView) res3
								.getChildAt(0);
						icon.setImageResource(R.drawable.detail_page_default_journal);
						TextView name = (TextView) res3.getChildAt(1);
						TextView desc = (TextView) res3.getChildAt(2);
						name.setText(info.journals.get(i).title);
						desc.setVisibility(View.INVISIBLE);
					} else {
						res3.setVisibility(View.INVISIBLE);
					}
					break;
				case 3:
					if (info.journals.size() > 3) {
						RoundedImageView icon = (RoundedImageView) res4
								.getChildAt(0);
						icon.setImageResource(R.drawable.detail_page_default_journal);
						TextView name = (TextView) res4.getChildAt(1);
						TextView desc = (TextView) res4.getChildAt(2);
						name.setText(info.journals.get(i).title);
						desc.setVisibility(View.INVISIBLE);
					} else {
						res4.setVisibility(View.INVISIBLE);
					}
					break;
				default:
					break;
				}
			}
		} else {
			journal_list_item.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		// Only the back id is handled; a click from any other view falls to default and does
		// nothing.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}

	}

}
