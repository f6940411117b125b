/*
 * Stand-in for the SatelliteMenu library's SatelliteMenuItem, which no registry serves: an item id
 * and its image, shown by SatelliteMenu. Written from the app's calls only.
 */
package android.view.ext;

public class SatelliteMenuItem {
	final int id;
	final int drawableRes;

	public SatelliteMenuItem(int id, int drawableRes) {
		this.id = id;
		this.drawableRes = drawableRes;
	}
}
