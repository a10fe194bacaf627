package com.esri.core.tasks.na;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native route engine, which no package offers. It opens no network: a path
 * with no file fails as a missing network, any other as a network the engine can't read. Its
 * attribute helper, which the online tasks also use, is plain arithmetic and is done here: of a
 * network's cost attributes it picks the impedance, a time attribute and a distance attribute,
 * adds the last two to those accumulated, and gives the factors from their units to minutes,
 * miles and kilometers.
 */
@Implements(LocalRouteTask.class)
public class ShadowLocalRouteTask {

	private static final Map<String, Double> MINUTES = Map.of("SECONDS", 1 / 60.0, "MINUTES", 1.0,
			"HOURS", 60.0, "DAYS", 1440.0);
	private static final Map<String, Double> METERS = Map.of("INCHES", 0.0254, "FEET", 0.3048,
			"YARDS", 0.9144, "MILES", 1609.344, "NAUTICAL_MILES", 1852.0, "MILLIMETERS", 0.001,
			"CENTIMETERS", 0.01, "DECIMETERS", 0.1, "METERS", 1.0, "KILOMETERS", 1000.0);

	/** A helper's network: cost names, their units, the default impedance, accumulated and time names. */
	private static final Map<Long, Object[]> HELPERS = new HashMap<>();
	private static long lastHelper;

	@Implementation
	protected long createNativeRouteTask(String gdbPath, String networkName) {
		throw new NetworkAnalystException(gdbPath == null || !new File(gdbPath).isFile()
				? "Network dataset not found: " + gdbPath
				: "Unable to open network " + networkName + " in " + gdbPath);
	}

	@Implementation
	protected static synchronized long createAttributeHelper(long task, String[] codes, String[] units,
			String impedance, String[] accumulates, String time) {
		if (codes == null)
			return 0;
		HELPERS.put(++lastHelper, new Object[] {codes, units, impedance, accumulates, time});
		return lastHelper;
	}

	@Implementation
	protected static synchronized String[] augmentAttributes(long helper, String impedance,
			String[] accumulates, String[] codes, double[] values) {
		Object[] network = HELPERS.get(helper);
		if (network == null)
			return null;
		String[] names = (String[]) network[0];
		List<String> units = Arrays.asList((String[]) network[1]);
		codes[0] = impedance != null ? impedance : (String) network[2];
		String time = network[4] != null ? (String) network[4] : first(names, units, MINUTES);
		int t = Arrays.asList(names).indexOf(time);
		if (t >= 0 && MINUTES.containsKey(units.get(t))) {
			codes[1] = time;
			values[0] = MINUTES.get(units.get(t));
		}
		String distance = first(names, units, METERS);
		if (distance != null) {
			codes[2] = distance;
			double meters = METERS.get(units.get(Arrays.asList(names).indexOf(distance)));
			values[1] = meters / 1609.344;
			values[2] = meters / 1000;
		}
		List<String> accumulated = new ArrayList<>(Arrays.asList(accumulates != null ? accumulates
				: (String[]) network[3]));
		for (String name : new String[] {codes[1], codes[2]}) {
			if (name != null && !name.equals(codes[0]) && !accumulated.contains(name))
				accumulated.add(name);
		}
		return accumulated.toArray(new String[0]);
	}

	@Implementation
	protected static synchronized void releaseAttributeHelper(long helper) {
		HELPERS.remove(helper);
	}

	/** The first cost attribute whose units the table knows. */
	private static String first(String[] names, List<String> units, Map<String, Double> table) {
		for (int i = 0; i < names.length; i++) {
			if (table.containsKey(units.get(i)))
				return names[i];
		}
		return null;
	}
}
