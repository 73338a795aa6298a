/*
 * Holds one profile shown on the wall. All values are strings fixed by the constructor and read
 * through getters; there are no setters.
 */
package com.gartanor.types;

// CLASE DEFINIDA PARA MOSTRAR EL PERFIL EN EL MURO 

// Objeto para representar los perfiles
public class LoverWall {
	
	private String nick=null;
	private String id=null;
	private String perfil=null;
	private String visitas=null;
	private String locales=null;
	private String semaforo=null;
	private String hfiesta=null;
	private String sentence=null;
	private String calories=null;
	private String sex=null;
	private String genero=null;
	private String level=null;
	
	/**
	 * The arguments come in a different order from the fields: nick, perfil, calories, sentence,
	 * semaforo, hfiesta, visitas, locales, level, sex, id. Every one is a String, so the compiler
	 * cannot catch a swap, and callers must pass them in exactly this sequence.
	 */
	public LoverWall(String nick, String perfil, String calories, String sentence,
			String semaforo,String hfiesta,String visitas, String locales, String level, String sex, String id){
		this.nick=nick;
		this.perfil=perfil;
		this.sentence=sentence;
		this.semaforo=semaforo;
		this.hfiesta=hfiesta;
		this.visitas=visitas;
		this.calories=calories;
		this.sex=sex;
		this.locales=locales;
		this.id=id;
		this.level=level;
	}
	
	public String getCalories(){
		return calories;
	}
	
	public String getNick(){
		return nick;
	}
	
	public String getId(){
		return id;
	}
	
	public String getNumberLocales(){
		return locales;
	}
	
	public String getGender(){
		return genero;
	}
	
	public String getSemaphore(){
		return semaforo;
	}
	
	public String getPerfil(){
		return perfil;
	}
	
	public String getVisitas(){
		return visitas;
	}
	
	public String getHorasFiesta(){
		return hfiesta;
	}
	public String getSentence(){
		return sentence;
	}
	
	public String getSex(){
		return sex;
	}
}
