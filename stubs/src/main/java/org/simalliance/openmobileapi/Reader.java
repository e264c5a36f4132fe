// Stand-in for the Open Mobile API's Reader (see SEService).
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.SimCard;

public class Reader
{
	private final String name;
	private final List<Session> sessions = new ArrayList<Session>();

	Reader(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public synchronized Session openSession() throws IOException
	{
		if (SimCard.inserted == null)
			throw new IOException("no card in " + name);
		Session session = new Session(SimCard.inserted);
		sessions.add(session);
		return session;
	}

	public synchronized void closeSessions()
	{
		for (Session session : sessions)
			session.close();
		sessions.clear();
	}
}
