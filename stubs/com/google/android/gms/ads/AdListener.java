/*
 * Stand-in for the ad service's listener (obfuscated names kept): a() is "the ad loaded".
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void a() {
	}
}
