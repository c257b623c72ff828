/*
 * Holds one transaction line item as seventeen string fields and converts it to and from a single
 * delimited string. compressToString writes the fields in a fixed order, each followed by the
 * literal text <DELIM>, and puts a single space in place of an empty field so that every position
 * yields a token. inflateFromString splits on the same delimiter and reads the tokens back in the
 * same order, trimming them, which turns those spaces back into empty strings. Any field added
 * must go into both methods at the same position, or every later field shifts.
 */
package com.belberen.utils;

import android.util.Log;

public class TransactionLineItem {
    private static final String initVal = "";
    private static final String DELIM = "<DELIM>";
	private String productCode;
    private String description;
    private String quantity;
    private String unitCost;
    private String unitTax;
    private String unitOfMeasure;
    private String discountAmount;
    private String discountRate;
    private String totalItemAmount;
    private String itemIsCredit;
    private String itemIsZeroCredit;
    private String commodityCode;
    private String taxAmount;
    private String taxDescription;
    private String taxRate;
    private String taxFamily;
    private String merchantTaxId;
    
    public TransactionLineItem() {
    	init();
    }
    
    /**
     * Sets every field to the empty string, so that an instance can be reused for another item and
     * compressToString never meets a null after construction.
     */
    public void init() {
    	productCode = initVal;
        description = initVal;
        quantity = initVal;
        unitCost = initVal;
        unitTax = initVal;
        unitOfMeasure = initVal;
        discountAmount = initVal;
        discountRate = initVal;
        totalItemAmount = initVal;
        itemIsCredit = initVal;
        itemIsZeroCredit = initVal;
        commodityCode = initVal;
        taxAmount = initVal;
        taxDescription = initVal;
        taxRate = initVal;
        taxFamily = initVal;
        merchantTaxId = initVal;
    }
    
    /**
     * Precondition: no field may be null, since length() is called on each one, so a setter given
     * null makes this throw NullPointerException. Example: with productCode A1 and all else empty,
     * the output starts A1<DELIM> <DELIM> and every one of the seventeen values, the last
     * included, is followed by <DELIM>.
     */
    public String compressToString() {
    	String fieldVal = initVal;
    	StringBuffer sb = new StringBuffer();
    	fieldVal = productCode.length() > 0 ? productCode : " ";
    	// Stored values must not contain the delimiter text, since on inflation it would split
    	// them into extra tokens and shift every later field.
    	sb.append(fieldVal + DELIM);
    	
    	fieldVal = description.length() > 0 ? description : " ";
    	sb.append(fieldVal + DELIM);
    	
    	fieldVal = quantity.length() > 0 ? quantity : " ";
    	sb.append(fieldVal + DELIM);
    	
    	fieldVal = unitCost.length() > 0 ? unitCost : " ";
    	sb.append(fieldVal + DELIM);
    	
    	fieldVal = unitTax.length() > 0 ? unitTax : " ";
    	sb.append(fieldVal + DELIM);
    	
    	fieldVal = unitOfMeasure.length() > 0 ? unitOfMeasure : " ";
    	sb.append(fieldVal + DELIM);
    	
    	fieldVal = discountAmount.length() > 0 ? discountAmount : " ";
    	sb.append(fieldVal + DELIM);
    	
    	fieldVal = discountRate.length() > 0 ? discountRate : " ";
    	sb.append(fieldVal + DELIM);
    	
    	fieldVal = totalItemAmount.length() > 0 ? totalItemAmount : " ";
    	sb.append(fieldVal + DELIM);
    	
    	fieldVal = itemIsCredit.length() > 0 ? itemIsCredit : " ";
    	sb.append(fieldVal + DELIM);
    	
    	fieldVal = itemIsZeroCredit.length() > 0 ? itemIsZeroCredit : " ";
    	sb.append(fieldVal + DELIM);
    	
    	fieldVal = commodityCode.length() > 0 ? commodityCode : " ";
    	sb.append(fieldVal + DELIM);
    	
    	fieldVal = taxAmount.length() > 0 ? taxAmount : " ";
    	sb.append(fieldVal + DELIM);
    	
    	fieldVal = taxDescription.length() > 0 ? taxDescription : " ";
    	sb.append(fieldVal + DELIM);
    	
    	fieldVal = taxRate.length() > 0 ? taxRate : " ";
    	sb.append(fieldVal + DELIM);
    	
    	fieldVal = taxFamily.length() > 0 ? taxFamily : " ";
    	sb.append(fieldVal + DELIM);
    	
    	fieldVal = merchantTaxId.length() > 0 ? merchantTaxId : " ";
    	sb.append(fieldVal+ DELIM);
    	
    	return sb.toString();
    }
    
