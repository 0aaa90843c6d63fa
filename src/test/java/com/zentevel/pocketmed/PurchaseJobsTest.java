/*
 * Tests buying packages with the store answers forced. BillingService.setPurchaseAnswer and
 * IAPActivity.setError are static switches that the market activities read; after each test they
 * are reset to a cancel answer and no error. A purchase goes from a package row, through a
 * confirmation alert, to a market activity started by hand, whose result is then handed back to
 * the package screen. The market activities finish with result 1 once a purchase is stored, 2 on
 * the default cancel answer, and 3 in the error cases shown.
 */
package com.zentevel.pocketmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.feelingk.iap.IAPActivity;
import com.zentevel.pocketmed.Consts.ResponseCode;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 4 (choose and buy packages), 5 (Google's market) and 6 (T store). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
	static final int KRAE2006_ROW = 2; // the rows follow the keys' order: ijphn2009, ijphn2010, krae2006, ...
	/**
	 * The key that follows krae2006 in that order.
	 */
	static final int KRAE2007_ROW = 3;
	SharedAppState app;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = (SharedAppState) RuntimeEnvironment.getApplication();
	}

	@After
	public void unpaidAgain() {
		// Static state outlives a test, so a paying answer left set here would make the next
		// test's first purchase succeed.
		BillingService.setPurchaseAnswer(ResponseCode.RESULT_USER_CANCELED);
		IAPActivity.setError(0, 0);
	}

	/** Taps the locked package, confirms, and runs the market activity to its end. */
	static Activity buyKrae2007(PackageSelectActivity packages) throws Exception {
		Host.tapRow(packages, R.id.packageselectlist, KRAE2007_ROW);
		// Tapping a locked row opens a confirmation, and its positive button starts the market
		// activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent request = shadowOf(packages).getNextStartedActivity();
		Activity market = Host.start(request);
		Host.idle();
		// Robolectric does not return activity results on its own. This line hands the market's
		// code and intent to the package screen's onActivityResult, which refreshes the rows.
		shadowOf(packages).receiveResult(request, shadowOf(market).getResultCode(), shadowOf(market).getResultIntent());
		return market;
	}

	static Intent purchase(Class<?> market) {
		// The productID is the package name of the key, upper-cased, matching what the package
		// screen sends.
		return new Intent(RuntimeEnvironment.getApplication(), market).putExtra("key", "arrange_package_krae2009")
				.putExtra("productID", "KRAE2009");
	}

	static Activity run(Class<?> market) throws Exception {
		Activity activity = Host.start(purchase(market));
		Host.idle();
		return activity;
	}

	static void assertFinishedWith(int result, Activity market) {
		assertTrue(market.isFinishing());
		assertEquals(result, shadowOf(market).getResultCode());
		assertEquals("arrange_package_krae2009", shadowOf(market).getResultIntent().getStringExtra("key"));
	}

	@Test
	public void choosingPackagesTogglesABoughtOneAndSendsALockedOneToTheMarket() throws Exception {
		QuestionArrangeActivity arrange = Host.tab(Host.tabs(), 0);
		Host.tap(arrange, "arrange_package");
		PackageSelectActivity packages = Host.next(arrange);
		List<CustomListItem> rows = Host.rows(packages, R.id.packageselectlist);
		assertEquals(10, rows.size());
		assertEquals("대한내과 2006년", rows.get(KRAE2006_ROW).Text);
		assertEquals("대한내과 2007년 (미구입)", rows.get(KRAE2007_ROW).Text);
		assertTrue(rows.get(KRAE2006_ROW).isChecked);

		Host.tapRow(packages, R.id.packageselectlist, KRAE2006_ROW);
		// The rows list fetched earlier already shows the change, because the tap updates the same
		// item objects the adapter holds.
		assertFalse(rows.get(KRAE2006_ROW).isChecked);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("arrange_package_krae2006", true));

		Activity market = buyKrae2007(packages);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.CAPTION_PURCHASE_CONFIRM_TITLE), shadowOf(confirm).getTitle());
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("대한내과 2007년 문제 패키지를 3,000원에 구입하시겠습니까?"));
		assertEquals(GoogleMarketActivity.class, market.getClass());
		assertEquals("KRAE2007", market.getIntent().getStringExtra("productID"));
		// With the default cancel answer, the market returns 2 and stores nothing, so the row
		// keeps its unbought suffix.
		assertEquals(2, shadowOf(market).getResultCode());
		assertEquals("대한내과 2007년 (미구입)", Host.rows(packages, R.id.packageselectlist).get(KRAE2007_ROW).Text);
		assertFalse(CurrentStateContainer.isPurchased(app, "arrange_package_krae2007"));

		BillingService.setPurchaseAnswer(ResponseCode.RESULT_OK);
		// A paid answer returns 1 and stores the purchase. The refreshed row loses its suffix and
		// is checked.
		assertEquals(1, shadowOf(buyKrae2007(packages)).getResultCode());
		assertTrue(CurrentStateContainer.isPurchased(app, "arrange_package_krae2007"));
		CustomListItem bought = Host.rows(packages, R.id.packageselectlist).get(KRAE2007_ROW);
		assertEquals("대한내과 2007년", bought.Text);
		assertTrue(bought.isChecked);
	}

	@Test
	public void googleMarketFinishesUnpaidAsCanceledOrFailedAndADeliveredOrEarlierPurchaseAsCompleted() throws Exception {
		assertFinishedWith(2, run(GoogleMarketActivity.class));
		BillingService.setPurchaseAnswer(ResponseCode.RESULT_ERROR);
		assertFinishedWith(3, run(GoogleMarketActivity.class));
		assertFalse(CurrentStateContainer.isPurchased(app, "arrange_package_krae2009"));

		BillingService.setPurchaseAnswer(ResponseCode.RESULT_OK);
		assertFinishedWith(1, run(GoogleMarketActivity.class));
		BillingService.setPurchaseAnswer(ResponseCode.RESULT_USER_CANCELED);
		// Only create runs here, yet the activity already finishes with 1. The purchase stored
		// just above decides the outcome despite the cancel answer.
		Activity again = org.robolectric.Robolectric.buildActivity(GoogleMarketActivity.class,
				purchase(GoogleMarketActivity.class)).create().get();
		assertFinishedWith(1, again);
	}

	@Test
	public void tStoreFinishesUnpaidAsCanceledShowsItsErrorsAndTakesTheLimitErrorAsCompleted() throws Exception {
		assertFinishedWith(2, run(TStoreActivity.class));

		IAPActivity.setError(2001, 4);
		Activity store = run(TStoreActivity.class);
		// With this error set, the activity stays open and shows the error as an alert. Only the
		// alert's positive button finishes it.
		assertFalse(store.isFinishing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("사용기간이 만료 되었습니다. 계속 이용을 원하시는 경우 재구매가 필요합니다.", shadowOf(error).getMessage());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFinishedWith(3, store);

		IAPActivity.setError(2002, 15);
		// This other error is treated like a paid purchase and finishes with 1.
		assertFinishedWith(1, run(TStoreActivity.class));
	}
}
