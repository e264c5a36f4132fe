/*
 * Receives the response bytes of an APDU sent on a background thread.
 */
package com.lanbemex.smspdu;

public interface ApduCallback
{
	public void onResponse(byte[] response);
}
