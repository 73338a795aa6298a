/*
 * Holds a friend's profile strings, an isHere flag and an avatar bitmap that is fetched lazily.
 * getAvatar uses the stored Context to build the avatar URL from the url_avatar string plus the
 * id. It loads the image through UtilsBitmap under the name friend_<id>.jpg and keeps the result
 * in the avatar field for later calls.
 */
package com.gartanor.types;

import android.content.Context;
import android.graphics.Bitmap;

import com.gartanor.utils.UtilsBitmap;
import com.pritetix.R;

// CLASE DEFINIDA PARA UN AMIGO

public class Friend {
	
	private String nick=null;
	private String posicion=null;
	private String estado=null;
	private String email=null;
	private Bitmap avatar=null;
	private String id = null;
	private String nivel = null;
	private String lastVenue = null;
	private boolean isHere = false;
	private Context context=null;
	
	
	/**
	 * Sets every text field to an empty string, so the getters return "" rather than null until
	 * the setters fill them.
	 */
	public Friend(Context _context){
		this.nick="";
		this.posicion="";
		this.estado="";
		this.email="";
		this.avatar=null;
		this.id="";
		this.nivel="";
		this.context=_context;
		this.lastVenue="";
	}
	
	/**
	 * Unlike the Context-only constructor, this one leaves posicion null and takes the id as
	 * idagenda.
	 */
	public Friend(String nick, String estado ,String email, String idagenda, String nivel, String lastVenue, boolean isHere, Context _context){
		this.nick=nick;
		this.estado=estado;
		this.email=email;
		this.id=idagenda;
		this.nivel=nivel;
		this.context=_context;
		this.lastVenue=lastVenue;
		this.isHere=isHere;
	}
	
	public void setNick(String nick){
		this.nick=nick;
	}
	
	public void setEmail(String email){
		this.email=email;
	}
	
	public void setEstado(String status){
		this.estado=status;
	}
	
	public void setId(String idagenda){
		this.id=idagenda;
	}
	
	public void setAvatar(Bitmap avatar){
		this.avatar=avatar;
	}
	
	public void setPosicion(String pos){
		this.posicion=pos;
	}
	
	public void setNivel(String nivel){
		this.nivel=nivel;
	}
	
	public void setIsHere(boolean b){
		this.isHere=b;
	}
	
	public void setLastVenue(String venue){
		this.lastVenue=venue;
	}
	
	public String getNick(){
		return this.nick;
	}
	
	public boolean isHere(){
		return this.isHere;
		}
	
	public Bitmap getAvatar(){
		if(avatar==null)
			try {
				// Runs only while avatar is null. A failed load prints its exception and leaves
				// avatar null, so the next call tries again. The id must be set before the first
				// call because it forms both the URL and the cache file name.
				String rutafoto= context.getString(R.string.url_avatar)+id; // Ruta a la foto del usuario de su perfil
				avatar=UtilsBitmap.loadBitmap(context, "friend_"+id+".jpg", rutafoto);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return avatar;
	}
	
	public String getEmail(){
		return this.email;
	}
	
	public String getEstado(){
		return this.estado;
	}
	
	public String getId(){
		return this.id;
	}
	
	public String getPosicion(){
		return this.posicion;
	}
	
	public String getNivel(){
		return this.nivel;
	}
	
	public String getlastVenue(){
		return this.lastVenue;
	}
}
