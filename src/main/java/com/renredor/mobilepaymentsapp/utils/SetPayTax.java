package com.renredor.mobilepaymentsapp.utils;

/**
 * Description: Used for transmission of taxting information from the application to
 * the host. 
 */
public class SetPayTax {
	public static final String TAX_FIELD_DELIM 			= "`";
	public static final String TAX_OBJECT_DELIM 		= "~";
	
	
	private String emptyStr = "";
	private int rowID;
	private String taxName;
	private String taxType;
	private String taxPercent;
	private String taxAmount;
	private String taxedAmount;
	
	public SetPayTax(){
		taxName = emptyStr;
		taxType = emptyStr;
		taxPercent = emptyStr;
		taxAmount = emptyStr;
		taxedAmount = emptyStr;
	}
	/**
	 * Constructor, initiating the SetPayTax object with an id
	 * @param rowID the id of the database
	 * @param taxName 
	 * @param taxTagType
	 * @param percent
	 */
	public SetPayTax(int rowID, String taxName, String taxTagType, String percent, String taxAmount, String taxedAmount){
		setRowID(rowID);
		setTaxName(taxName);
		setTaxType(taxTagType);
		setTaxPercent(percent);
		this.taxAmount = taxAmount;
		this.taxedAmount = taxedAmount;
	}
	
	/**
	 * Constructor, initiating the SetPayTax object without an id
	 * @param taxName
	 * @param percent
	 */
	public SetPayTax(String taxName, String percent){
		setTaxName(taxName);
		setTaxPercent(percent);
		setTaxType("DEFAULT");
	}
	
	/**
	 * Constructor, initiates taxName, taxType and percent
	 * @param taxName
	 * @param taxType
	 * @param percent
	 */
	public SetPayTax(String taxName, String taxType, String percent){
		setTaxName(taxName);
		setTaxType(taxType);
		setTaxPercent(percent);
	}
	
	public void setRowID(int rowID) {
		this.rowID = rowID;		
	}
	
	public int getRowID(){
		return rowID;
	}

	public String getTaxName() {
		return taxName;
	}

	public void setTaxName(String taxName) {
		this.taxName = taxName;
	}


	public String getTaxType() {
		return taxType;
	}


	public void setTaxType(String taxType) {
		this.taxType = taxType;
	}


	public String getTaxPercent() {
		return taxPercent;
	}

	public void setTaxPercent(String taxPercent) {
		this.taxPercent = taxPercent;
	}
	
	public void loadFromString(String taxStr){
		// Splits on a backtick plus any following spaces. Fields come in the same order toString
		// writes them: name, percent, type. Fewer than three fields throws
		// ArrayIndexOutOfBoundsException. A trailing "~" stays on the type unless the caller split
		// on TAX_OBJECT_DELIM first.
		String [] elements = taxStr.split(TAX_FIELD_DELIM + "[ ]*");
		setTaxName(elements[0]);
		setTaxPercent(elements[1]);
		setTaxType(elements[2]);
	}
	
	@Override
	public String toString(){
		StringBuffer str = new StringBuffer();
		// For example, name "VAT", percent "8.25" and type "STATE" give "VAT`8.25`STATE~". The row
		// id and amounts are not included.
		str.append(taxName).append(TAX_FIELD_DELIM)
		   .append(taxPercent).append(TAX_FIELD_DELIM)
		   .append(taxType).append(TAX_OBJECT_DELIM);
		   
		
		return str.toString();
	}
	
	/**
	 * Description : used to return the taxes in format as it is to be sent 
	 * to the host
	 */
	public String getTaggedTax(){
		StringBuffer taggedTax = new StringBuffer();
       
		taggedTax.append("<TB>");
		
		taggedTax.append("<TH>");
		// TH carries taxType, not taxName, while TG is always the literal DEFAULT.
		taggedTax.append(taxType); //name
		taggedTax.append("</TH>");

		// The percent tag is written only when the percent parses above zero, so flat taxes carry
		// the amount alone.
		if(Utils.parseDouble(taxPercent) > 0){
			taggedTax.append("<TD>");
			taggedTax.append(taxPercent);
			taggedTax.append("</TD>");
		}
		
    	taggedTax.append("<TE>"); 
    	// The two- and three-argument constructors leave taxAmount and taxedAmount null, and
    	// those are sent as empty tags.
    	taggedTax.append(taxAmount == null ? emptyStr : taxAmount);
    	taggedTax.append("</TE>");
    	
    	taggedTax.append("<TG>"); 
    	taggedTax.append("DEFAULT");
    	taggedTax.append("</TG>");
        
    	taggedTax.append("<TI>"); 
    	taggedTax.append(taxedAmount == null ? emptyStr : taxedAmount);
    	taggedTax.append("</TI>");
    	
    	taggedTax.append("</TB>");
        
        
        
		
		return taggedTax.toString();
		
	}
	
}
