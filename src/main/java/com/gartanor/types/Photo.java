/*
 * Holds one photo record as strings: photo id, owner id and nick, venue, like and dislike counts,
 * and date. The constructor sets all seven, and each has a plain getter and setter. The counts
 * stay text, so any arithmetic on them needs parsing by the caller.
 */
package com.gartanor.types;

// CLASE DEFINIDA PARA UNA FOTO
public class Photo {
	
	private String idphoto=null;
	private String iduser=null;
	private String nickuser=null;
	private String venue=null;
	/**
	 * The counts are stored as the text received, not as numbers.
	 */
	private String likes=null;
	private String dislikes=null;
	private String date=null;
	
	public Photo(String idphoto, String iduser, String nickuser,String venue, String likes, String dislikes, String date){
		this.idphoto=idphoto;
		this.iduser=iduser;
		this.nickuser=nickuser;
		this.venue=venue;
		this.likes=likes;
		this.dislikes=dislikes;
		this.date=date;
	}
	
	
	 public String getIDPhoto(){
		return this.idphoto;
	}
	
	public void setIDPhoto(String id){
		this.idphoto=id;
	}
	
	 public String getIDUser(){
			return this.iduser;
		}
		
		public void setIDUser(String iduser){
			this.iduser=iduser;
		}

	 public String getNickUser(){
			return this.nickuser;
		}
		
		public void setNickUser(String nickuser){
			this.nickuser=nickuser;
		}
		
	public String getVenue(){
		return this.venue;
	}
	
	public void setVenue(String venue){
		this.venue=venue;
	}

	public String getLikes(){
		return this.likes;
	}
	
	public void setLikes(String likes){
		this.likes=likes;
	}

	public String getDislikes(){
		return this.dislikes;
	}
	
	public void setDislikes(String dislikes){
		this.dislikes=dislikes;
	}
	
	public String getDate(){
		return this.date;
	}
	
	public void setDate(String date){
		this.date=date;
	}
}
