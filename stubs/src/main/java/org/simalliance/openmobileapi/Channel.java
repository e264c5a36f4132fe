// Stand-in for the Open Mobile API's Channel (see SEService).
package org.simalliance.openmobileapi;

import java.io.IOException;

import stubs.SimCard;

public class Channel
{
	private final SimCard card;
	private volatile boolean closed = false;

	Channel(SimCard card)
	{
		this.card = card;
	}

	public byte[] transmit(byte[] command) throws IOException
	{
		if (closed)
			throw new IllegalStateException("channel closed");
		// Passes any APDU to the card, whereas the Open Mobile API refuses a MANAGE CHANNEL or a
		// SELECT by DF name sent on a channel.
		return card.transmit(command);
	}

	public void close()
	{
		closed = true;
	}

	public boolean isClosed()
	{
		return closed;
	}
}
