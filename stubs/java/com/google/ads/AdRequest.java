/* Stand-in for the ad SDK's AdRequest, which can't be had: only what the app calls. It serves no ad. */
package com.google.ads;

public class AdRequest {
	/**
	 * Empty in this stub, unlike the SDK's enum, which names failures such as NO_FILL.
	 */
	public enum ErrorCode {
	}
}
