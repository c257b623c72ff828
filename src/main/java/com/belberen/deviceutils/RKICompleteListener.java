package com.belberen.deviceutils;

/**
 * The Interface RKICompleteListener.
 */
public interface RKICompleteListener {
	
	/**
	 * Rki completed.
	 *
	 * @param success the success
	 * @param key the key
	 */
	public void RKICompleted(boolean success, String key);
}
