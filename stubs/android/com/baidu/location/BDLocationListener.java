/*
 * Stand-in for the Baidu location SDK's BDLocationListener, which no registry serves: receives the
 * fixes a LocationClient hands out, on the main thread.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
