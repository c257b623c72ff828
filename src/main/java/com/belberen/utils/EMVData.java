package com.belberen.utils;

/**
 * Class containing the EMV data that will be moved between base and module for this particular device.  It will also store how the EMV transaction should proceed.
 * 
 * 
 */
public class EMVData {
    /**
     * Consts for EMV transaction states
     */
    public enum EMVState { NONE, APPROVAL, DECLINE, ONLINE_AUTH_REQUIRED, PERFORM_FALLBACK, USER_CANCELLED, ERROR_OCCURRED }
    
    /**
     * Vars that store the neccessary information
     */
    private String rawEMVData = null;    
    private CreditCardUtils.TrackInfo trackInfo = null;
    private PINData pinData = null;
    private EMVState emvState;
	private boolean isSignatureRequired;
	private boolean isPinEntered;
    
    /**
     * Constructor that sets the defaults for the EMVData class.
     */
    public EMVData() {
    	this.rawEMVData = null;    
        this.trackInfo = null;
        this.pinData = null;
    }
    
    /**
     * Constructor which allows you to set the EMV data, track data, PIN data and state.
     * 
     * @param rawEMVData Raw EMV data as a HEX string.    
     * @param trackInfo Track 1 or Track 2 data with all special characters encrypted.
     * @param pinData PIN	block along with the encrypted PIN
     * @param emvState EMV State
     * @param issignaturerequired Whether a signature is required
     * @param ispinentered Whether a PIN was entered
     */
    public EMVData(String rawEMVData, CreditCardUtils.TrackInfo trackInfo, PINData pinData, EMVState emvState, boolean issignaturerequired, boolean ispinentered) {
        this.rawEMVData = rawEMVData;    
        this.trackInfo = trackInfo;
        this.pinData = pinData;
        this.emvState = emvState;
        this.isSignatureRequired = issignaturerequired;
        this.isPinEntered = ispinentered;
    }
    
    /**
     * Gets the EMV data.
     * 
     * @return Raw EMV data as a HEX string.
     */
    public String getRawEMVData() {
        return rawEMVData;
    }
    
    /** 
     * Sets the EMV data.
     * 
     * @param rawEMVData Raw EMV data as a HEX string.
     */    
    public void setRawEMVData(String rawEMVData) {
        this.rawEMVData = rawEMVData;
    }
    
    /**
     * Gets the track data.
     * 
     * @return Track 1 or Track 2 data with all special characters encrypted.
     */
    public CreditCardUtils.TrackInfo getTrackInfo() {
        return trackInfo;
    }
    
    /** 
     * Sets the track data.
     * 
     * @param trackInfo Track 1 or Track 2 data with all special characters encrypted.
     */    
    public void setTrackInfo(CreditCardUtils.TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
    
    /**
     * Gets the PIN data.
     * 
     * @return PIN	block along with the encrypted PIN
     */
    public PINData getPinData() {
        return this.pinData;
    }
    
    /**
     * Sets the encrypted PIN	data.
     * 
     * @param pinData	PIN	block along with the encrypted PIN
     */    
    public void setPinData(PINData pinData) {
        this.pinData = pinData;
    }
    
    /**
     * Gets the EMV state that should be used after performing the EMV data exchange.
     * 
     * @return State of the EMV transaction.
     */
    public EMVState getEMVState() {
        return emvState;
    }
    
    /**
     * Sets the EMV state that should be used after the EMV data exchange occurs.
     * 
     * @param emvState State of the EMV transaction. 
     */
    public void setEMVState(EMVState emvState) {
        this.emvState = emvState;
    }

	public boolean isSignatureRequired() {
		return isSignatureRequired;
		
	}
	
	public boolean isPinEntered() {
		return isPinEntered;
		
	}

	public void setSignatureRequired(boolean isSignatureRequired) {
		this.isSignatureRequired = isSignatureRequired;
		
	}
	
	public void setIsPinEntered(boolean isPinEntered) {
		this.isPinEntered = isPinEntered;		
	}
}
