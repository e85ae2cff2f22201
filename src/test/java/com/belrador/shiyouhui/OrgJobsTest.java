package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.CreateOrgUI;
import com.belrador.shiyouhui.ui.activity.detail.MyOrganizUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgnazitionDetailUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import backend.Row;

/**
 * The organization jobs J81–J89, each through the app's own screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OrgJobsTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	/**
	 * Signs in and opens Mine → 机构 (MyOrganizUI).
	 */
	static ActivityController<MyOrganizUI> openOrgs(String stag, String password) throws Exception {
		AppCenterUI main = TestEnv.signIn(stag, password);
		TestEnv.tab(main, 2).findViewById(R.id.myorganiz).performClick();
		return Robolectric.buildActivity(MyOrganizUI.class, TestEnv.started(MyOrganizUI.class)).setup();
	}

	/**
	 * Creates an org on CreateOrgUI, opened by 创建机构 on MyOrganizUI, and comes back to the list
	 * as the app does (the result, then the list screen starts again). Returns the org's row.
	 */
	static Row createOrg(ActivityController<MyOrganizUI> orgs, String name, String comments) throws Exception {
		((RelativeLayout) orgs.get().findViewById(R.id.title_bar)).getChildAt(1).performClick();
		ShadowActivity.IntentForResult toCreate = shadowOf(orgs.get()).getNextStartedActivityForResult();
		orgs.pause().stop();
		CreateOrgUI create = Robolectric.buildActivity(CreateOrgUI.class, toCreate.intent).setup().get();
		((EditText) create.findViewById(R.id.org_name)).setText(name);
		((EditText) create.findViewById(R.id.org_des)).setText(comments);
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.sure), "创建机构成功");
		assertTrue(create.isFinishing());
		shadowOf(orgs.get()).receiveResult(toCreate.intent, shadowOf(create).getResultCode(), null);
		orgs.restart().start().resume();
		return TestEnv.first("orgs", "org_name", name);
	}

	/**
	 * Shows that page of MyOrganizUI and waits until its list holds an org of that name.
	 */
	static OrgnazitionInfo.OrgInfoToList waitForOrg(MyOrganizUI orgs, int page, final String name) throws Exception {
		orgs.pager.setCurrentItem(page);
		final BasePagerFragment<?> list = (BasePagerFragment<?>) orgs.adapter.pagers[page];
		final OrgnazitionInfo.OrgInfoToList[] found = new OrgnazitionInfo.OrgInfoToList[1];
		TestEnv.idleUntil(name + " on page " + page, new TestEnv.Condition() {
			@Override
			public boolean holds() {
				for (Object item : list.list) {
					if (name.equals(((OrgnazitionInfo.OrgInfoToList) item).org_name)) {
						found[0] = (OrgnazitionInfo.OrgInfoToList) item;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/**
	 * Opens the org's detail screen from the row of that page's list, as the list does on a tap.
	 */
	static OrgnazitionDetailUI openDetail(MyOrganizUI orgs, int page, String name) throws Exception {
		waitForOrg(orgs, page, name);
		BasePagerFragment<?> list = (BasePagerFragment<?>) orgs.adapter.pagers[page];
		for (int i = 0; i < list.list.size(); i++) {
			if (name.equals(((OrgnazitionInfo.OrgInfoToList) list.list.get(i)).org_name)) {
				shadowOf(list.listView.getRefreshableView()).performItemClick(i + 1);
			}
		}
		Intent toDetail = TestEnv.started(OrgnazitionDetailUI.class);
		return Robolectric.buildActivity(OrgnazitionDetailUI.class, toDetail).setup().get();
	}

	@Test
	public void j85_createAnOrgAndEditIt() throws Exception {
		String stag = TestEnv.newUser("郑老师", "pass85", TestEnv.newPhone());
		ActivityController<MyOrganizUI> orgs = openOrgs(stag, "pass85");
		Row org = createOrg(orgs, "郑州第一实验学校", "一所学校");
		assertEquals(stag, org.str("user_stag"));
		assertEquals("2", org.str("join_type"));
		assertTrue(TestEnv.first("orgMembers", "org_id", org.id(), "user_stag", stag).is("roleIds", "5"));
		assertEquals("郑老师", waitForOrg(orgs.get(), 0, "郑州第一实验学校").display_name);

		// managed orgs: 修改 opens CreateOrgUI with the org
		OrgnazitionDetailUI detail = openDetail(orgs.get(), 1, "郑州第一实验学校");
		detail.findViewById(R.id.btn2).performClick();
		Intent toEdit = shadowOf(detail).getNextStartedActivityForResult().intent;
		CreateOrgUI edit = Robolectric.buildActivity(CreateOrgUI.class, toEdit).setup().get();
		assertEquals("机构修改", ((TextView) ((RelativeLayout) edit.findViewById(R.id.title_bar)).getChildAt(0)).getText());
		((EditText) edit.findViewById(R.id.org_name)).setText("郑州第二实验学校");
		TestEnv.clickAndWaitForToast(edit.findViewById(R.id.sure), "修改成功");
		assertEquals("郑州第二实验学校", TestEnv.first("orgs", "id", org.id()).str("org_name"));
		assertNotNull(org.get("org_no"));
	}
}
