// Stand-in for the Open Mobile API, a phone's system library that no registry serves: only the members
// that SecureElementService calls. Its one reader, "SIM1", holds the card in stubs.SimCard.inserted.
package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SEService
{
	public interface CallBack
	{
		void serviceConnected(SEService service);
	}

	private final Reader[] readers = { new Reader("SIM1") };
	private volatile boolean connected = false;

	// Connects, then answers on the main looper, as the real service does once it is bound
	public SEService(Context context, final CallBack listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				connected = true;
				listener.serviceConnected(SEService.this);
			}
		});
	}

	public boolean isConnected()
	{
		return connected;
	}

	public Reader[] getReaders()
	{
		if (!connected)
			throw new IllegalStateException("service not connected");
		return readers;
	}

	public void shutdown()
	{
		for (Reader reader : readers)
			reader.closeSessions();
		connected = false;
	}
}
