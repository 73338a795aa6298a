/*
 * Robolectric tests of the wall's photos tab (index 2, a SmileTab) and map tab (index 4, a
 * MapTab), run against the server reached through Host. Each test logs in a fresh user with one
 * friend counted and network location on. tab(index) builds a new WallActivity, keeps it in the
 * wall field for later tab checks, and returns the current child activity under whatever type the
 * caller expects. Location fixes are fed through the shadow of the system LocationManager, and
 * waits use Host.until.
 */
package com.gartanor.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartanor.Host;
import com.gartanor.adapters.MyPhotoAdapter;
import com.gartanor.adapters.PhotoAdapter;
import com.gartanor.preferences.Preferences;
import com.gartanor.service.gartanorService;
import com.gartanor.types.CustomItemizedOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.pritetix.R;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotosAndMapTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Taken from the application, so simulateLocation on its shadow reaches the listeners that the
	 * tabs and the service register.
	 */
	private final LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private static int n;
	private String nick, id;
	private WallActivity wall;

	@Before
	public void logIn() throws Exception {
		nick = "fotero" + (++n);
		id = Host.logIn(nick);
		Preferences.setNumberFriends(p, "1");
		Host.networkLocation(true);
	}

	/**
	 * The cast is unchecked: a caller asking for the wrong tab type gets a ClassCastException at
	 * its assignment, not here.
	 */
	private <T> T tab(int index) {
		wall = Robolectric.buildActivity(WallActivity.class).setup().get();
		wall.getTabHost().setCurrentTab(index);
		@SuppressWarnings("unchecked")
		T tab = (T) wall.getCurrentActivity();
		return tab;
	}

	private void befriendThePhotographer() throws Exception {
		// Logs in the user fotografo, who already exists on the server, only to learn his id; his
		// photos are the ones the tests expect.
		String photographer = new JSONObject(Host.post("nick", "fotografo", "password", "secreto", "accion", "login")).getString("id");
		// He asks: his own notifications stay what the seed queued (WallActivityTest reads them), as a later
		// one could take the random id of the notice and replace it.
		Host.befriend("fotografo", nick, id, photographer);
	}

	/** The photos tab once its first list (my friends' photos) has arrived. */
	private SmileTab photosTab() throws Exception {
		final SmileTab tab = tab(2);
		Host.until(() -> tab.getListAdapter() instanceof PhotoAdapter);
		return tab;
	}

	/**
	 * Renders the row at the given position with no view to reuse, so every call reads fresh data
	 * from the adapter.
	 */
	private View row(SmileTab tab, int position) {
		return tab.getListAdapter().getView(position, null, tab.getListView());
	}

	@Test
	public void friendsPhotosShowAndTakeOneVoteEach() throws Exception {
		befriendThePhotographer();
		final SmileTab tab = tab(2);
		// The count of 3 is fotografo's photos, visible only once the friendship exists.
		Host.until(() -> tab.getListAdapter() instanceof PhotoAdapter && tab.getListAdapter().getCount() == 3);
		View photo = row(tab, 0);
		assertEquals("fotografo", ((TextView) photo.findViewById(R.id.userName)).getText().toString());
		assertEquals("2026-12-05 23:10:00@Sala Luna", ((TextView) photo.findViewById(R.id.photoInfo)).getText().toString());

		photo.findViewById(R.id.likes).performClick();
		// The like is confirmed on the server by polling the friends' photos for a like count of
		// 1.
		Host.until(() -> Host.post("nick", nick, "password", "secreto", "accion", "fotos_amigos").contains("\"likes\":\"1\""));
		photo.findViewById(R.id.dislikes).performClick();
		// The dislike on the same photo is refused with the failure toast, because each photo
		// takes one vote.
		Host.toast(app.getString(R.string.msg_photo_voted_fail));

		Host.pull(tab.findViewById(R.id.pull_refresh_list));
		Host.until(() -> tab.getListAdapter() instanceof PhotoAdapter
				&& ((TextView) row(tab, 0).findViewById(R.id.likes)).getText().toString().equals("1"));

		// a refresh of my photos leaves the friends' photos shown
		app.sendBroadcast(new Intent("com.gartanor.REFRESHMYPHOTOS"));
		// Running the main looper delivers the broadcast to its receivers; the count staying 3
		// shows the friends' list was not replaced.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(3, tab.getListAdapter().getCount());
	}

	@Test
	public void nearbyPhotosFollowThePhonesFix() throws Exception {
		final SmileTab tab = photosTab();
		// gartanorService is created before switching to the nearby page (t2), so it exists when
		// the fixes are simulated.
		Robolectric.buildService(gartanorService.class).create();
		tab.findViewById(R.id.t2).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(40.4168);
		here.setLongitude(-3.7038);
		shadowOf(location).simulateLocation(here);
		Host.until(() -> tab.getListAdapter() instanceof PhotoAdapter && tab.getListAdapter().getCount() == 3);
		// Latitude 10.0 is far from every photo, so the same list empties to 0.
		here.setLatitude(10.0);
		shadowOf(location).simulateLocation(here);
		Host.until(() -> tab.getListAdapter() instanceof PhotoAdapter && tab.getListAdapter().getCount() == 0);

		// a fix after the user moved on to his own photos leaves them shown
		tab.findViewById(R.id.t3).performClick();
		here.setLatitude(40.4168);
		shadowOf(location).simulateLocation(here);
		// There is no positive state to wait for here, so the test waits 1.5 s of wall time and
		// then checks that the nearby list of 3 did not come back over the user's own photos.
		final long end = System.currentTimeMillis() + 1500;
		Host.until(() -> System.currentTimeMillis() > end);
		assertFalse(tab.getListAdapter() instanceof PhotoAdapter && tab.getListAdapter().getCount() == 3);
	}

	@Test
	public void myPhotosShowTheRollTheVotesOrTheirPlaceholder() throws Exception {
		// A fresh user has no photos, so page t3 shows the placeholder row; the wait checks that
		// the row exists before reading it.
		final SmileTab none = photosTab();
		none.findViewById(R.id.t3).performClick();
		Host.until(() -> none.getListAdapter() != null && none.getListAdapter().getCount() > 0
				&& ((TextView) row(none, 0).findViewById(R.id.lblName)).getText().toString().equals(app.getString(R.string.msg_no_my_photos)));

		// Switching the stored credentials and building a new wall makes fotografo the user, whose
		// own roll has 3 photos.
		Preferences.storeLoginAndPassword(p, "fotografo", "secreto");
		final SmileTab mine = photosTab();
		mine.findViewById(R.id.t3).performClick();
		Host.until(() -> mine.getListAdapter() instanceof MyPhotoAdapter);
		assertEquals(3, mine.getListAdapter().getCount());
		assertEquals("7/10", ((TextView) mine.findViewById(R.id.info_remaining_photos)).getText().toString());
	}

	private static GeoPoint pointOf(MapView map, String venue) {
		// Only the first overlay is searched for markers. If no title matches, null is returned,
		// and map.tap is then handed null.
		CustomItemizedOverlay<?> markers = (CustomItemizedOverlay<?>) map.getOverlays().get(0);
		for (int i = 0; i < markers.size(); i++)
			if (markers.getItem(i).getTitle().equals(venue))
				return markers.getItem(i).getPoint();
		return null;
	}

	/** The names of the markers on the map. */
	private static Set<String> venuesOn(MapView map) {
		Set<String> names = new HashSet<String>();
		// Every overlay on the map must be a CustomItemizedOverlay, or the cast throws; a set is
		// used, so a title on several markers counts once.
		for (Overlay overlay : map.getOverlays())
			for (int i = 0; i < ((CustomItemizedOverlay<?>) overlay).size(); i++)
				names.add(((CustomItemizedOverlay<?>) overlay).getItem(i).getTitle());
		return names;
	}

	@Test
	public void theMapMarksNearVenuesAndMyPositionAndOpensTheirBalloons() throws Exception {
		Host.at(nick, "40.4168", "-3.7038");
		MapTab tab = tab(4);
		final MapView map = (MapView) tab.findViewById(R.id.mapa);
		Host.until(() -> venuesOn(map).size() == 3);
		// The expected span is 1.5 times the latitude gap from the user's 40.4168 to 40.45 in
		// micro-degrees: 0.0332 × 1E6 × 1.5 = 49800, allowed to differ by 2.
		assertEquals((int) ((40.45 - 40.4168) * 1E6 * 1.5), map.getController().getLatitudeSpan(), 2);
		// one listener of the map's own asks for fixes
		assertEquals(1, shadowOf(location).getLocationUpdateListeners().stream()
				.filter(l -> l.getClass().getName().startsWith(MapTab.class.getName())).count());

		// tap returns true only when the point hits a marker; the balloon view is read from the
		// first overlay after each tap.
		assertTrue(map.tap(pointOf(map, "Sala Luna")));
		View balloon = ((CustomItemizedOverlay<?>) map.getOverlays().get(0)).getBalloonView();
		assertEquals("Sala Luna", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());
		assertTrue(map.tap(pointOf(map, "Bar Estrella")));
		balloon = ((CustomItemizedOverlay<?>) map.getOverlays().get(0)).getBalloonView();
		assertEquals(View.GONE, ((ImageView) balloon.findViewById(R.id.venue_stars)).getVisibility());
		assertTrue(map.tap(pointOf(map, "Club Sol")));
		balloon = ((CustomItemizedOverlay<?>) map.getOverlays().get(0)).getBalloonView();
		assertEquals(View.VISIBLE, ((ImageView) balloon.findViewById(R.id.venue_stars)).getVisibility());

		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(40.41);
		here.setLongitude(-3.70);
		shadowOf(location).simulateLocation(here);
		Host.until(() -> venuesOn(map).contains(app.getString(R.string.msg_your_position)));
		// The map recentres on the fix: 40.41 degrees is 40410000 in micro-degrees.
		assertEquals(40410000, map.getController().getCenter().getLatitudeE6());

		// Back on the map tab returns the wall to tab 0, which is why tab() kept the wall.
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.until(() -> wall.getTabHost().getCurrentTab() == 0);
	}

	@Test
	public void noVenuesNearSaysSo() throws Exception {
		// At 10.0, 10.0 no venue is near, so opening the map shows the no-venues toast.
		Host.at(nick, "10.0", "10.0");
		tab(4);
		Host.toast(app.getString(R.string.msg_error_no_venues_found));
	}
}
