// Part of the stub server that replaces the app's backend: the state, kept in memory and seeded
// from stubs/server/seed.txt, and one method per action the app sends to valida.php. Every reply
// is computed from that state and the request.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

class Backend {
	static final String EMPTY_MD5 = md5("");

	static class User {
		String id, nick, passwordMd5, email, telefono, fechanacimiento, fbId = "";
		String sexo = "0", sexodeseado = "", semaforo = "2", perfil = "1", fraseligar = "", mostrarFoto = "1";
		String venueId = "0";
		long checkinAt;
		int checkins, visitas, flirtsHad;
		Double lat, lng;
		String accuracy = "";
		byte[] avatar;
		final List<Map<String, Object>> notifications = new ArrayList<Map<String, Object>>();
	}

	static class Venue {
		String id, nombre, estrellas, qr, lat, lng, idDg;
	}

	static class FacebookAccount {
		String fbId, name, email, birthday;
		List<String> friends = new ArrayList<String>();
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Venue> venues = new LinkedHashMap<String, Venue>();
	final Map<String, FacebookAccount> facebook = new LinkedHashMap<String, FacebookAccount>();
	/** Friendships, each as "lowerId:higherId". */
	final Set<String> friendships = new LinkedHashSet<String>();
	/** Friend requests, each as "fromId>toId". */
	final Set<String> friendRequests = new LinkedHashSet<String>();
	static class Flirt {
		User a, b;
		long created = System.currentTimeMillis();
		final Map<User, Integer> credits = new LinkedHashMap<User, Integer>();
		final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();

		User partnerOf(User u) {
			return u == a ? b : a;
		}

		/** Whether the user is in this flirt and it has not run out. */
		boolean runningFor(User u) {
			return (a == u || b == u) && System.currentTimeMillis() - created < FLIRT_MS;
		}
	}

	/** Flirt invitations: from, to and the token that accepting them redeems. */
	static class FlirtRequest {
		User from, to;
		String qr;
	}

	static class Photo {
		String id, local, lat, lng, fecha;
		User owner;
		final Map<User, Integer> votes = new LinkedHashMap<User, Integer>();

		int count(int vote) {
			int n = 0;
			for (int v : votes.values())
				if (v == vote)
					n++;
			return n;
		}
	}

	/** The club listings of the external guest-list service, and the sign-ups to them. */
	final List<String[]> listings = new ArrayList<String[]>();
	final List<String[]> signups = new ArrayList<String[]>();
	/** Prizes: owner nick, garito, logo venue id, premio, qr, caducidad. */
	final List<String[]> prizes = new ArrayList<String[]>();
	final Map<String, Photo> photos = new LinkedHashMap<String, Photo>();
	static final int ROLL = 10;
	final List<Flirt> flirts = new ArrayList<Flirt>();
	final List<FlirtRequest> flirtRequests = new ArrayList<FlirtRequest>();
	static final long FLIRT_MS = 24 * 3600 * 1000L;
	static final int CHAT_CREDITS = 10;
	private int nextToken = 1;

	/** The timeline: what users did, newest last. */
	final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
	/** The users' suggestions. */
	final List<String> feedback = new ArrayList<String>();
	/** What was posted to Facebook walls and to Twitter. */
	final List<String> posts = new ArrayList<String>();
	static final double NEAR_METRES = 5000, CHECKIN_METRES = 1000;
	static final long CHECKIN_PAUSE_MS = 60 * 1000;
	private int nextUserId = 1;

