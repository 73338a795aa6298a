/*
 * Immutable holder of one chat message as three strings, set once by the constructor with no
 * parsing or checks.
 */
package com.gartanor.types;

// Un mensaje del chat: quien lo envia (id; "0" es un aviso), el texto y la fecha
public class ChatMessage {

	private String id;
	private String message;
	private String date;

	public ChatMessage(String id, String message, String date) {
		this.id = id;
		this.message = message;
		this.date = date;
	}

	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getDate() {
		return date;
	}
}
