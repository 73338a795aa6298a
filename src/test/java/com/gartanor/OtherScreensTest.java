/*
 * Starts screens directly with Robolectric and checks what each one does. The two Facebook post
 * screens, given a logged-in user and wall post data in preferences, must raise their toasts. The
 * graph demo's content view must draw five lines. One wall screen stays open, while the
 * notification screen finishes at once.
 */
package com.gartanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.gartanor.facebook.FacebookPostImageActivity;
import com.gartanor.facebook.FacebookPostWorkOutActivity;
import com.gartanor.graphview.GraphViewDemo;
import com.gartanor.graphview.LineGraphView;
import com.gartanor.preferences.Preferences;
import com.gartanor.types.NotificationActivity;
import com.gartanor.wall.LemonWall;
import com.pritetix.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens that nothing in the app opens, started by their intents. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);

	@After
	public void signOut() {
		// System properties last for the whole JVM, so clearing the account here keeps it out of
		// the next test.
		System.clearProperty("facebook.account");
	}

	@Test
	public void theImageAndWorkoutPostsReachTheFacebookWall() throws Exception {
		Host.logIn("publica");
		System.setProperty("facebook.account", "1006");
		Preferences.setFacebookWallPost(p, "Mi foto de la noche", "Gartanor", "http://www.login-service.example/engine/foto/1",
				"Nivel 2", "http://www.sample-site.example");
		Robolectric.buildActivity(FacebookPostImageActivity.class).setup();
		Host.toast(app.getString(R.string.msg_fb_entry_posted));
		Robolectric.buildActivity(FacebookPostWorkOutActivity.class).setup();
		// The second screen's toast is awaited by count rather than by text: at least one more
		// toast after the first screen's.
		Host.until(() -> org.robolectric.shadows.ShadowToast.shownToastCount() >= 2);
		assertTrue(Preferences.getFacebookID(p).equals("1006"));
	}

	@Test
	public void theGraphDemoDrawsItsLine() {
		GraphViewDemo demo = Robolectric.buildActivity(GraphViewDemo.class).setup().get();
		View graph = ((ViewGroup) demo.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(graph instanceof LineGraphView);
		// The view is measured and laid out at exactly 300 by 200; without this it has zero size
		// when drawn.
		graph.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		graph.layout(0, 0, 300, 200);
		final int[] lines = new int[1];
		// This canvas counts drawLine calls instead of drawing, so the assertion checks the number
		// of lines, not pixels.
		graph.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
				lines[0]++;
			}
		});
		assertEquals(5, lines[0]);
	}

	@Test
	public void lemonWallOpensAndTheNotificationScreenCloses() {
		assertTrue(!Robolectric.buildActivity(LemonWall.class).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(NotificationActivity.class).setup().get().isFinishing());
	}
}