	Backend(InputStream seed) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(seed, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("venue")) {
				Venue v = new Venue();
				v.id = f[1];
				v.nombre = f[2];
				v.estrellas = f[3];
				v.qr = f[4];
				v.lat = f[5];
				v.lng = f[6];
				v.idDg = f[7];
				venues.put(v.id, v);
			} else if (f[0].equals("user")) {
				Map<String, String> form = new LinkedHashMap<String, String>();
				form.put("username", f[1]);
				form.put("password", md5(f[2]));
				form.put("email", f[3]);
				form.put("fechanacimiento", "1990-01-01");
				form.put("telefono", f[4]);
				nuevouser(form);
			} else if (f[0].equals("listing")) {
				listings.add(java.util.Arrays.copyOfRange(f, 1, f.length));
			} else if (f[0].equals("prize")) {
				prizes.add(java.util.Arrays.copyOfRange(f, 1, f.length));
				User owner = userByNick(f[1]);
				if (owner != null)
					notify(owner, "06", f[3], f[2]);
			} else if (f[0].equals("notice")) {
				notify(userByNick(f[1]), "05", "0", f[2]);
			} else if (f[0].equals("photo")) {
				Photo photo = new Photo();
				photo.id = f[1];
				photo.owner = userByNick(f[2]);
				photo.local = f[3];
				photo.lat = f[4];
				photo.lng = f[5];
				photo.fecha = f[6];
				photos.put(photo.id, photo);
			} else if (f[0].equals("facebook")) {
				FacebookAccount a = new FacebookAccount();
				a.fbId = f[1];
				a.name = f[2];
				a.email = f[3];
				a.birthday = f[4];
				for (String id : f[5].split(","))
					if (!id.isEmpty())
						a.friends.add(id);
				facebook.put(a.fbId, a);
			}
		}
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2)
			m.put((String) keyValues[i], keyValues[i + 1]);
		return m;
	}

	User userByNick(String nick) {
		for (User u : users.values())
			if (u.nick.equalsIgnoreCase(nick.trim()))
				return u;
		return null;
	}

	/** The user whose nick and password MD5 the request carries, or null. */
	User authenticate(Map<String, String> form) {
		User u = userByNick(form.getOrDefault("nick", ""));
		if (u == null || !u.passwordMd5.equalsIgnoreCase(form.getOrDefault("password", "")))
			return null;
		return u;
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	boolean areFriends(User a, User b) {
		return friendships.contains(pair(a, b));
	}

	static String pair(User a, User b) {
		return Integer.parseInt(a.id) < Integer.parseInt(b.id) ? a.id + ":" + b.id : b.id + ":" + a.id;
	}

	List<User> friendsOf(User u) {
		List<User> friends = new ArrayList<User>();
		for (User other : users.values())
			if (other != u && areFriends(u, other))
				friends.add(other);
		return friends;
	}

	/** Queues a notification for the user; "notificaciones" delivers it once. */
	void notify(User to, String code, String id, String nick) {
		to.notifications.add(obj("codigo", code, "id", id, "nick", nick, "fecha", now()));
	}

	List<User> usersWithFacebookId(String fbId) {
		List<User> found = new ArrayList<User>();
		for (User u : users.values())
			if (fbId.length() > 0 && u.fbId.equals(fbId))
				found.add(u);
		return found;
	}

	synchronized String handle(Map<String, String> form) {
		String action = form.getOrDefault("accion", "");
		if (action.equals("nuevouser"))
			return nuevouser(form);
		if (action.equals("login_fb"))
			return loginFb(form);
		User u = authenticate(form);
		if (u == null)
			return action.equals("login") || action.equals("amigos") ? "{\"login\":\"0\"}" : "0";
		switch (action) {
		case "login":
			return login(u);
		case "avatarupload":
			return avatarupload(u, form);
		case "set_fb_id":
			u.fbId = form.getOrDefault("fb_id", "");
			return "1";
		case "amigos":
			return amigos(u);
		case "coordenadas":
			return coordenadas(u, form);
		case "garitos_cerca":
			return garitosCerca(u);
		case "checkin_android":
			return checkin(u, form.getOrDefault("qr", ""));
		case "parar_practica":
			u.venueId = "0";
			return "1";
		case "nivel":
			return nivel(u);
		case "rankingamigos":
			return ranking(u);
		case "notificaciones":
			return notificaciones(u);
		case "ver_fichas":
			return verFichas(u, users.get(form.getOrDefault("id_amigo", "")));
		case "pokear":
			return pokear(u, users.get(form.getOrDefault("pokear", "")));
		case "addfriends":
			return addfriends(u, users.get(form.getOrDefault("idfriends", "")));
		case "verpeticiones":
			return verpeticiones(u);
		case "denegarpeticiones":
			return friendRequests.remove(form.getOrDefault("denegarpeticiones", "") + ">" + u.id) ? "1" : "0";
		case "deletefriends":
			User former = users.get(form.getOrDefault("delete_friends_ids", ""));
			return former != null && friendships.remove(pair(u, former)) ? "1" : "0";
		case "regtelemail":
			return registered(u, form.getOrDefault("regtelemail", ""), false);
		case "fb_registrados":
			return registered(u, form.getOrDefault("reg_fbs", ""), true);
		case "historial":
			return historial(u);
		case "myemail":
			return Json.write(obj("email", u.email, "tlf", u.telefono));
		case "lista_garitos":
			return listaGaritos(u, form.getOrDefault("fecha", ""), form.getOrDefault("lista_garitos_dg", ""));
		case "apuntarse_lista":
			return apuntarse(u, form);
		case "premios_ganados":
			return premios(u);
		case "sugerencia":
			feedback.add(u.nick + ": " + form.getOrDefault("sugerencia", ""));
			return "1";
		case "fotos_amigos":
			return photoList(u, false);
		case "fotos_cercanas":
			return photoList(u, true);
		case "mis_fotos":
			return misFotos(u);
		case "like_foto":
			return vote(u, photos.get(form.getOrDefault("id_foto", "")), 1);
		case "dislike_foto":
			return vote(u, photos.get(form.getOrDefault("id_foto", "")), -1);
		case "ligar":
			return ligar(u);
		case "sexo_quebusco":
			u.sexo = form.getOrDefault("sexo", u.sexo);
			u.sexodeseado = form.getOrDefault("sexodeseado", u.sexodeseado);
			return "1";
		case "mensaje_ligar":
			u.fraseligar = form.getOrDefault("mensaje_ligar", "");
			return "1";
		case "semaforo":
			return set(form.getOrDefault("semaforo", ""), "[012]", v -> u.semaforo = v);
		case "mostrar_foto":
			return set(form.getOrDefault("mostrar_foto", ""), "[01]", v -> u.mostrarFoto = v);
		case "perfil_mio":
			return set(form.getOrDefault("perfil_mio", ""), "[1-9]|1[0-9]|2[0-4]", v -> u.perfil = v);
		case "peticionligar":
			return peticionligar(u, users.get(form.getOrDefault("id_ligue", "")));
		case "verpeticionesligar":
			return verpeticionesligar(u);
		case "denegarpeticionesligar":
			return flirtRequests.removeIf(r -> r.to == u && r.from.nick.equals(form.getOrDefault("nickligue", ""))) ? "1" : "0";
		case "qr":
			return Json.write(obj("concepto", redeem(u, form.getOrDefault("qr", ""))));
		case "lista_ligues":
			return listaLigues(u);
		case "delete_ligue":
			return flirts.remove(flirtWith(u, form.getOrDefault("id_ligue", ""))) ? "1" : "0";
		case "chat":
			return chat(u, flirtWith(u, form.getOrDefault("id_ligue", "")));
		case "new_chat":
			return Json.write(obj("ok", newChat(u, flirtWith(u, form.getOrDefault("id_ligue", "")), form.getOrDefault("chat", ""))));
		default:
			return "0";
		}
	}

	/** The Graph API part: what the Facebook stand-in asks of graph.facebook.com. */
	synchronized String graph(String path, Map<String, String> params) {
		FacebookAccount me = facebook.get(params.getOrDefault("access_token", ""));
		if (me == null)
			return Json.write(obj("error", obj("message", "Invalid access token")));
		if (path.equals("/me")) {
			// what the account does not share is left out, as Facebook does
			Map<String, Object> profile = obj("id", me.fbId, "name", me.name, "email", me.email, "birthday", me.birthday);
			profile.values().removeAll(Collections.singleton(""));
			return Json.write(profile);
		}
		if (path.equals("/me/friends")) {
			List<Object> data = new ArrayList<Object>();
			for (String id : me.friends)
				data.add(obj("id", id, "name", facebook.get(id).name));
			// No paging part is added, unlike the Graph API's friend lists.
			return Json.write(obj("data", data));
		}
		// Reading the feed (no message or name) falls through to the error below, whereas the
		// Graph API returns the account's posts.
		if (path.equals("/me/feed") && (params.containsKey("message") || params.containsKey("name"))) {
			posts.add(me.fbId + ": " + params.getOrDefault("message", params.get("name")));
			return Json.write(obj("id", me.fbId + "_" + posts.size()));
		}
		return Json.write(obj("error", obj("message", "Unknown path " + path)));
	}

	private String amigos(User u) {
		List<Object> reply = new ArrayList<Object>();
		reply.add(friendEntry(u, u));
		for (User friend : friendsOf(u))
			reply.add(friendEntry(u, friend));
		return Json.write(reply);
	}

	private String coordenadas(User u, Map<String, String> form) {
		try {
			u.lat = Double.valueOf(form.getOrDefault("latitud", ""));
			u.lng = Double.valueOf(form.getOrDefault("longitud", ""));
			u.accuracy = form.getOrDefault("error", "");
			return "1";
		} catch (NumberFormatException e) {
			return "0";
		}
	}

	/** Metres from the user's last coordinates to the point; null when they are not known. */
	static Double distance(User u, String lat, String lng) {
		if (u.lat == null)
			return null;
		double dLat = Math.toRadians(Double.parseDouble(lat) - u.lat);
		double dLng = Math.toRadians(Double.parseDouble(lng) - u.lng);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(u.lat))
				* Math.cos(Math.toRadians(Double.parseDouble(lat))) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The venues near the user; all of them while the user's position is unknown. */
	private String garitosCerca(User u) {
		List<Object> reply = new ArrayList<Object>();
		for (Venue v : venues.values()) {
			Double d = distance(u, v.lat, v.lng);
			if (d == null || d <= NEAR_METRES)
				reply.add(obj("id_garito", v.id, "nombre", v.nombre, "estrellas", v.estrellas, "qr", v.qr,
						"distancia", d == null ? "0" : String.valueOf(Math.round(d)), "lat", v.lat, "long", v.lng));
		}
		if (reply.isEmpty())
			reply.add(obj("ok", "0"));
		return Json.write(reply);
	}

	/**
	 * Checks in at the venue of the code (refused when it is far from the user's known position);
	 * the code "0" leaves the venue for the street.
	 */
	private String checkin(User u, String qr) {
		if (qr.isEmpty())
			return Json.write(obj("ok", "2"));
		if (qr.equals("0")) {
			u.venueId = "0";
			return Json.write(obj("on", "1", "id_garito", "0"));
		}
		Venue v = null;
		for (Venue candidate : venues.values())
			if (candidate.qr.equals(qr))
				v = candidate;
		if (v == null)
			return Json.write(obj("ok", "0"));
		if (v.id.equals(u.venueId))
			return Json.write(obj("ok", "3"));
		Double d = distance(u, v.lat, v.lng);
		if (d != null && d > CHECKIN_METRES)
			return Json.write(obj("ok", "4"));
		if (System.currentTimeMillis() - u.checkinAt < CHECKIN_PAUSE_MS)
			return Json.write(obj("ok", "5"));
		u.venueId = v.id;
		u.checkinAt = System.currentTimeMillis();
		u.checkins++;
		events.add(obj("idusuario", u.id, "fecha", now(), "accion", u.nick + " está de fiesta en " + v.nombre,
				"garito", v.nombre, "idgarito", v.id, "urllocal", pictureUrl(v), "urlbanner", pictureUrl(v)));
		int[] crowd = crowd(v, u);
		return Json.write(obj("on", "1", "id_garito", v.id, "nombre_garito", v.nombre, "chicos", String.valueOf(crowd[0]),
				"chicas", String.valueOf(crowd[1]), "estrellas", v.estrellas, "posicion_garito", String.valueOf(crowd[2]),
				"url", pictureUrl(v), "baile", "0"));
	}

	/** The boys, the girls and the user's place among the people at the venue, in the order they signed up. */
	int[] crowd(Venue v, User u) {
		int[] crowd = new int[3];
		for (User other : users.values())
			if (other.venueId.equals(v.id)) {
				crowd[other.sexo.equals("1") ? 1 : 0]++;
				if (other == u)
					crowd[2] = crowd[0] + crowd[1];
			}
		return crowd;
	}

	/** The user's place at the venue the user is in; "0" when in none. */
	String posnoche(User u) {
		Venue v = venues.get(u.venueId);
		return v == null ? "0" : String.valueOf(crowd(v, u)[2]);
	}

	/** The venue picture that the stub server serves; "" for no venue. */
	static String pictureUrl(Venue v) {
		return v == null ? "" : "http://www.venues.example/engine/local/foto/" + v.id;
	}

	/** Five check-ins make a party level. */
	static String level(User u) {
		return String.valueOf(u.checkins / 5);
	}

	/** The party level; each check-in is a fifth of the way to the next. */
	private String nivel(User u) {
		return Json.write(obj("nivel", level(u), "porc", String.valueOf(u.checkins % 5 * 20),
				"semaforo", u.semaforo, "visitas", String.valueOf(u.visitas), "venue", u.venueId));
	}

	/** The podium of the user and friends by check-ins, and the user's own place. */
	private String ranking(User u) {
		List<User> people = friendsOf(u);
		people.add(u);
		people.sort((a, b) -> b.checkins - a.checkins);
		String[] podium = { "-", "-", "-" };
		for (int i = 0; i < Math.min(3, people.size()); i++)
			podium[i] = people.get(i).nick;
		return Json.write(obj("primero", podium[0], "segundo", podium[1], "tercero", podium[2],
				"posicion", String.valueOf(people.indexOf(u) + 1)));
	}

	private String notificaciones(User u) {
		if (u.notifications.isEmpty())
			return "0";
		String reply = Json.write(new ArrayList<Object>(u.notifications));
		u.notifications.clear();
		return reply;
	}

	private String verFichas(User u, User friend) {
		if (friend == null)
			return "0";
		if (friend != u)
			friend.visitas++;
		Venue v = venues.get(friend.venueId);
		int active = 0;
		for (Flirt f : flirts)
			if (f.runningFor(friend))
				active++;
		return Json.write(java.util.Collections.singletonList(obj("nick", friend.nick, "estado", friend.fraseligar,
				"posnoche", posnoche(friend), "id", friend.id, "nivel", level(friend),
				"garito", v == null ? "" : v.nombre, "baile", "0", "num_amigos", String.valueOf(friendsOf(friend).size()),
				"num_ligues", String.valueOf(friend.flirtsHad), "ligues_activos", String.valueOf(active),
				"urlgarito", pictureUrl(v), "sexo", friend.sexo,
				"lat", v == null ? "0" : v.lat, "long", v == null ? "0" : v.lng, "hfiesta", String.valueOf(friend.checkins),
				"locales", String.valueOf(friend.checkins), "calorias", String.valueOf(friend.checkins * 300))));
	}

	private String pokear(User u, User friend) {
		if (friend == null || !areFriends(u, friend))
			return "0";
		notify(friend, "03", u.id, u.nick);
		return "1";
	}

	private static Map<String, Object> photoEntry(Photo photo) {
		return obj("id_foto", photo.id, "id", photo.owner.id, "nick", photo.owner.nick, "local", photo.local,
				"likes", String.valueOf(photo.count(1)), "dislikes", String.valueOf(photo.count(-1)), "fecha", photo.fecha);
	}

	/** My friends' photos, or the photos near where I last was. */
	private String photoList(User u, boolean near) {
		List<Object> reply = new ArrayList<Object>();
		for (Photo photo : photos.values()) {
			Double d = distance(u, photo.lat, photo.lng);
			if (near ? d != null && d <= NEAR_METRES : areFriends(u, photo.owner))
				reply.add(photoEntry(photo));
		}
		return Json.write(reply);
	}

	/** My roll (how many photos it holds and how many are still free), then my photos. */
	private String misFotos(User u) {
		List<Object> reply = new ArrayList<Object>();
		reply.add(null);
		for (Photo photo : photos.values())
			if (photo.owner == u)
				reply.add(photoEntry(photo));
		reply.set(0, obj("carrete", String.valueOf(ROLL), "libres", String.valueOf(ROLL - (reply.size() - 1))));
		return Json.write(reply);
	}

	/** One vote per user and photo. */
	private String vote(User u, Photo photo, int vote) {
		if (photo == null || photo.votes.containsKey(u))
			return Json.write(java.util.Collections.singletonList(obj("ok", "0")));
		photo.votes.put(u, vote);
		return Json.write(java.util.Collections.singletonList(obj("ok", "1")));
	}

	/** The listing of the external id that holds on the date (YYYY-MM-DD), or null. */
	String[] listing(String id, String fecha) {
		int day;
		try {
			day = LocalDate.parse(fecha).getDayOfWeek().getValue();
		} catch (DateTimeParseException e) {
			return null;
		}
		for (String[] l : listings)
			if (l[0].equals(id) && l[7].contains(String.valueOf(day)))
				return l;
		return null;
	}

	/** The external service's listings for a date. */
	synchronized String discotecas(String fecha) {
		List<Object> reply = new ArrayList<Object>();
		for (String[] l : listings)
			if (listing(l[0], fecha) != null)
				reply.add(obj("ID", l[0], "nombre", l[1], "entrarAntesDe", l[2], "horaLimite", l[3], "condiciones", l[4],
						"listaDe", l[5], "lista", l[6]));
		return Json.write(reply);
	}

	/** The external service's sign-up: acknowledged when the listing holds on that date. */
	synchronized String listaGratis(Map<String, String> query) {
		boolean ok = listing(query.getOrDefault("id_negocio", ""), query.getOrDefault("fecha", "")) != null
				&& !query.getOrDefault("email", "").isEmpty();
		return Json.write(java.util.Collections.singletonList(obj("ACK", ok ? "1" : "0")));
	}

	/** For each listed venue: who of my friends and how many boys and girls are signed up, and whether I am. */
	private String listaGaritos(User u, String fecha, String ids) {
		List<Object> reply = new ArrayList<Object>();
		for (Venue v : venues.values()) {
			if (!("," + ids).contains("," + v.idDg + ","))
				continue;
			List<String> friendIds = new ArrayList<String>();
			int boys = 0, girls = 0;
			boolean me = false;
			for (String[] signup : signups) {
				if (!signup[1].equals(v.idDg) || !signup[2].equals(fecha))
					continue;
				User who = users.get(signup[0]);
				boys += Integer.parseInt(signup[3]) + (who.sexo.equals("1") ? 0 : 1);
				girls += Integer.parseInt(signup[4]) + (who.sexo.equals("1") ? 1 : 0);
				if (who == u)
					me = true;
				else if (areFriends(u, who))
					friendIds.add(who.id);
			}
			reply.add(obj("id_w", v.id, "id_dg", v.idDg, "logo", "http://www.venues.example/engine/local/logo/" + v.id,
					"banner", pictureUrl(v), "estrellas", v.estrellas,
					"ids", String.join(",", friendIds), "amigos", String.valueOf(friendIds.size()),
					"hombres", String.valueOf(boys), "mujeres", String.valueOf(girls), "yo", me ? "1" : "0"));
		}
		return Json.write(reply);
	}

	private String apuntarse(User u, Map<String, String> form) {
		String id = form.getOrDefault("id_garito_dg", ""), fecha = form.getOrDefault("fecha", "");
		if (listing(id, fecha) == null)
			return Json.write(obj("ok", "0"));
		signups.add(new String[] { u.id, id, fecha, form.getOrDefault("compania_hombres", "0"),
				form.getOrDefault("compania_mujeres", "0") });
		return Json.write(obj("ok", "1"));
	}

	private String premios(User u) {
		List<Object> reply = new ArrayList<Object>();
		for (String[] prize : prizes)
			if (prize[0].equals(u.nick))
				reply.add(obj("garito", prize[1], "logo", "http://www.venues.example/engine/local/logo/" + prize[2],
						"premio", prize[3], "qr", prize[4], "caducidad", prize[5]));
		return Json.write(reply);
	}

	/** Stores a value that matches the pattern: "1", else "0". */
	private static String set(String value, String pattern, java.util.function.Consumer<String> store) {
		if (!value.matches(pattern))
			return "0";
		store.accept(value);
		return "1";
	}

	/** The people near the user who look for the user's sex and whose sex the user looks for. */
	private String ligar(User u) {
		List<Object> reply = new ArrayList<Object>();
		if (u.sexodeseado.isEmpty())
			reply.add(obj("ok", "0"));
		else if (u.semaforo.equals("0"))
			reply.add(obj("ok", "1"));
		else if (u.lat != null) {
			for (User other : users.values()) {
				if (other == u || other.lat == null || other.semaforo.equals("0") || !other.sexo.equals(u.sexodeseado)
						|| !other.sexodeseado.equals(u.sexo))
					continue;
				double d = distance(u, String.valueOf(other.lat), String.valueOf(other.lng));
				if (d <= NEAR_METRES)
					reply.add(obj("distancia", String.valueOf(Math.round(d)), "nick", other.nick, "semaforo", other.semaforo,
							"mensaje", other.fraseligar, "perfil", other.perfil, "id", other.id));
			}
			if (reply.isEmpty())
				reply.add(obj("ok", "2"));
		}
		return Json.write(reply);
	}

	Flirt flirtWith(User u, String partnerId) {
		for (Flirt f : flirts)
			if (f.runningFor(u) && f.partnerOf(u).id.equals(partnerId))
				return f;
		return null;
	}

	private String peticionligar(User u, User other) {
		if (other == null || other == u || flirtWith(u, other.id) != null)
			return "0";
		for (FlirtRequest r : flirtRequests)
			if (r.from == u && r.to == other)
				return "0";
		FlirtRequest r = new FlirtRequest();
		r.from = u;
		r.to = other;
		r.qr = "L" + (nextToken++) + Long.toHexString(System.nanoTime());
		flirtRequests.add(r);
		notify(other, "07", u.id, u.nick);
		return "1";
	}

	private String verpeticionesligar(User u) {
		List<Object> reply = new ArrayList<Object>();
		for (FlirtRequest r : flirtRequests)
			if (r.to == u)
				reply.add(obj("nick", r.from.nick, "semaforo", r.from.semaforo, "qr", r.qr, "mensaje", r.from.fraseligar,
						"perfil", r.from.perfil, "id", r.from.id));
		return reply.isEmpty() ? "0" : Json.write(reply);
	}

	/** Redeems an invitation's token: "1" a new flirt for both, "5" already flirting, "0" no such invitation. */
	private String redeem(User u, String qr) {
		for (FlirtRequest r : flirtRequests)
			if (r.to == u && r.qr.equals(qr)) {
				flirtRequests.remove(r);
				if (flirtWith(u, r.from.id) != null)
					return "5";
				Flirt f = new Flirt();
				f.a = r.from;
				f.b = u;
				f.a.flirtsHad++;
				f.b.flirtsHad++;
				f.credits.put(f.a, CHAT_CREDITS);
				f.credits.put(f.b, CHAT_CREDITS);
				f.messages.add(obj("id", "0", "msg", f.a.nick + " y " + f.b.nick + " están ligando", "fecha", now()));
				flirts.add(f);
				return "1";
			}
		return "0";
	}

	private String listaLigues(User u) {
		List<Object> reply = new ArrayList<Object>();
		reply.add(obj("total", "0"));
		for (Flirt f : flirts) {
			long age = System.currentTimeMillis() - f.created;
			if (f.runningFor(u)) {
				User partner = f.partnerOf(u);
				reply.add(obj("nick", partner.nick, "perc2end", String.valueOf(age * 100 / FLIRT_MS), "mensaje",
						partner.fraseligar, "perfil", partner.perfil, "id", partner.id,
						"horas", String.valueOf((FLIRT_MS - age) / 3600000)));
			}
		}
		reply.set(0, obj("total", String.valueOf(reply.size() - 1)));
		return Json.write(reply);
	}

	private String chat(User u, Flirt f) {
		if (f == null)
			return Json.write(java.util.Collections.singletonList(obj("ok", "0")));
		List<Object> reply = new ArrayList<Object>();
		reply.add(obj("ok", "1", "creditos", String.valueOf(f.credits.get(u))));
		reply.addAll(f.messages);
		return Json.write(reply);
	}

	/** "1" sent, "2" no such flirt, "3" no credits left, "0" nothing to send. */
	private String newChat(User u, Flirt f, String text) {
		if (f == null)
			return "2";
		if (f.credits.get(u) <= 0)
			return "3";
		if (text.trim().isEmpty())
			return "0";
		f.credits.put(u, f.credits.get(u) - 1);
		f.messages.add(obj("id", u.id, "msg", text, "fecha", now()));
		notify(f.partnerOf(u), "02", u.id, u.nick);
		return "1";
	}

	/** A user as the lists of people to befriend show it. */
	private static Map<String, Object> candidate(User other) {
		return obj("id", other.id, "nick", other.nick, "estado", other.fraseligar, "nivel", level(other));
	}

	private String verpeticiones(User u) {
		List<Object> reply = new ArrayList<Object>();
		for (String request : friendRequests)
			if (request.endsWith(">" + u.id))
				reply.add(candidate(users.get(request.substring(0, request.indexOf('>')))));
		return reply.isEmpty() ? "0" : Json.write(reply);
	}

	/**
	 * The users, other than the asker and the asker's friends, that the list names: Facebook ids,
	 * or phone numbers (matched on their digits) and e-mail addresses, each followed by ",".
	 */
	private String registered(User u, String list, boolean facebookIds) {
		List<Object> reply = new ArrayList<Object>();
		for (User other : users.values()) {
			if (other == u || areFriends(u, other))
				continue;
			for (String item : list.split(",")) {
				String digits = item.replaceAll("[^0-9]", "");
				boolean match = facebookIds ? item.length() > 0 && item.equals(other.fbId)
						: item.trim().equalsIgnoreCase(other.email)
								|| (digits.length() > 0 && digits.equals(other.telefono.replaceAll("[^0-9]", "")));
				if (match) {
					reply.add(candidate(other));
					break;
				}
			}
		}
		return reply.isEmpty() ? "0" : Json.write(reply);
	}

	/** What the user and the user's friends did. */
	private String historial(User u) {
		List<Object> reply = new ArrayList<Object>();
		for (Map<String, Object> event : events) {
			User who = users.get(event.get("idusuario"));
			if (who == u || areFriends(u, who))
				reply.add(event);
		}
		if (reply.isEmpty())
			reply.add(obj("ok", "0"));
		return Json.write(reply);
	}

	/** Accepts a pending request from the other user, or asks the other user for friendship. */
	private String addfriends(User u, User other) {
		if (other == null || other == u)
			return "0";
		if (friendRequests.remove(other.id + ">" + u.id))
			friendships.add(pair(u, other));
		else if (!areFriends(u, other) && friendRequests.add(u.id + ">" + other.id))
			notify(other, "01", u.id, u.nick);
		return "1";
	}

	/** An entry of a friends list: the shape "amigos" answers with. */
	Map<String, Object> friendEntry(User viewer, User u) {
		Venue v = venues.get(u.venueId);
		return obj("id", u.id, "nick", u.nick, "posnoche", posnoche(u), "estado", u.fraseligar,
				"nivel", level(u),
				"garito", v == null ? "" : v.nombre,
				"here", !u.venueId.equals("0") && u.venueId.equals(viewer.venueId) ? "1" : "0");
	}

	private String loginFb(Map<String, String> form) {
		List<User> found = usersWithFacebookId(form.getOrDefault("fb_id", ""));
		List<Object> reply = new ArrayList<Object>();
		if (found.isEmpty())
			reply.add(obj("ok", "0"));
		for (User u : found)
			reply.add(friendEntry(u, u));
		return Json.write(reply);
	}

	private String avatarupload(User u, Map<String, String> form) {
		try {
			u.avatar = Base64.getMimeDecoder().decode(form.getOrDefault("file", ""));
		} catch (IllegalArgumentException e) {
			return "0";
		}
		if (u.avatar.length == 0)
			return "0";
		for (User friend : friendsOf(u))
			notify(friend, "04", u.id, u.nick);
		return "1";
	}

	private String nuevouser(Map<String, String> form) {
		String nick = form.getOrDefault("username", "").trim();
		String password = form.getOrDefault("password", "");
		String email = form.getOrDefault("email", "").trim();
		String fecha = form.getOrDefault("fechanacimiento", "");
		if (userByNick(nick) != null)
			return Json.write(obj("ok", "0"));
		if (nick.length() < 3 || nick.length() > 20)
			return Json.write(obj("ok", "2"));
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return Json.write(obj("ok", "3"));
		LocalDate born;
		try {
			born = LocalDate.parse(fecha);
		} catch (DateTimeParseException e) {
			return Json.write(obj("ok", "4"));
		}
		if (Period.between(born, LocalDate.now()).getYears() < 18)
			return Json.write(obj("ok", "5"));
		if (password.equalsIgnoreCase(EMPTY_MD5))
			return Json.write(obj("ok", "7"));
		if (!password.matches("[0-9a-fA-F]{32}"))
			return Json.write(obj("ok", "6"));
		for (User other : users.values())
			if (other.email.equalsIgnoreCase(email))
				return Json.write(obj("ok", "8"));
		User u = new User();
		u.id = String.valueOf(nextUserId++);
		u.nick = nick;
		u.passwordMd5 = password.toLowerCase();
		u.email = email;
		u.fechanacimiento = fecha;
		u.telefono = form.getOrDefault("telefono", "");
		users.put(u.id, u);
		return Json.write(obj("ok", "1", "id", u.id));
	}

	private String login(User u) {
		Venue v = venues.get(u.venueId);
		int[] crowd = v == null ? new int[3] : crowd(v, u);
		return Json.write(obj("login", "1", "id", u.id, "sexo", u.sexo, "nombre_garito", v == null ? "" : v.nombre,
				"chicos", String.valueOf(crowd[0]), "chicas", String.valueOf(crowd[1]),
				"estrellas", v == null ? "0" : v.estrellas, "posicion_garito", String.valueOf(crowd[2]), "url", pictureUrl(v),
				"semaforo", u.semaforo, "perfil", u.perfil, "fraseligar", u.fraseligar, "foto", u.mostrarFoto));
	}

	/** The Twitter part: a status update of the named account. */
	synchronized String tweet(Map<String, String> form) {
		// No sign-in is checked; the account is the screen_name field, whereas Twitter takes it
		// from the OAuth credentials.
		if (form.getOrDefault("status", "").isEmpty() || form.getOrDefault("screen_name", "").isEmpty())
			return null;
		posts.add("@" + form.get("screen_name") + ": " + form.get("status"));
		// The id is a string counting the posts, and only the text comes back, whereas Twitter
		// answers with the whole tweet.
		return Json.write(obj("id", String.valueOf(posts.size()), "text", form.get("status")));
	}

	synchronized byte[] avatar(String id) {
		User u = users.get(id);
		return u == null ? null : u.avatar;
	}

	/** A Facebook account's picture. */
	byte[] facebookPicture(String fbId) throws IOException {
		return facebook.containsKey(fbId) ? picture("fb" + fbId) : null;
	}

	/** A venue's logo or photo. */
	byte[] venuePicture(String id) throws IOException {
		return venues.containsKey(id) ? picture("venue" + id) : null;
	}

	/** A party photo. */
	byte[] photo(String id) throws IOException {
		return photos.containsKey(id) ? picture("photo" + id) : null;
	}

	/** A JPEG in a colour of its own for each name. */
	private static byte[] picture(String name) throws IOException {
		BufferedImage picture = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(new Color(name.hashCode() & 0xffffff));
		g.fillRect(0, 0, 200, 200);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture, "jpg", out);
		return out.toByteArray();
	}
}
