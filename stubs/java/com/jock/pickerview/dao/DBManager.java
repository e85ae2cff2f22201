// Stand-in for the pickerview module's com.jock.pickerview.dao.DBManager, written from this app's
// callers. The region data is a small text file in the app's assets rather than a database.
package com.jock.pickerview.dao;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;

/**
 * Opens the region data that RegionDAO queries: the assets file region.txt (provinces, their
 * cities and the cities' districts).
 */
public class DBManager {
	public static final String REGION_FILE = "region.txt";
	private final Context mContext;

	public DBManager(Context context) {
		mContext = context;
	}

	/** Reads the region file into RegionDAO's table, unless an earlier opening already did. */
	public void openDatabase() {
		if (RegionDAO.isLoaded()) {
			return;
		}
		InputStream in = null;
		try {
			in = mContext.getAssets().open(REGION_FILE);
			RegionDAO.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The file was closed as soon as it was read. The table stays for the process: screens keep
	 * their region lists in statics, and one screen may close while the next is still reading.
	 */
	public void closeDatabase() {
	}
}
