/*
 * Wraps the app's reads and writes of the default SharedPreferences in static accessors with fixed
 * key strings, so screens and services share one store. A missing string reads as "", and every
 * write commits at once, so the next reader sees it. Besides plain values, the class maps stored
 * codes to drawables and bitmaps, and turns a photo file into Base64 JPEG text. It also parses
 * cached server answers (JSON arrays) back into Event, Flirt, Gift and NotificationMessage lists,
 * giving null or empty results when a cache is missing or unreadable.
 */
package com.gartanor.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import com.gartanor.types.Event;
import com.gartanor.types.Flirt;
import com.gartanor.types.Gift;
import com.gartanor.types.ImageAdapter;
import com.gartanor.types.NotificationMessage;
import com.gartanor.types.Venue;
import com.gartanor.utils.UtilsBitmap;
import com.pritetix.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's stored state, on the default SharedPreferences. The love options share their keys
 * with the preference screen (love_enabled, flirt_sentence, show_avatar).
 */
public class Preferences {

	/**
	 * Holds 24 entries, so getAnimalSentence accepts indexes 0..23 only.
	 */
	private static final String[] ANIMAL_SENTENCES = {
			"Soy un gato callejero: me dejo querer si me invitas a algo",
			"Como buen perro, te seguiré a cualquier garito",
			"Leon de la pista: aqui mando yo",
			"Osito amoroso busca abrazos esta noche",
			"Zorro astuto: adivina que estoy pensando",
			"Mono bailon, ven a seguirme el ritmo",
			"Buho de noche, no duermo hasta el amanecer",
			"Conejito timido, pero solo al principio",
			"Tigre al acecho, cuidado conmigo",
			"Pinguino elegante busca pareja de baile",
			"Delfin simpatico, me encanta charlar",
			"Caballo salvaje, nadie me ata",
			"Koala tranquilo, nos tomamos algo sin prisa",
			"Lobo solitario busca su manada",
			"Panda dormilon, despiertame con una sonrisa",
			"Pulpo cariñoso, tengo abrazos para todos",
			"Aguila que vuela alto, ¿te vienes?",
			"Tortuga lenta, pero siempre llego",
			"Loro charlatan, no paro de hablar",
			"Camaleon: me adapto a cualquier plan",
			"Flamenco presumido, mira que bien bailo",
			"Cocodrilo con buen corazon",
			"Ardilla inquieta, no me quedo quieta",
			"Unicornio unico, como tu" };

	/**
	 * A missing key reads as "", so callers can call length() or equals on the result.
	 * getLastVenueID and getLoveAnimal pass their own defaults instead.
	 */
	private static String get(SharedPreferences p, String key) {
		return p.getString(key, "");
	}

	private static void set(SharedPreferences p, String key, String value) {
		// commit blocks until the change is stored, so each setter writes synchronously on the
		// calling thread before returning.
		p.edit().putString(key, value).commit();
	}

	/**
	 * Values stored with putBoolean must be read back with getBoolean. Reading such a key as a
	 * string throws ClassCastException.
	 */
	private static void setBoolean(SharedPreferences p, String key, boolean value) {
		p.edit().putBoolean(key, value).commit();
	}

	/*************************** credentials and user ***************************/

	public static void storeLoginAndPassword(SharedPreferences p, String user, String pass) {
		// Both credentials go through one editor and one commit, so a reader never sees a new user
		// paired with the old password.
		p.edit().putString("user", user).putString("password", pass).commit();
	}

	/** Log-out stores ("", "") and a Facebook sign-in (nick, ""): neither is logged in. */
	public static boolean isUserAlreadyLogged(SharedPreferences p) {
		// A user who never logged in has neither key, which reads as "", so this also returns
		// false.
		return getUser(p).length() > 0 && getPassword(p).length() > 0;
	}

	/** Clears what was cached from the server, so a stale answer cannot be read again. */
	public static void resetUserData(SharedPreferences p, Context context) {
		// Login, own id, venue, love and Facebook values survive this call. Only the server caches
		// and the notification and poke markers are removed, together in one commit.
		p.edit().remove("cache_friends").remove("number_friends").remove("cache_events")
				.remove("cache_flirts").remove("cache_gifts").remove("last_notifications")
				.remove("last_poke").commit();
	}