    /**
     * Needs at least seventeen tokens, because fewer make the indexing throw
     * ArrayIndexOutOfBoundsException; tokens past the seventeenth are ignored. Trimming also
     * strips leading and trailing whitespace from real values, so that whitespace does not survive
     * a round trip.
     */
    public void inflateFromString(String compressedItem) {
    	// The raw input is logged only when the global debug flag is set.
    	if (Globals.DEBUG) {
    		Log.d("TEST", "inflating from string: " + compressedItem);
    	}
    	String [] vals = Utils.split(compressedItem, DELIM);
    	int index = 0;
    	productCode = vals[index++].trim();
    	description = vals[index++].trim();
    	quantity = vals[index++].trim();
    	unitCost = vals[index++].trim();
    	unitTax = vals[index++].trim();
    	unitOfMeasure = vals[index++].trim();
    	discountAmount = vals[index++].trim();
    	discountRate = vals[index++].trim();
    	totalItemAmount = vals[index++].trim();
    	itemIsCredit = vals[index++].trim();
    	itemIsZeroCredit = vals[index++].trim();
    	commodityCode = vals[index++].trim();
    	taxAmount = vals[index++].trim();
    	taxDescription = vals[index++].trim();
    	taxRate = vals[index++].trim();
    	taxFamily = vals[index++].trim();
    	merchantTaxId = vals[index++].trim();
    }

	/**
	 * The accessors store and return values unchanged, with no trimming or null checks; trimming
	 * happens only during inflation.
	 */
	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCodeTag) {
		this.productCode = productCodeTag;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String descriptionTag) {
		this.description = descriptionTag;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantityTag) {
		this.quantity = quantityTag;
	}

	public String getUnitCost() {
		return unitCost;
	}

	public void setUnitCost(String unitCostTag) {
		this.unitCost = unitCostTag;
	}

	public String getUnitTax() {
		return unitTax;
	}

	public void setUnitTax(String unitTaxTag) {
		this.unitTax = unitTaxTag;
	}

	public String getUnitOfMeasure() {
		return unitOfMeasure;
	}

	public void setUnitOfMeasure(String unitOfMeasureTag) {
		this.unitOfMeasure = unitOfMeasureTag;
	}

	public String getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(String discountAmountTag) {
		this.discountAmount = discountAmountTag;
	}

	public String getDiscountRate() {
		return discountRate;
	}

	public void setDiscountRate(String discountRateTag) {
		this.discountRate = discountRateTag;
	}

	public String getTotalItemAmount() {
		return totalItemAmount;
	}

	public void setTotalItemAmount(String totalItemAmountTag) {
		this.totalItemAmount = totalItemAmountTag;
	}

	public String getItemIsCredit() {
		return itemIsCredit;
	}

	public void setItemIsCredit(String itemIsCreditTag) {
		this.itemIsCredit = itemIsCreditTag;
	}

	public String getItemIsZeroCredit() {
		return itemIsZeroCredit;
	}

	public void setItemIsZeroCredit(String itemIsZeroCreditTag) {
		this.itemIsZeroCredit = itemIsZeroCreditTag;
	}

	public String getCommodityCode() {
		return commodityCode;
	}

	public void setCommodityCode(String commodityCodeTag) {
		this.commodityCode = commodityCodeTag;
	}

	public String getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(String taxAmountTag) {
		this.taxAmount = taxAmountTag;
	}

	public String getTaxDescription() {
		return taxDescription;
	}

	public void setTaxDescription(String taxDescriptionTag) {
		this.taxDescription = taxDescriptionTag;
	}

	public String getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(String taxRateTag) {
		this.taxRate = taxRateTag;
	}

	public String getTaxFamily() {
		return taxFamily;
	}

	public void setTaxFamily(String taxFamilyTag) {
		this.taxFamily = taxFamilyTag;
	}

	public String getMerchantTaxId() {
		return merchantTaxId;
	}

	public void setMerchantTaxId(String merchantTaxIdTag) {
		this.merchantTaxId = merchantTaxIdTag;
	}
    
}
