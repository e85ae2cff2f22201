// Stand-in for the pickerview module's com.jock.pickerview.dao.RegionDAO, written from this app's
// callers.
package com.jock.pickerview.dao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import com.jock.pickerview.RegionInfo;

/**
 * Queries the region table that DBManager.openDatabase read from the app's region file. Until
 * then the table is empty. Lists come back in the file's order.
 */
public class RegionDAO {
	private static final List<RegionInfo> sRegions = new ArrayList<RegionInfo>();

	/** Regions of one type: 1 provinces, 2 cities, 3 districts. */
	public static synchronized List<RegionInfo> getProvencesOrCity(int type) {
		List<RegionInfo> result = new ArrayList<RegionInfo>();
		for (RegionInfo region : sRegions) {
			if (region.getType() == type) {
				result.add(region);
			}
		}
		return result;
	}

	/** The regions directly under a parent: a province's cities or a city's districts. */
	public static synchronized List<RegionInfo> getProvencesOrCityOnParent(int parentId) {
		List<RegionInfo> result = new ArrayList<RegionInfo>();
		for (RegionInfo region : sRegions) {
			if (region.getParentId() == parentId) {
				result.add(region);
			}
		}
		return result;
	}

	static synchronized boolean isLoaded() {
		return !sRegions.isEmpty();
	}

	/**
	 * Reads the region file: one name a line, indented by one tab per level below province.
	 * Blank lines and lines starting with # are skipped. Regions are numbered from 1 in file
	 * order, and provinces have parent 0.
	 */
	static synchronized void load(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		int[] parents = new int[4];
		String line;
		while ((line = reader.readLine()) != null) {
			String name = line.trim();
			if (name.length() == 0 || name.startsWith("#")) {
				continue;
			}
			int depth = 0;
			while (line.charAt(depth) == '\t') {
				depth++;
			}
			RegionInfo region = new RegionInfo(sRegions.size() + 1, parents[depth], depth + 1, name);
			sRegions.add(region);
			parents[depth + 1] = region.getId();
		}
	}
}
