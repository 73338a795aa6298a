/*
 * Holds the four strings of a server notification and reads the date by fixed character offsets.
 * Each getter parses one slice: year at 0 to 3, month at 5 to 6, day at 8 to 9, hour at 11 to 12,
 * minute at 14 to 15 and seconds at 17 to 18.
 */
package com.gartanor.types;

// Una notificacion del servidor: codigo "01".."07", id y nick de quien la causa, fecha "YYYY-MM-DD HH:MM:SS"
public class NotificationMessage {

	private String code;
	private String id;
	private String nick;
	private String date;

	public NotificationMessage(String code, String id, String nick, String date) {
		this.code = code;
		this.id = id;
		this.nick = nick;
		this.date = date;
	}

	public String getCode() {
		return code;
	}

	public String getId() {
		return id;
	}

	public String getNick() {
		return nick;
	}

	/**
	 * The end index is exclusive; a date that is too short makes substring throw, and non-digits
	 * make parseInt throw NumberFormatException.
	 */
	private int part(int start, int end) {
		return Integer.parseInt(date.substring(start, end));
	}

	public int getYear() {
		return part(0, 4);
	}

	public int getMonth() {
		return part(5, 7);
	}

	public int getDay() {
		return part(8, 10);
	}

	public int getHour() {
		return part(11, 13);
	}

	public int getMinute() {
		return part(14, 16);
	}

	public int getSeconds() {
		return part(17, 19);
	}
}
