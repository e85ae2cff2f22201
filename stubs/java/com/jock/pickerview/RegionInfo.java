// Stand-in for the pickerview module's com.jock.pickerview.RegionInfo, written from this app's
// callers.
package com.jock.pickerview;

/**
 * One region: a province (type 1), a city (type 2) or a district (type 3), under its parent.
 */
public class RegionInfo {
	private final int mId;
	private final int mParentId;
	private final int mType;
	private final String mName;

	public RegionInfo(int id, int parentId, int type, String name) {
		mId = id;
		mParentId = parentId;
		mType = type;
		mName = name;
	}

	public int getId() {
		return mId;
	}

	public int getParentId() {
		return mParentId;
	}

	public int getType() {
		return mType;
	}

	/** The region's name, as the picker shows it. */
	public String getPickerViewText() {
		return mName;
	}

	@Override
	public String toString() {
		return mName;
	}
}
