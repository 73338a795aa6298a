/*
 * A JUnit test run by Robolectric that calls Host.server and then picks an intent: the package's
 * launch intent, or the class named by the activity property. With a user set, it fills and clicks
 * the Login form, opens the intent that Host.started returns for that activity, and shows that
 * screen if no activity was named. open builds an activity and runs the main looper for a while.
 * show prints every visible non-empty text and draws the decor view into target/screenshot.png.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gartanor.Host;
import com.gartanor.login.Login;
import com.pritetix.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, in Robolectric, against the stub server: the manifest's
 * launcher activity, or the one that -Dactivity= names. With -Duser= and -Dpassword= it first logs
 * in through the Login screen and lets the wall open, then opens the named activity (or stays on
 * the wall). Prints what the screen shows and writes it to target/screenshot.png.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host.server();
		String name = System.getProperty("activity", "");
		// An empty activity property means the package's launch intent; otherwise the named class
		// is set directly.
		Intent intent = name.isEmpty()
				? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pritetix")
				: new Intent().setClassName("com.pritetix", name);
		if (!System.getProperty("user", "").isEmpty()) {
			// setup runs the lifecycle through resume, so the form's views exist before text is
			// typed into them.
			Login login = Robolectric.buildActivity(Login.class).setup().get();
			((EditText) login.findViewById(R.id.txtuser)).setText(System.getProperty("user"));
			((EditText) login.findViewById(R.id.txtpass)).setText(System.getProperty("password", ""));
			login.findViewById(R.id.button_login_user).performClick();
			Intent wall = Host.started(login);
			Activity opened = open(wall);
			// With no activity named, the screen reached after login is the one shown.
			if (name.isEmpty()) {
				show(opened);
				return;
			}
		}
		show(open(intent));
	}

	private static Activity open(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// Fifty rounds of idling the main looper with 20 ms sleeps, about a second in all, so
		// posted work and results from other threads land before the screen is read.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return activity;
	}

	private static void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen of " + activity.getClass().getName() + ":");
		print(root, "  ");
		// At least 1x1, because createBitmap rejects a zero size when the decor view has no size.
		Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/screenshot.png");
	}

	private static void print(View view, String indent) {
		// A hidden view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only non-empty texts are printed, all at the same indent, since the indent is passed
		// down unchanged.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
