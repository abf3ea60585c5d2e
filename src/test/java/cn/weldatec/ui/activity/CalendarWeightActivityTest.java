/*
 * Seeds weight records on the test server, signs in, taps the diary circle and builds the calendar
 * activity it starts. The tests then read the pager's month cards. Each enabled cell tagged with a
 * CardGridItem is mapped by its day of month, and its visible texts are compared. The arrows page
 * between months with records; with no records, or with a failed reply, only the current month is
 * shown.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.network.JFBHttpClient;
import cn.weldatec.ui.widget.calendarcard.CalendarCard;
import cn.weldatec.ui.widget.calendarcard.CalendarCardPager;
import cn.weldatec.ui.widget.calendarcard.CardGridItem;

/** Job 29: the weight calendar, opened from the diary circle. */
public class CalendarWeightActivityTest extends AppTestBase {

	/**
	 * clear() drops the current time's fields, month is one-based here and zero-based in Calendar,
	 * and noon keeps the day away from its edges; at(2024, 3, 10) is noon on 10 March 2024 local
	 * time, in seconds.
	 */
	static long at(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, 12, 0);
		return c.getTimeInMillis() / 1000;
	}

	/** Records a weight (grams) on a day, as the record screen posts it. */
	static void recordWeight(String session, int grams, long time) {
		// Weights are in grams: 64800 shows as 64.8 in the day's cell.
		server.call(session, "doThread", "forum_type", "weight", "content", "", "current_weight",
				String.valueOf(grams), "created_time", String.valueOf(time));
	}

	/** Taps the diary circle and opens the screen it starts. */
	static CalendarWeightActivity openCalendar(MainActivity main) {
		// Robolectric only records the activity the tap starts, so it is built here from that
		// intent.
		main.findViewById(R.id.circleProgressBar).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(CalendarWeightActivity.class.getName(), next.getComponent().getClassName());
		CalendarWeightActivity calendar = Robolectric.buildActivity(CalendarWeightActivity.class, next).setup().get();
		// The weights are asked for 100 ms after the view is built.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return calendar;
	}

	/** The cells of the days of that month on its page: day of month -> cell. */
	private static Map<Integer, View> days(CalendarCardPager pager, int month) {
		// A pager can hold cards for several months, so only cards showing the given month are
		// searched; month - 1 converts to Calendar's zero-based month.
		Map<Integer, View> days = new HashMap<Integer, View>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			CalendarCard card = (CalendarCard) pager.getChildAt(i);
			if (card.getDateDisplay().get(Calendar.MONTH) == month - 1) {
				collect(card, days);
			}
		}
		return days;
	}

	private static void collect(View v, Map<Integer, View> days) {
		// Only enabled cells tagged with a CardGridItem count, and a later cell with the same day
		// number replaces an earlier one in the map.
		if (v.getTag() instanceof CardGridItem && v.isEnabled()) {
			days.put(((CardGridItem) v.getTag()).getDayOfMonth(), v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), days);
			}
		}
	}

	private static String month(int year, int month) {
		// at gives seconds, so it is scaled to milliseconds, and the default locale matches the
		// format the title is compared with.
		return new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(at(year, month, 1) * 1000);
	}

	@Test
	public void calendarOpensOnNewestMonthWithDayWeights() throws Exception {
		String session = server.login("sinaweibo", "cal1", "小红");
		// Two records in March and two in April 2024 should give exactly two pages.
		recordWeight(session, 66000, at(2024, 3, 10));
		recordWeight(session, 65300, at(2024, 3, 20));
		recordWeight(session, 64800, at(2024, 4, 2));
		recordWeight(session, 64500, at(2024, 4, 15));
		CalendarWeightActivity calendar = openCalendar(signIn("cal1", "小红"));

		final CalendarCardPager pager = (CalendarCardPager) calendar.findViewById(R.id.calendarCard1);
		TextView title = (TextView) calendar.findViewById(R.id.cardTitle);
		View left = calendar.findViewById(R.id.card_btn_left), right = calendar.findViewById(R.id.card_btn_right);
		// Waits for both pages and all 30 days of April, since the reply arrives asynchronously.
		waitFor("the weights", () -> pager.getAdapter().getCount() == 2 && days(pager, 4).size() == 30);
		// Page 1 is the newer month, which the calendar opens on.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(month(2024, 4), title.getText().toString());
		assertEquals(View.VISIBLE, left.getVisibility());
		// The newest page hides the right arrow but keeps its space.
		assertEquals(View.INVISIBLE, right.getVisibility());
		Map<Integer, View> april = days(pager, 4);
		// Day 2 is the first April record: the day number, then 64800 g as 64.8.
		assertEquals("2\n64.8\n", texts(april.get(2)));
		assertEquals("15\n64.5\n", texts(april.get(15)));
		// Day 16 has no record, so it shows only its number.
		assertEquals("16\n", texts(april.get(16)));
		// The page's own day (the first record of the month) is highlighted, not May 2nd after it.
		assertTrue(april.get(2).isSelected());

		// Idling lets the page change update the title and the arrows.
		left.performClick();
		shadowOf(calendar.getMainLooper()).idle();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(month(2024, 3), title.getText().toString());
		assertEquals(View.INVISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		assertEquals("20\n65.3\n", texts(days(pager, 3).get(20)));
		// On the first page a left tap does nothing: the index stays 0.
		left.performClick();
		assertEquals(0, pager.getCurrentItem());
		right.performClick();
		shadowOf(calendar.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(month(2024, 4), title.getText().toString());
	}

	@Test
	public void newUserAndFailedReplyShowThisMonthAlone() throws Exception {
		MainActivity main = signIn("cal2", "新人");
		final CalendarWeightActivity calendar = openCalendar(main);
		final CalendarCardPager pager = (CalendarCardPager) calendar.findViewById(R.id.calendarCard1);
		// A user with no records still gets a single card whose weights are set once the empty
		// reply is taken.
		waitFor("the empty reply", () -> pager.getChildCount() == 1 && ((CalendarCard) pager.getChildAt(0)).getWeights() != null);
		assertEquals(1, pager.getAdapter().getCount());
		assertFalse(calendar.findViewById(R.id.card_btn_left).isShown());
		assertFalse(calendar.findViewById(R.id.card_btn_right).isShown());
		Calendar now = Calendar.getInstance();
		// Every day of the current month is present as an enabled cell.
		assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH), days(pager, now.get(Calendar.MONTH) + 1).size());

		// A server that answers the command with a failure: its message alone is shown.
		JFBHttpClient.BASE_URL = server.baseUrl() + "x";
		// Resetting makes the toast count below cover only this second opening.
		ShadowToast.reset();
		final CalendarWeightActivity failed = openCalendar(main);
		waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
		shadowOf(failed.getMainLooper()).idle();
		// Exactly one toast: the failure's message, and nothing else.
		assertEquals(1, ShadowToast.shownToastCount());
		// A failed reply still leaves one page for the current month.
		assertEquals(1, ((CalendarCardPager) failed.findViewById(R.id.calendarCard1)).getAdapter().getCount());
		assertFalse(failed.findViewById(R.id.card_btn_left).isShown());
	}

	@Test
	public void aMonthEndingOnSundayShowsNoRowOfTheNextMonth() throws Exception {
		// March 2024 ends on Sunday the 31st, which closes the last row.
		recordWeight(server.login("sinaweibo", "cal3", "小红"), 66000, at(2024, 3, 10));
		CalendarWeightActivity calendar = openCalendar(signIn("cal3", "小红"));
		final CalendarCardPager pager = (CalendarCardPager) calendar.findViewById(R.id.calendarCard1);
		// All 31 March days must be enabled cells before the row is checked.
		waitFor("March 2024", () -> days(pager, 3).size() == 31);
		// Sunday the 31st ends the last row: no days of April follow it.
		assertTrue(texts(pager.getChildAt(0)).endsWith("\n31\n"));
	}
}
