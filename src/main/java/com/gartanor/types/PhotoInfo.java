/*
 * Holds photo usage for a user: the total and used photo counts as strings, and the like and
 * dislike totals as ints that start at zero.
 */
package com.gartanor.types;

// CLASE DEFINIDA PARA MAPEAR INFORMACION DE FOTOS
public class PhotoInfo {
	
	/**
	 * These stay null until their setters run, unlike the int totals.
	 */
	private String total=null;
	private String used=null;
	private int totallikes=0;
	private int totaldislikes=0;
	
	public void setTotalPhotos(String total){
		this.total=total;
	}
	
	public void setUsedPhotos(String used){
		this.used=used;
	}
	
	public String getTotalPhotos(){
		return this.total;
	}
	
	public String getUsedPhotos(){
		return this.used;
	}
	
	public void setTotalLikes(int total){
		this.totallikes=total;
	}
	
	public void setTotalDislikes(int total){
		this.totaldislikes=total;
	}
	
	public int getTotalLikes(){
		return this.totallikes;
	}
	
	public int getTotalDislikes(){
		return this.totaldislikes;
	}

}
