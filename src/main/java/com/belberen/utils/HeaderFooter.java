package com.belberen.utils;

/**
 * HeaderFooter.java stores the strings necessary for a receipt header or footer
 */
public class HeaderFooter {
	
	/**
	 * Fields are public and stored exactly as passed, line1 first. Null values are kept.
	 */
	public String line1;
	public String line2;
	public String line3;
	public String line4;
	public String line5;
	
	
	/**
	 * Create a HeaderFooter object from its five lines
	 */
	public HeaderFooter(String line1, String line2, String line3, String line4, String line5){
		this.line1 = line1;
		this.line2 = line2;
		this.line3 = line3;
		this.line4 = line4;
		this.line5 = line5;
	}
}
