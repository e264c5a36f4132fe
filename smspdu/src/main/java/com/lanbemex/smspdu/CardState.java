package com.lanbemex.smspdu;

public class CardState
{
	private int status = -1;

	// Reads the applet's answer to HexUtil.selectApdu, without its status word
	public void parse(byte[] response)
	{
		status = -1;

		if (response != null && response.length > 0 && response[0] >= 0 && response[0] <= 4)
			status = response[0];
	}

	public int getStatus()
	{
		return status;
	}
}