	/**
	 * Until its setter has run once, each getter in this block returns "".
	 */
	public static String getUser(SharedPreferences p) { return get(p, "user"); }
	public static String getPassword(SharedPreferences p) { return get(p, "password"); }
	public static String getOwnUserId(SharedPreferences p) { return get(p, "own_user_id"); }
	public static void setOwnUserId(SharedPreferences p, String v) { set(p, "own_user_id", v); }
	public static String getUserSex(SharedPreferences p) { return get(p, "user_sex"); }
	public static void setUserSex(SharedPreferences p, String v) { set(p, "user_sex", v); }
	public static String getUserLikes(SharedPreferences p) { return get(p, "user_likes"); }
	public static void setUserLikes(SharedPreferences p, String v) { set(p, "user_likes", v); }
	public static String getUserPhone(SharedPreferences p) { return get(p, "user_phone"); }
	public static void setUserPhone(SharedPreferences p, String v) { set(p, "user_phone", v); }
	/**
	 * Stored as an int, unlike most values here, so it must be read with getInt. tab_to_show
	 * likewise reads 0 until it is set.
	 */
	public static void setMobileHeight(SharedPreferences p, int v) { p.edit().putInt("mobile_height", v).commit(); }
	public static int getTabToShow(SharedPreferences p) { return p.getInt("tab_to_show", 0); }
	public static void setTabToShow(SharedPreferences p, int v) { p.edit().putInt("tab_to_show", v).commit(); }

	/*************************** friends, venue, party ***************************/

	public static String getCacheFriendsVersion(SharedPreferences p) { return get(p, "cache_friends"); }
	/**
	 * resetUserData removes this key together with number_friends, so after a reset both read "".
	 */
	public static void setCacheFriendsVersion(SharedPreferences p, String v) { set(p, "cache_friends", v); }
	public static String getNumberFriends(SharedPreferences p) { return get(p, "number_friends"); }
	public static void setNumberFriends(SharedPreferences p, String v) { set(p, "number_friends", v); }
	public static String getFriendRequestType(SharedPreferences p) { return get(p, "friend_request_type"); }
	public static void setFriendRequestType(SharedPreferences p, String v) { set(p, "friend_request_type", v); }
	public static String getLastPoke(SharedPreferences p) { return get(p, "last_poke"); }
	public static void setLastPoke(SharedPreferences p, String v) { set(p, "last_poke", v); }

	public static void setLastVenue(SharedPreferences p, String name, String boys, String girls, String stars,
			String position, String url, String dance) {
		// All seven values go in one commit, so name, counts, stars, position, URL and dance level
		// always describe the same venue. last_venue_id is stored separately and is not touched
		// here.
		p.edit().putString("last_venue_name", name).putString("last_venue_boys", boys)
				.putString("last_venue_girls", girls).putString("last_venue_stars", stars)
				.putString("last_venue_position", position).putString("last_venue_url", url)
				.putString("last_dance_level", dance).commit();
	}

	public static String getLastVenueName(SharedPreferences p) { return get(p, "last_venue_name"); }
	/**
	 * Unlike the other getters this one defaults to "0", so a user with no venue yet gets the id
	 * "0" rather than an empty string.
	 */
	public static String getLastVenueID(SharedPreferences p) { return p.getString("last_venue_id", "0"); }
	public static void setLastVenueID(SharedPreferences p, String v) { set(p, "last_venue_id", v); }
	public static void setLastDanceLevel(SharedPreferences p, String v) { set(p, "last_dance_level", v); }
	public static String getLastPodium(SharedPreferences p) { return get(p, "last_podium"); }
	public static void setLastPodium(SharedPreferences p, String v) { set(p, "last_podium", v); }
	public static void setPodiumException(SharedPreferences p, String v) { set(p, "podium_exception", v); }
	public static void setPodiumArrows(SharedPreferences p, String v) { set(p, "podium_arrows", v); }
	public static String getPartyLevel(SharedPreferences p) { return get(p, "party_level"); }
	public static void setPartyLevel(SharedPreferences p, String v) { set(p, "party_level", v); }
	public static String getPartyLevelPercentage(SharedPreferences p) { return get(p, "party_level_percentage"); }
	public static void setPartyLevelPercentage(SharedPreferences p, String v) { set(p, "party_level_percentage", v); }
	public static String getNumberOfMyProfileViews(SharedPreferences p) { return get(p, "profile_views"); }
	public static void setNumberOfMyProfileViews(SharedPreferences p, String v) { set(p, "profile_views", v); }
	public static void setLastPhoto(SharedPreferences p, String v) { set(p, "last_photo", v); }
	public static void setCacheLiveWorkout(SharedPreferences p, String v) { set(p, "cache_live_workout", v); }
	/**
	 * party_on and good_time_to_scan are written as booleans and must be read with getBoolean.
	 */
	public static void setPartyON(SharedPreferences p, boolean v) { setBoolean(p, "party_on", v); }
	public static void setgoodTimeToScan(SharedPreferences p, boolean v) { setBoolean(p, "good_time_to_scan", v); }
	public static String getPartyFrequency(SharedPreferences p) { return get(p, "party_frequency"); }
	public static void setPartyFrequency(SharedPreferences p, String v) { set(p, "party_frequency", v); }
	public static String getFavVenueDate(SharedPreferences p) { return get(p, "fav_venue_date"); }
	public static void setFavVenueDate(SharedPreferences p, String v) { set(p, "fav_venue_date", v); }
	public static void setFavVenueDayOfWeek(SharedPreferences p, String v) { set(p, "fav_venue_day_of_week", v); }
	/**
	 * These flags default to true, so on a fresh install the first-event and first-rewards flags
	 * and notifications are all on until something stores false.
	 */
	public static boolean isFirstEvent(SharedPreferences p) { return p.getBoolean("first_event", true); }
	public static boolean isFirstRewards(SharedPreferences p) { return p.getBoolean("first_rewards", true); }
	public static boolean isNotificationsActive(SharedPreferences p) { return p.getBoolean("notifications_active", true); }

