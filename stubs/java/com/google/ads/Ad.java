/* Stand-in for the ad SDK's Ad type, which can't be had: only what the app calls. It serves no ad. */
package com.google.ads;

public interface Ad {
}
