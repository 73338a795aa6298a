/*
 * Holds one gift. The constructor sets the venue name, logo URL, description, promo code and date;
 * the QR and logo bitmaps are supplied later through setters. getFilename derives a file name from
 * the logo URL.
 */
package com.gartanor.types;

import android.graphics.Bitmap;
import android.util.Log;

// CLASE DEFINIDA PARA UN REGALO

public class Gift {
	
	private String local=null;
	private String descripcion=null;
	private String codigopromocional=null;
	private Bitmap qrpremio=null;
	private String fechapremio=null;
	private Bitmap logolocal=null;
	private String urllogo=null;
	private String filename=null;
	
	
	public Gift(String local, String urllogo, String descripcion, String codigopromocional, String fechapremio){
		this.local=local;
		this.descripcion=descripcion;
		this.codigopromocional=codigopromocional;
		this.fechapremio=fechapremio;
		this.urllogo=urllogo;
	}
	
	public String getLocal(){
		return this.local;
	}
	
	public Bitmap getQR(){
		return this.qrpremio;
	}
	
	public String getDescripcion(){
		return this.descripcion;
	}
	
	public String getCodigo(){
		return this.codigopromocional;
	}
	
	public String getFechaPremio(){
		return this.fechapremio;
	}
	
	public String getUrlLogo(){
		return this.urllogo;
	}
	
	public Bitmap getLocalLogo(){
		return this.logolocal;
	}
	
	public String getFilename(){
		// Takes everything after the last slash, so "img/logo.png" gives "logo.png". With no
		// slash, lastIndexOf returns -1 and the whole string is kept. urllogo must not be null, or
		// this call throws.
		int bar=this.urllogo.lastIndexOf("/");
		this.filename=this.urllogo.substring(bar+1);
		Log.d("muroClient",this.filename);
		return this.filename;
	}
	
	public void setQRImage(Bitmap code){
		this.qrpremio=code;
	}
	
	public void setLocalLogo(Bitmap logo){
		this.logolocal=logo;
	}

}
