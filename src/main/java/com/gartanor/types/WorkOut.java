/*
 * Holds one workout session's summary as strings, plus lists of friend IDs, friend nicknames and
 * Photo objects, all filled through setters. getPhotoIDs is the only derived value, collecting the
 * ID of each stored photo.
 */
package com.gartanor.types;

import java.util.ArrayList;

public class WorkOut {

	/**
	 * The fields are package-private and there is no constructor, so every field is null until its
	 * setter runs.
	 */
	String venue_name;
	String photos;
	String duration;
	String start_time;
	String friends;
	String energy;
	String songs;
	ArrayList<String> friends_id;
	ArrayList<String> friends_nick;
	ArrayList<Photo> photo_list;

	public void setVenueName(String name) {
		this.venue_name = name;
	}

	public String getVenueName() {
		return this.venue_name;
	}

	public void setPhotos(String photos) {
		this.photos = photos;
	}

	public String getPhotos() {
		return this.photos;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getDuration() {
		return this.duration;
	}

	public void setStartTime(String time) {
		this.start_time = time;
	}

	public String getStartTime() {
		return this.start_time;
	}

	public void setEnergy(String energy) {
		this.energy = energy;
	}

	public String getEnergy() {
		return this.energy;
	}

	public void setFriends(String friends) {
		this.friends = friends;
	}

	public String getFriends() {
		return this.friends;
	}

	public void setSongs(String songs) {
		this.songs = songs;
	}

	public String getSongs() {
		return this.songs;
	}

	public void setFriendsNames(ArrayList<String> names) {
		this.friends_nick = names;
	}

	public ArrayList<String> getFriendsNames() {
		return this.friends_nick;
	}

	public void setFriendsIDs(ArrayList<String> ids) {
		this.friends_id = ids;
	}

	public ArrayList<String> getFriendsIDs() {
		return this.friends_id;
	}

	/**
	 * Stores the list passed in, not a copy, so later changes to that list are seen by
	 * getPhotoIDs.
	 */
	public void setPhotoArray(ArrayList<Photo> p_list) {
		this.photo_list = p_list;
	}

	public ArrayList<Photo> getPhotoArray() {
		return photo_list;
	}

	/**
	 * Returns a new list on each call, in photo_list order, with one getIDPhoto value per Photo. A
	 * null photo_list yields an empty list rather than null.
	 */
	public ArrayList<String> getPhotoIDs() {
		ArrayList<String> photos_ids = new ArrayList<String>();

		if (photo_list != null) {
			for (int i = 0; i < photo_list.size(); i++) {
				photos_ids.add(photo_list.get(i).getIDPhoto());
			}
		}

		return photos_ids;
	}
}