	/** Written by the location updates of gartanorService. */
	public static String getLastLatitude(SharedPreferences p) { return get(p, "last_latitude"); }
	/**
	 * Latitude, longitude and accuracy are kept as strings, and each reads "" before the first
	 * location is stored.
	 */
	public static String getLastLongitude(SharedPreferences p) { return get(p, "last_longitude"); }
	public static String getLastAccuracy(SharedPreferences p) { return get(p, "last_accuracy"); }

	public static void setLastLocation(SharedPreferences p, double latitude, double longitude, float accuracy) {
		// String.valueOf keeps the full number; for example, latitude 40.5 is stored as "40.5" and
		// accuracy 12f as "12.0". All three share one commit, so a reader never mixes two
		// locations.
		p.edit().putString("last_latitude", String.valueOf(latitude))
				.putString("last_longitude", String.valueOf(longitude))
				.putString("last_accuracy", String.valueOf(accuracy)).commit();
	}

	/*************************** love ***************************/

	public static boolean getLoveEnabled(SharedPreferences p) { return p.getBoolean("love_enabled", true); }
	/**
	 * love_enabled is shared with the preference screen and setLoveState. The getter's default of
	 * true keeps love on until false is stored.
	 */
	public static void setLoveEnabled(SharedPreferences p, boolean v) { setBoolean(p, "love_enabled", v); }
	public static String getLoveSemaphore(SharedPreferences p) { return get(p, "love_semaphore"); }
	public static void setLoveSemaphore(SharedPreferences p, String v) { set(p, "love_semaphore", v); }
	public static String getLoveMessage(SharedPreferences p) { return get(p, "flirt_sentence"); }
	public static void setLoveMessage(SharedPreferences p, String v) { set(p, "flirt_sentence", v); }
	/**
	 * Defaults to "1", which loadPerfil maps to the first animal, the same one it falls back to
	 * for unknown codes.
	 */
	public static String getLoveAnimal(SharedPreferences p) { return p.getString("love_animal_value", "1"); }
	public static void setLoveAnimal(SharedPreferences p, String v) { set(p, "love_animal_value", v); }
	/**
	 * show_avatar defaults to false, so the avatar stays hidden until the screen option or the
	 * server's "foto" value turns it on. A null "foto" also stores false.
	 */
	public static boolean getLoveShowAvatar(SharedPreferences p) { return p.getBoolean("show_avatar", false); }

	/** The server's "foto" ("1" shows it) is the show_avatar option of the preference screen. */
	public static void setLoveShowPhoto(SharedPreferences p, String v) { setBoolean(p, "show_avatar", "1".equals(v)); }

	public static String getProblemOfFlirts(SharedPreferences p) { return get(p, "problem_of_flirts"); }
	public static void setProblemOfFlirts(SharedPreferences p, String v) { set(p, "problem_of_flirts", v); }
	public static void setNearPeople(SharedPreferences p, String v) { set(p, "near_people", v); }
	public static void setMaxLovesAchieved(SharedPreferences p, String v) { set(p, "max_loves_achieved", v); }

