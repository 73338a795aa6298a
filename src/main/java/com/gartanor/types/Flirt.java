/*
 * Holds one flirt entry. The constructor fixes the nick, semaforo, zona, message text, perfil and
 * id; a profile Bitmap and an hours string can be set afterwards.
 */
package com.gartanor.types;

import android.graphics.Bitmap;

// CLASE DEFINIDA PARA UN FLIRT
public class Flirt {
	
	private String nick=null;
	private String semaforo=null;
	private String zona=null;
	private String mensaje=null;
	/**
	 * Stays null until setPerfilLogo supplies a bitmap; nothing here loads it.
	 */
	private Bitmap logoPerfil=null;
	private String perfil=null;
	private String id = null;
	private String horas=null;
	
	
	public Flirt(String nick, String semaforo, String zona, String mensaje, String perfil, String id){
		this.nick=nick;
		this.semaforo=semaforo;
		this.zona=zona;
		this.mensaje=mensaje;
		this.perfil=perfil;
		this.id=id;
		// Hours start as the string "0" rather than null, so getHoras returns a value before
		// setHoras runs.
		this.horas="0";
	}
	
	public String getNick(){
		return nick;
	}
	
	public String getId(){
		return id;
	}
	
	public String getMensaje(){
		return mensaje;
	}
	
	public String getSemaforo(){
		return semaforo;
	}
	
	public String getZona(){
		return zona;
	}
	
	public String getPerfil(){
		return perfil;
	}
	
	public void setPerfilLogo(Bitmap logo){
		this.logoPerfil=logo;
	}
	
	public Bitmap getPerfilLogo(){
		return logoPerfil;
	}
	
	public String getHoras(){
		return horas;
	}
	
	public void setHoras(String horas){
		this.horas=horas;
	}
}
