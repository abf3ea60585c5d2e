/*
 * A Robolectric test of the weight chart, which opens from the calendar screen's chart button. It
 * seeds a starting weight and three later readings, then checks the chart's drawn header, point
 * rings and date labels. It then taps the right edge to show the newest day and checks that the
 * curve survives activity recreation. `draw` reads back what the chart drew through the shadow
 * canvas, and `tap` sends a down-up pair at mid-height.
 */
package cn.weldatec.ui.activity;

import static cn.weldatec.ui.activity.CalendarWeightActivityTest.at;
import static cn.weldatec.ui.activity.CalendarWeightActivityTest.recordWeight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.ui.widget.calendarcard.CalendarCardPager;
import cn.weldatec.ui.widget.chart.LineChart;

/** Job 30: the weight curve, opened from the calendar's chart button. */
public class WeightChartActivityTest extends AppTestBase {

	/** Draws the chart and returns what it drew: its texts, one a line, and the circle count. */
	private static String draw(LineChart chart) {
		// The chart must already be laid out, because `Bitmap.createBitmap` rejects a zero width
		// or height; the test asserts a positive width first.
		Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		StringBuilder sb = new StringBuilder();
		// Each text drawn is followed by a newline, so a check such as "04/15\n" matches only a
		// complete label.
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			sb.append(drawn.getDrawnTextEvent(i).text).append('\n');
		}
		return sb.append("circles ").append(drawn.getCirclePaintHistoryCount()).toString();
	}

	private static void tap(LineChart chart, float x) {
		long t = SystemClock.uptimeMillis();
		float y = chart.getHeight() / 2f;
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void chartDrawsWeightsAndShowsTappedDay() throws Exception {
		String session = server.login("sinaweibo", "chart1", "小刚");
		// The four weights are in grams: 66000 on 2024-03-10, then 65300, 64800 and 64500. The
		// newest, 64500, is 64.5 kg.
		server.call(session, "doThread", "forum_type", "weight", "content", "", "current_weight", "66000",
				"target_weight", "55000", "created_time", String.valueOf(at(2024, 3, 10)));
		recordWeight(session, 65300, at(2024, 3, 20));
		recordWeight(session, 64800, at(2024, 4, 2));
		recordWeight(session, 64500, at(2024, 4, 15));
		final CalendarWeightActivity calendar = CalendarWeightActivityTest.openCalendar(signIn("chart1", "小刚"));
		// The calendar loads the records asynchronously; the test waits for its pager to hold 2
		// pages before opening the chart.
		waitFor("the weights", () -> ((CalendarCardPager) calendar.findViewById(R.id.calendarCard1)).getAdapter().getCount() == 2);

		calendar.findViewById(R.id.btn_show_chart).performClick();
		Intent next = shadowOf(calendar).getNextStartedActivity();
		assertEquals(WeightChartActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<WeightChartActivity> c = Robolectric.buildActivity(WeightChartActivity.class, next).setup();
		WeightChartActivity chartActivity = c.get();
		LineChart chart = (LineChart) chartActivity.findViewById(R.id.chart1);
		assertTrue(chart.getWidth() > 0);

		String drawn = draw(chart);
		assertTrue(drawn, drawn.startsWith("当前体重64kg，目标体重55kg\n"));
		// Four weights, each drawn as a ring; the newest days are in view.
		assertTrue(drawn, drawn.endsWith("circles 8"));
		assertTrue(drawn, drawn.contains("04/15\n"));

		// Tapping x = width − 1 hits the far right, where the newest point, 2024/04/15 at 64.5 kg,
		// is drawn.
		tap(chart, chart.getWidth() - 1);
		drawn = draw(chart);
		assertTrue(drawn, drawn.contains("2024/04/15\n") && drawn.contains("64.5kg\n"));
		// a rotation keeps the curve
		c.recreate();
		drawn = draw((LineChart) c.get().findViewById(R.id.chart1));
		assertTrue(drawn, drawn.contains("04/15\n"));
	}
}
