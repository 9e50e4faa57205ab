/*
 * Snaps a coordinate pair to a 1/50-degree grid, returning null for non-finite or out-of-range
 * input, and accepts only OpenStreetMap tile URLs whose zoom is 0–19 and whose x and y lie inside
 * that zoom's tile grid.
 */
package app.selvifen.dating;


import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rounds coordinates to 1/50 degree and recognises OpenStreetMap tile URLs. */
final class NearbyMap {
	static final String CREDIT_URL = "https://www.openstreetmap.org/copyright";

	record Point(double latitude, double longitude) {}

	private static final Pattern TILE =
			Pattern.compile("https://tile\\.openstreetmap\\.org/([0-9]|1[0-9])/(0|[1-9][0-9]{0,5})/(0|[1-9][0-9]{0,5})\\.png");

	private NearbyMap() {}

	static Point approximate(double latitude, double longitude) {
		if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
				|| Math.abs(latitude) > 90 || Math.abs(longitude) > 180)
			return null;
		// Latitude 41.234 becomes round(2061.7) = 2062, then 41.24.
		return new Point(Math.round(latitude * 50) / 50.0, Math.round(longitude * 50) / 50.0);
	}

	static boolean isTile(String url) {
		if (url == null)
			return false;
		var matcher = TILE.matcher(url);
		if (!matcher.matches())
			return false;
		var zoom = Integer.parseInt(matcher.group(1));
		// At zoom z the grid is 2^z tiles wide, so zoom 3 accepts x and y from 0 to 7.
		var size = 1 << zoom;
		return Integer.parseInt(matcher.group(2)) < size && Integer.parseInt(matcher.group(3)) < size;
	}
}
