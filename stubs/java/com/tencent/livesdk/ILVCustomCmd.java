/*
 * Stand-in for com.tencent.livesdk.ILVCustomCmd of the Tencent LiveSDK, which can't be had here.
 * A custom command between host and audience.
 */
package com.tencent.livesdk;

public class ILVCustomCmd {

	private int cmd;
	private ILVText.ILVTextType type;
	private String destId;
	private String param;

	public int getCmd() {
		return cmd;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public void setType(ILVText.ILVTextType type) {
		this.type = type;
	}

	public String getDestId() {
		return destId;
	}

	public void setDestId(String destId) {
		this.destId = destId;
	}

	public void setParam(String param) {
		this.param = param;
	}
}
