// Stand-in for the Open Mobile API's Session (see SEService).
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import stubs.SimCard;

public class Session
{
	private final SimCard card;
	private final List<Channel> channels = new ArrayList<Channel>();

	Session(SimCard card)
	{
		this.card = card;
	}

	public byte[] getATR()
	{
		return card.atr.clone();
	}

	/**
	 * After close() this stub still opens channels on the session, unlike the Open Mobile API,
	 * which throws IllegalStateException.
	 */
	public synchronized Channel openLogicalChannel(byte[] aid) throws IOException
	{
		if (!card.hasApplet(aid))
			throw new NoSuchElementException("no applet with this AID");
		Channel channel = new Channel(card);
		channels.add(channel);
		return channel;
	}

	public synchronized void close()
	{
		for (Channel channel : channels)
			channel.close();
		channels.clear();
	}
}
