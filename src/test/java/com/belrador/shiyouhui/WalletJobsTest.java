package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.MyAccountUI;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import backend.BackendServer;
import backend.Row;
import backend.WalletRoutes;

/**
 * The wallet jobs J93–J99, each through the app's own screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WalletJobsTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	/**
	 * Puts money on a user's balance in the store (no screen makes money: Alipay never pays).
	 */
	static void give(String stag, double tokens) {
		synchronized (BackendServer.get().store) {
			TestEnv.user("user_stag", stag).put("tokens", tokens);
		}
	}

	@Test
	public void j93_accountShowsBalanceAndHistory() throws Exception {
		String stag = TestEnv.newUser("钱老师", "pass93", TestEnv.newPhone());
		String other = TestEnv.newUser("孙老师", "pass93", TestEnv.newPhone());
		give(stag, 50);
		synchronized (BackendServer.get().store) {
			WalletRoutes.pay(BackendServer.get().store, stag, other, 12.5, "DOWNLOAD", null,
					Row.of("type", WalletRoutes.DOWNLOAD, "resource_type", "课件", "alias_name", "分数"));
		}
		AppCenterUI main = TestEnv.signIn(stag, "pass93");
		final View mine = TestEnv.tab(main, 2);
		TestEnv.idleUntil("the balance on the Mine tab", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "37.50".equals(((TextView) mine.findViewById(R.id.mycount)).getText().toString());
			}
		});
		mine.findViewById(R.id.myaccount).performClick();
		final MyAccountUI account = Robolectric.buildActivity(MyAccountUI.class, TestEnv.started(MyAccountUI.class))
				.setup().get();
		TestEnv.idleUntil("the history", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				ListView list = ((PullToRefreshListView) account.findViewById(R.id.listview)).getRefreshableView();
				return list.getAdapter() != null;
			}
		});
		assertEquals("37.50", ((TextView) account.findViewById(R.id.mycount)).getText().toString());
		ListView list = ((PullToRefreshListView) account.findViewById(R.id.listview)).getRefreshableView();
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(1, rows.getCount());
		View row = rows.getView(0, null, list);
		assertEquals("下载课件“分数”", ((TextView) row.findViewById(R.id.type)).getText().toString());
		assertEquals("用户：孙老师", ((TextView) row.findViewById(R.id.owner)).getText().toString());
		assertEquals("-12.5", ((TextView) row.findViewById(R.id.change)).getText().toString());
		assertEquals(12.5, TestEnv.user("user_stag", other).dbl("tokens"), 0.001);
	}
}
