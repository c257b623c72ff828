/*
 * Holds a card type's id, long and short names, and scheme id. toString returns the long name, so
 * any string conversion shows it.
 */
package com.belberen.utils;

public class CardType
{
	public String mId;
	public String mLongName;
	public String mShortName;
	public String mSchemeId;
	
	public CardType(String Id, String LongName, String ShortName, String SchemeId)
	{
		mId = Id;
		mLongName = LongName;
		mShortName = ShortName;
		mSchemeId = SchemeId;
	}
	
	@Override
	public String toString()
	{
		return mLongName;
	}
}
