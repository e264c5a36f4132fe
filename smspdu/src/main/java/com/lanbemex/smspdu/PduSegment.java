/*
 * Plain holder of one segment's reference, total, index and data bytes, with no checks.
 */
package com.lanbemex.smspdu;

public class PduSegment
{
	public byte reference;
	public byte total;
	public byte index;
	public byte[] data;
}
