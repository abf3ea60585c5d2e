/*
 * Checks the full-screen photo viewer in two ways. In the first, it is reached from a seeded
 * three-photo post through the feed and the detail page. In the second, it is started directly
 * with two images and then recreated. collect gathers the photo cells, and selected tells which
 * page dot is highlighted. Together they show that the viewer opens on the tapped photo, moves its
 * dot with the page and finishes when the shown photo is tapped.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.polites.android.GestureImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.models.JFBImage;
import cn.weldatec.ui.widget.PostImageViewItem;

/** Job 13: a post's photo opens the full-screen viewer, which pages through them and closes on a tap. */
public class PhotoViewActivityTest extends AppTestBase {

	/**
	 * Stops at each PostImageViewItem without looking inside it, so each photo cell is counted
	 * once, in depth-first order.
	 */
	private static void collect(View view, List<View> out) {
		if (view instanceof PostImageViewItem) {
			out.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static boolean selected(LinearLayout dots, int i) {
		// Drawables loaded from one resource share a constant state, so equal states mean the dot
		// shows selected_point.
		return ((ImageView) dots.getChildAt(i)).getDrawable().getConstantState()
				== dots.getResources().getDrawable(R.drawable.selected_point).getConstantState();
	}

	@Test
	public void aPhotoOfThePostOpensTheViewer() throws Exception {
		String other = server.login("sinaweibo", "p1", "小红");
		StringBuilder attachs = new StringBuilder("[");
		for (int i = 1; i <= 3; i++) {
			// Builds a JSON array of three attachments, p1 to p3, with commas only between
			// entries, for the doThread call.
			attachs.append(i > 1 ? "," : "").append("{\"path\":\"202401/thread/p").append(i)
					.append(".jpg\",\"name\":\"p.jpg\",\"type\":\"image/jpg\",\"size\":1}");
		}
		server.call(other, "doThread", "forum_type", "talk", "content", "三张照片", "created_time",
				String.valueOf(System.currentTimeMillis() / 1000), "attachs", attachs + "]");

		MainActivity main = signIn("p2", "小明");
		waitFor("the post in the feed", () -> texts(main.getWindow().getDecorView()).contains("三张照片"));
		ListView feed = ((PullToRefreshListView) main.findViewById(R.id.ptr_listview)).getRefreshableView();
		// The position equals the header count, so this taps the first data row, which is the
		// seeded post.
		feed.performItemClick(null, feed.getHeaderViewsCount(), 0);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		List<View> photos = new ArrayList<View>();
		collect(detail.findViewById(R.id.listView), photos);
		assertEquals(3, photos.size());

		photos.get(1).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(PhotoViewActivity.class.getName(), intent.getComponent().getClassName());
		PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.detail_bigphoto_cloudPhotoView);
		LinearLayout dots = (LinearLayout) viewer.findViewById(R.id.detail_bigphoto_selectedpoint_linearlayout);
		assertEquals(3, pager.getAdapter().getCount());
		// The second photo was tapped, so the viewer opens on index 1 with dot 1 selected.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(3, dots.getChildCount());
		assertTrue(selected(dots, 1) && !selected(dots, 0));

		pager.setCurrentItem(2);
		assertTrue(selected(dots, 2) && !selected(dots, 1));
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The page whose left edge matches the pager's scroll offset is the one on screen;
			// tapping its image closes the viewer.
			if (page.getLeft() == pager.getScrollX()) {
				((ViewGroup) page).getChildAt(0).performClick();
			}
		}
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void theViewerComesBackAfterARotation() throws Exception {
		ArrayList<JFBImage> list = new ArrayList<JFBImage>();
		for (String name : new String[] { "a.jpg", "b.jpg" }) {
			JFBImage image = new JFBImage();
			image.url = server.imageHost() + name;
			list.add(image);
		}
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityNavigation.startPhoto(from, list, 1);
		ActivityController<PhotoViewActivity> c = Robolectric.buildActivity(PhotoViewActivity.class,
				shadowOf(from).getNextStartedActivity()).setup();
		// Recreating the activity, as after a rotation, must keep page 1 and rebuild the zoomable
		// image view.
		c.recreate();
		ViewPager pager = (ViewPager) c.get().findViewById(R.id.detail_bigphoto_cloudPhotoView);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(((ViewGroup) pager.getChildAt(0)).getChildAt(0) instanceof GestureImageView);
	}
}
