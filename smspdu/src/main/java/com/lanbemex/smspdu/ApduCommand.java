/*
 * Plain holder for a channel number, two status bytes and payload data.
 */
package com.lanbemex.smspdu;

public class ApduCommand {
	int channel;
	int sw1;
	int sw2;
	byte[] data;
}
