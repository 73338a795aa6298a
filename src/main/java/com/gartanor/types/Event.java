/*
 * Holds one timeline event as strings: user id, date, action, venue name, venue id, a URL and a
 * venue logo. The constructor sets all of these but the logo, which starts as an empty string
 * until setVenueLogo replaces it. The other fields each have a matching setter and getter.
 */
package com.gartanor.types;

// CLASE DEFINIDA PARA UN EVENTO DEL TIMELINE

public class Event {
	
	private String nombregarito= null;
	private String idgarito=null;
	private String fecha=null;
	private String accion=null;
	private String url=null;
	private String iduser=null;
	private String url_logo=null;
	
	
	/**
	 * Note the argument order: iduser, fecha and accion, then the venue name, venue id and url.
	 */
	public Event(String iduser, String fecha, String accion, String nombre, String idgarito, String url){
		this.fecha=fecha;
		this.accion=accion;
		this.nombregarito=nombre;
		this.iduser=iduser;
		this.idgarito=idgarito;
		this.url=url;
		this.url_logo="";
	}
	
	public void setIdUsuario(String idusuario){
		this.iduser=idusuario;
	}
	
	public void setFecha(String fecha){
		this.fecha=fecha;
	}
	
	public void setAccion(String accion){
		this.accion=accion;
	}
	
	public void setNombreGarito(String nombregarito){
		this.nombregarito=nombregarito;
	}
	
	public void setIdGarito(String idgarito){
		this.idgarito=idgarito;
	}
	
	public void setUrl(String url){
		this.url=url;
	}
	
	
	public String getIdUsuario(){
		return this.iduser;
	}
	
	public String getFecha(){
		return this.fecha;
	}
	
	public String getAccion(){
		return this.accion;
	}
	
	public String getNombreGarito(){
		return this.nombregarito;
	}
	
	public String getIdGarito(){
		return this.idgarito;
	}
	
	public String getUrl(){
		return this.url;
	}
	
	
	public void setVenueLogo(String logo){
		this.url_logo=logo;
	}
	
	public String getVenueLogo(){
		return this.url_logo;
	}

}