	/** An empty semaphore (the screen's plain disponibility entry keeps none) leaves the stored one. */
	public static void setLoveState(SharedPreferences p, boolean enabled, String sentence, String unused,
			String semaphore, String animal, boolean showAvatar) {
		// Enabled flag, sentence, animal and avatar option are written through one editor and one
		// commit, so they always change together.
		SharedPreferences.Editor e = p.edit().putBoolean("love_enabled", enabled)
				.putString("flirt_sentence", sentence).putString("love_animal_value", animal)
				.putBoolean("show_avatar", showAvatar);
		if (semaphore.length() > 0)
			e.putString("love_semaphore", semaphore);
		e.commit();
	}

	/** The sentence of the animal at a 0-based position (the gallery's). */
	public static String getAnimalSentence(int index, SharedPreferences p) {
		// An index outside 0..23 throws ArrayIndexOutOfBoundsException; there is no fallback as in
		// loadPerfil.
		return ANIMAL_SENTENCES[index];
	}

	/** "1".."24" give the animals emo1..emo24; anything else emo1. */
	public static Bitmap loadPerfil(String perfil, Context context) {
		int index = 0;
		try {
			// Example: "3" gives index 2. "0" gives -1, and "x" or null throw
			// NumberFormatException and leave index at 0; all three of those land on the first
			// animal.
			index = Integer.parseInt(perfil) - 1;
		} catch (NumberFormatException e) {
		}
		// The bound comes from ImageAdapter.ANIMALS.length, so the accepted range follows that
		// array.
		if (index < 0 || index >= ImageAdapter.ANIMALS.length)
			index = 0;
		return BitmapFactory.decodeResource(context.getResources(), ImageAdapter.ANIMALS[index]);
	}

	/** "0" red, "1" orange, "2" green. */
	public static Bitmap loadSemaforo(String semaforo, Context context) {
		// Red is the default, so null or any code other than "1" and "2" shows red. The
		// "1".equals(...) form keeps a null code from throwing.
		int res = R.drawable.love_red;
		if ("1".equals(semaforo))
			res = R.drawable.love_orange;
		else if ("2".equals(semaforo))
			res = R.drawable.love_green;
		return BitmapFactory.decodeResource(context.getResources(), res);
	}

	/** "0".."5" give stars0..stars5; anything else stars5. */
	public static int fromIntToResStar(String stars) {
		int[] res = { R.drawable.stars0, R.drawable.stars1, R.drawable.stars2, R.drawable.stars3,
				R.drawable.stars4, R.drawable.stars5 };
		// Matches strings, not numbers: "3" gives stars3, but "03", " 3" or "3.0" fall through to
		// stars5.
		for (int i = 0; i < res.length; i++)
			if (String.valueOf(i).equals(stars))
				return res[i];
		return R.drawable.stars5;
	}

	/** The JPEG of the file, turned by its EXIF orientation, in Base64. */
	public static String getStringFromPhoto(File file) {
		String path = file.getAbsolutePath();
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		Matrix mat = new Matrix();
		// postRotate takes degrees, so the value from getExifOrientation is used as an angle, and
		// 0 leaves the picture unturned. createBitmap with filter true smooths the rotated pixels.
		mat.postRotate(UtilsBitmap.getExifOrientation(path));
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG quality is 90 of 100. Base64.DEFAULT wraps its output into lines, so the returned
		// text contains newlines.
		rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return new String(Base64.encode(out.toByteArray(), Base64.DEFAULT));
	}

	/*************************** Facebook ***************************/

	public static String getFacebookAccessToken(SharedPreferences p) { return get(p, "facebook_access_token"); }
	public static void setFacebookAccessToken(SharedPreferences p, String v) { set(p, "facebook_access_token", v); }
	public static String getFacebookID(SharedPreferences p) { return get(p, "facebook_id"); }
	public static void setFacebookID(SharedPreferences p, String v) { set(p, "facebook_id", v); }

	public static void setFacebookWallPost(SharedPreferences p, String message, String name, String firstLine,
			String secondLine, String logoUrl) {
		// The five parts of the wall post go in one commit, so the getters below always return a
		// message, name, two lines and logo from the same post.
		p.edit().putString("facebook_message", message).putString("facebook_name", name)
				.putString("facebook_first_line", firstLine).putString("facebook_second_line", secondLine)
				.putString("facebook_logo_url", logoUrl).commit();
	}

	public static String getFacebookMessage(SharedPreferences p) { return get(p, "facebook_message"); }
	public static String getFacebookName(SharedPreferences p) { return get(p, "facebook_name"); }
	public static String getFacebookFirstLine(SharedPreferences p) { return get(p, "facebook_first_line"); }
	public static String getFacebookSecondLine(SharedPreferences p) { return get(p, "facebook_second_line"); }
	public static String getFacebookLogoURL(SharedPreferences p) { return get(p, "facebook_logo_url"); }

