/*
 * Splits a dash-separated version text into card, type and version fields plus a remainder, with
 * getters and setters for each.
 */
package com.lanbemex.duosim2;

public class CardVersionInfo {

	/**
	 * Leaves all four fields null.
	 */
	public CardVersionInfo(){

	}

	public CardVersionInfo(String verInfoStr){
		cardIdentify = null;
		typeIdentify = null;
		verString = null;
		otherInfo = null;
		// String.split drops trailing empty parts, so "A-B-" gives two parts and leaves every
		// field null.
		String[] infoArr = verInfoStr.split("-");
		if(infoArr.length >= 3){
			cardIdentify = infoArr[0];
			typeIdentify = infoArr[1];
			verString = infoArr[2];
			// Parts after the third are joined back with dashes, so "C-T-2.1-x-y" gives verString
			// "2.1" and otherInfo "x-y".
			if(infoArr.length >= 4){
				otherInfo = "";
				for(int i=3;i<infoArr.length;i++){
					otherInfo += infoArr[i];
					if(i<infoArr.length-1){
						otherInfo += "-";
					}
				}
			}
		}
	}

	public CardVersionInfo(byte[] verInfoData){
		// The bytes are decoded with the platform default charset before parsing.
		this(new String(verInfoData));
	}

	public String getCardIdentify() {
		return cardIdentify;
	}

	public void setCardIdentify(String cardIdentify) {
		this.cardIdentify = cardIdentify;
	}

	public String getTypeIdentify() {
		return typeIdentify;
	}

	public void setTypeIdentify(String typeIdentify) {
		this.typeIdentify = typeIdentify;
	}

	public String getVerString() {
		return verString;
	}

	public void setVerString(String verString) {
		this.verString = verString;
	}

	public String getOtherInfo() {
		return otherInfo;
	}

	public void setOtherInfo(String otherInfo) {
		this.otherInfo = otherInfo;
	}

	private String cardIdentify;
	private String typeIdentify;
	private String verString;
	private String otherInfo;

	@Override
	public String toString() {
		return "CardVersionInfo [cardIdentify=" + cardIdentify
				+ ", typeIdentify=" + typeIdentify + ", verString=" + verString
				+ ", otherInfo=" + otherInfo + "]";
	}

}
