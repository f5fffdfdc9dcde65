package localserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in data of the retired address service, part of the local replacement server: the places
 * of a text file (latitude;longitude;country;country_code;region;city;street a line, # comments),
 * searched for the one nearest to a position.
 */
final class PlaceList {
	private static final String[] KEYS = { "country", "country_code", "region", "city", "street" };
	private final List<String[]> places = new ArrayList<String[]>();

	PlaceList(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split(";", -1);
			if (fields.length != 2 + KEYS.length) {
				throw new IOException("bad place line: " + line);
			}
			places.add(fields);
		}
	}

	/**
	 * The address object ({country, country_code, region, city, street}) of the place nearest to
	 * the position, as JSON text; null if the list is empty.
	 */
	String nearestAddress(double latitude, double longitude) {
		String[] nearest = null;
		double best = Double.MAX_VALUE;
		for (String[] place : places) {
			double distance = distance(latitude, longitude, Double.parseDouble(place[0]), Double.parseDouble(place[1]));
			if (distance < best) {
				best = distance;
				nearest = place;
			}
		}
		if (nearest == null) {
			return null;
		}
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < KEYS.length; i++) {
			json.append(i == 0 ? "" : ",").append(LocalServer.quote(KEYS[i])).append(':')
					.append(LocalServer.quote(nearest[2 + i]));
		}
		return json.append('}').toString();
	}

	/** Great-circle angle between two positions in radians. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
