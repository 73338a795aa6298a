/*
 * Holds one user's wall or profile data as plain strings, including counts, coordinates and the
 * last venue visited. The constructor fills every field with a default, after which callers
 * overwrite values through the setters and read them back through the matching getters. No field
 * is parsed, checked or derived from another.
 */
package com.gartanor.types;

public class UserWall {
	private String m_nick;
	private String m_state;
	private String m_night_position;
	private String m_id;
	private String m_level;
	private String m_last_venue;
	private String m_dance_level;
	private String m_number_friends;
	private String m_number_flirts;
	private String m_actual_flirts;
	private String m_venue_url;
	private String m_gendre;
	private String m_latitude;
	private String m_longitude;
	private String m_party_hours;
	private String m_total_venues_visited;
	private String m_calories;
	
	/**
	 * Fields that hold counts, levels, an id or coordinates start as the string "0", and text
	 * fields start as "". So a freshly built object returns no null from any getter until a setter
	 * is handed null.
	 */
	public UserWall(){
		m_nick             		= "";
		m_state      			= "";
		m_night_position 		= "0";
		m_id					= "0";
		m_level					= "0";
		m_last_venue			= "";
		m_dance_level			= "0";
		m_number_friends 		= "0";
		m_number_flirts			= "0";
		m_actual_flirts			= "0";
		m_venue_url              = "";
		m_gendre                 = "";
		// Coordinates are kept as text too, so a caller that needs numbers must parse them. The
		// default "0" parses to 0.0 rather than signalling an unknown position.
		m_latitude               = "0";
		m_longitude              = "0";
		m_party_hours            = "0";
		m_total_venues_visited   = "0";
		m_calories               = "0";
	}
	
	//Setters
	public void setNickName(String nickLogin){
		// Each setter stores the given reference unchanged, with no trimming or validation.
		// Whatever string the caller passes, including null or a non-numeric count, is exactly
		// what the paired getter returns.
		m_nick = nickLogin;
	}
	public void setState(String state){
		m_state = state;
	}
	public void setNightPosition(String night_position){
		m_night_position = night_position;
	}
	public void setID(String id){
		m_id = id;
	}

	public void setLevel(String level){
		m_level = level;
	}

	public void setLastVenueVisited(String last_venue){
		m_last_venue = last_venue;
	}
	
	public void setDanceLevel(String ranking){
		m_dance_level = ranking;
	}
	public void setNumberFriends(String friends){
		m_number_friends = friends;
	}
	public void setNumberFlirts(String flirts){
		m_number_flirts = flirts;
	}
	public void setNumberActualFlirts(String actual_flirts){
		m_actual_flirts = actual_flirts;
	}
	public void setVenueURL(String venue_url){
		m_venue_url = venue_url;
	}
	
	public void setGendre(String gendre){
		m_gendre = gendre;
	}
	
	public void setLatitude(String lat){
		m_latitude = lat;
	}
	
	public void setLongitude(String longi){
		m_longitude = longi;
	}
	
	public void setPartyHours(String party_hours){
		m_party_hours = party_hours;
	}
	
	public void setVenuesVisited(String venues_visited){
		m_total_venues_visited = venues_visited;
	}
	
	public void setCalories(String calories){
		m_calories = calories;
	}
	
	//Getters
	public String getNickName(){
		return m_nick;
	}
	public String getState(){
		return m_state;
	}
	public String getNightPosition(){
		return m_night_position;
	}
	public String getID(){
		return m_id;
	}

	public String getLevel(){
		return m_level;
	}
	


	public String getLastVenueVisited(){
		return m_last_venue;
	}
	
	
	public String getDanceLevel(){
		return m_dance_level;
	}
	public String getNumberFriends(){
		return m_number_friends;
	}
	public String getNumberFlirts(){
		return m_number_flirts;
	}
	public String getNumberActualFlirts(){
		return m_actual_flirts;
	}
	public String getVenueURL(){
		return m_venue_url;
	}
	public String getGendre(){
		return m_gendre;
	}
	
	public String getLatitude(){
		return m_latitude;
	}
	
	public String getLongitude(){
		return m_longitude;
	}
	
	public String getPartyHours(){
		return m_party_hours;
	}
	
	public String getVenuesVisited(){
		return m_total_venues_visited;
	}
	
	public String getCalories(){
		return m_calories;
	}

}
