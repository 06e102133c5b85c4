/*
 * Pairs raw image bytes with the practice fragment that holds them.
 */
package com.cynetix.speanity150102;

public class ImageData {
	final PracticeFragment owner;
	
	public byte[] data;
	
	public ImageData(PracticeFragment owner, byte[] data) { 
		this.owner = owner;
		
		this.data = data;
	} ;
}
