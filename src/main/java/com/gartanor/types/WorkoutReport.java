/*
 * Holds one finished workout's report as ten strings, from its ID and start and finish times to
 * calories, churros, drinks, venue name, dancing level and ranking. The constructor sets all ten
 * at once, and each field also has a lowercase-named getter and a setter.
 */
package com.gartanor.types;

public class WorkoutReport {

	private String idworkout;
	private String start;
	private String finish;
	private String duration;
	private String kcals;
	private String churros;
	private String drinks;
	private String venue_name;
	private String dancinglevel;
	private String ranking;
	
	/**
	 * Every parameter is a String, so arguments passed in the wrong order still compile and land
	 * in the wrong fields. The order here is idworkout, start, finish, duration, kcals, churros,
	 * drinks, venue_name, dancinglevel, ranking.
	 */
	public WorkoutReport(String idworkout, String start, String finish, String duration, String kcals, String churros, 
			String drinks, String venue_name, String dancinglevel, String ranking){
		this.idworkout=idworkout;
		this.start=start;
		this.finish=finish;
		this.duration=duration;
		this.kcals=kcals;
		this.churros=churros;
		this.drinks=drinks;
		this.venue_name=venue_name;
		this.dancinglevel=dancinglevel;
		this.ranking=ranking;
	}
	
	public String getIDWorkout() {
		return idworkout;
	}
	/**
	 * Setters replace the stored value unchanged, with no parsing or checks.
	 */
	public void setIDWorkout(String idWorkout) {
		this.idworkout = idWorkout;
	}
	
	public String getstart() {
		return start;
	}
	public void setstart(String start) {
		this.start = start;
	}
	
	public String getfinish() {
		return finish;
	}
	public void setfinish(String finish) {
		this.finish = finish;
	}
	
	public String getduration() {
		return duration;
	}
	public void setduration(String duration) {
		this.duration = duration;
	}
	
	public String getkcals() {
		return kcals;
	}
	public void setkcals(String kcals) {
		this.kcals = kcals;
	}
	
	public String getchurros() {
		return churros;
	}
	public void setchurros(String churros) {
		this.churros = churros;
	}
	
	public String getdrinks() {
		return drinks;
	}
	public void setdrinks(String drinks) {
		this.drinks = drinks;
	}
	
	public String getvenuename() {
		return venue_name;
	}
	public void setvenuename(String venue_name) {
		this.venue_name = venue_name;
	}
	
	public String getdancinglevel() {
		return dancinglevel;
	}
	public void setdancinglevel(String dancinglevel) {
		this.dancinglevel = dancinglevel;
	}
	
	public String getranking() {
		return ranking;
	}
	public void setranking(String ranking) {
		this.ranking = ranking;
	}
}