	/*************************** caches of server answers ***************************/

	public static void setCacheEvents(SharedPreferences p, String v) { set(p, "cache_events", v); }
	/**
	 * The cache setters store the server's raw JSON text as given. The getters below parse it
	 * back, so they expect exactly the shape the server sent.
	 */
	public static void setCacheFlirts(SharedPreferences p, String v) { set(p, "cache_flirts", v); }
	public static void setCacheGifts(SharedPreferences p, String v) { set(p, "cache_gifts", v); }
	public static void setLastNotifications(SharedPreferences p, String v) { set(p, "last_notifications", v); }

	/** The cached "historial" answer, kept as PeopleTab keeps it; null when none or unreadable. */
	public static ArrayList<Event> getCacheEvents(SharedPreferences p) {
		// A missing cache reads as "", which JSONArray rejects with JSONException, so having no
		// cache returns null.
		try {
			JSONArray array = new JSONArray(get(p, "cache_events"));
			ArrayList<Event> events = new ArrayList<Event>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				// A missing key in any entry throws JSONException and discards the whole list, not
				// just that entry.
				Event event = new Event(o.getString("idusuario"), o.getString("fecha"), o.getString("accion"),
						o.getString("garito"), o.getString("idgarito"), o.getString("urllocal"));
				event.setVenueLogo(o.getString("urlbanner"));
				// Entries with an empty or "0" user id, no date or no venue name are skipped. An
				// array made only of such entries returns null, the same as having no cache.
				if (event.getIdUsuario().length() > 0 && !event.getIdUsuario().equals("0")
						&& event.getFecha().length() > 0 && event.getNombreGarito().length() > 0)
					events.add(event);
			}
			return events.isEmpty() ? null : events;
		} catch (JSONException e) {
			return null;
		}
	}

	/** The cached "lista_ligues" answer as LoveTab reads it; null when none, a status or unreadable. */
	public static ArrayList<Flirt> getCacheFlirts(SharedPreferences p) {
		try {
			JSONArray array = new JSONArray(get(p, "cache_flirts"));
			// Element 0 is a header, not a person; when it has an "ok" key the answer is a status
			// and null is returned. An empty array throws here and also gives null.
			if (array.getJSONObject(0).has("ok"))
				return null;
			ArrayList<Flirt> flirts = new ArrayList<Flirt>();
			// People start at index 1, so a three-element answer yields two Flirts. The second
			// constructor value comes from "perc2end" and the third is left empty.
			for (int i = 1; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Flirt flirt = new Flirt(o.getString("nick"), o.getString("perc2end"), "", o.getString("mensaje"),
						o.getString("perfil"), o.getString("id"));
				flirt.setHoras(o.getString("horas"));
				flirts.add(flirt);
			}
			return flirts;
		} catch (JSONException e) {
			return null;
		}
	}

	/** The cached "premios_ganados" answer as RewardTab reads it; null when none or unreadable. */
	public static ArrayList<Gift> getCacheGifts(SharedPreferences p) {
		try {
			JSONArray array = new JSONArray(get(p, "cache_gifts"));
			ArrayList<Gift> gifts = new ArrayList<Gift>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				// Each entry needs all five keys; one missing key makes the whole cache read as
				// null.
				gifts.add(new Gift(o.getString("garito"), o.getString("logo"), o.getString("premio"),
						o.getString("qr"), o.getString("caducidad")));
			}
			// An empty array gives an empty list here, whereas getCacheEvents returns null in that
			// case.
			return gifts;
		} catch (JSONException e) {
			return null;
		}
	}

	/** Nothing caches the guest-list venues: VIPTab always asks the server. */
	public static ArrayList<Venue> getCacheVenues(SharedPreferences p) {
		return null;
	}

	/**
	 * The stored "notificaciones" answer: an array of {codigo, id, nick, fecha "YYYY-MM-DD HH:MM:SS"}.
	 */
	public static ArrayList<NotificationMessage> getNotificationList(SharedPreferences p) {
		// Unlike the cache getters this never returns null. A missing or unreadable value gives an
		// empty list, and a bad entry part-way keeps the entries read before it.
		ArrayList<NotificationMessage> list = new ArrayList<NotificationMessage>();
		try {
			JSONArray array = new JSONArray(get(p, "last_notifications"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				list.add(new NotificationMessage(o.getString("codigo"), o.getString("id"), o.getString("nick"),
						o.getString("fecha")));
			}
		} catch (JSONException e) {
		}
		return list;
	}
}
