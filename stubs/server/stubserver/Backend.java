// Part of the stub server that replaces the app's backend: the state, kept in memory and seeded
// from stubs/server/seed.txt, and one method per action the app sends to valida.php. Every reply
// is computed from that state and the request.
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Backend {
	static final String EMPTY_MD5 = md5("");

	static class User {
		String id, nick, passwordMd5, email, telefono, fechanacimiento, fbId = "";
		String sexo = "0", sexodeseado = "1", semaforo = "2", perfil = "1", fraseligar = "", mostrarFoto = "1";
		String venueId = "0";
		byte[] avatar;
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

	synchronized String handle(Map<String, String> form) {
		String action = form.getOrDefault("accion", "");
		switch (action) {
		case "nuevouser":
			return nuevouser(form);
		case "login":
			return login(form);
		default:
			return "0";
		}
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

	private String login(Map<String, String> form) {
		User u = authenticate(form);
		if (u == null)
			return "{\"login\":\"0\"}";
		Venue v = venues.get(u.venueId);
		return Json.write(obj("login", "1", "id", u.id, "sexo", u.sexo,
				"nombre_garito", v == null ? "" : v.nombre, "chicos", "0", "chicas", "0",
				"estrellas", v == null ? "0" : v.estrellas, "posicion_garito", "0", "url", "",
				"semaforo", u.semaforo, "perfil", u.perfil, "fraseligar", u.fraseligar, "foto", u.mostrarFoto));
	}
}
