/*
 * Holds one chat's messages and a credits string; the messages start null until setMessages runs,
 * while the credits start as an empty string.
 */
package com.gartanor.types;

import java.util.ArrayList;

// CLASE DEFINIDA PARA UN CHAT
public class Chat {


    private ArrayList<ChatMessage> text=null;
    String credits="";
    
	public void setMessages(ArrayList<ChatMessage> msg) {
            this.text = msg;
    }

    public ArrayList<ChatMessage> getMessages() {
        return text;
    }
    
    public void setCredits(String credits){
    	this.credits=credits;
    }
    
    public String getCredits(){
    	return this.credits;
    }
}
