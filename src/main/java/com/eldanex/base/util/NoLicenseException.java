package com.eldanex.base.util;

/**
 * getMessage delegates to toString, so both give the same text.
 */
public class NoLicenseException extends Exception {
	private String pN; //product name
	private String uN; //user name
	private long aC = -1; //allowed count
	private long uC = -1; //used count
		
	/**
	 * 
	 * @param pN
	 * @param uN
	 */
	public NoLicenseException(String pN, String uN) {
		this.pN = pN;
		this.uN = uN;
	}
	
	/**
	 * 
	 * @param pN
	 * @param uN
	 * @param aC
	 * @param uC
	 */
	public NoLicenseException(String pN, String uN, long aC, long uC) {
		this(pN, uN);
		
		this.aC = aC;
		this.uC = uC;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("No license for product ").append(this.pN).append(" to ").append(this.uN).append(".");
		// Counts are shown only when aC is positive; the two-argument constructor leaves both at
		// -1.
		if (this.aC > 0) {
			sb.append(" Allowed ").append(this.aC).append(". Used ").append(this.uC);
		}
		
		return sb.toString();
	}
	
	@Override
	public String getMessage() {
		return this.toString();
	}
}
