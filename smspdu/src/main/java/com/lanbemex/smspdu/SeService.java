/*
 * Picks one of two channel services at construction and forwards every later call to it based on
 * the fixed mode. The caller's callback receives that service's open or init result unchanged.
 */
package com.lanbemex.smspdu;

import android.content.Context;

// Joins Card to a route: the Open Mobile API (mode 0), or TelephonyManager under carrier privileges for
// target "carrier" (mode 1)
public class SeService
{
	public interface SeCallback
	{
		public void onConnected(boolean isConnected);
	}

	private SecureElementService secureElementService = null;
	private CarrierService carrierService = null;
	private int mode = 0;

	public SeService(Context context, String aid, String target, final SeCallback callback)
	{
		// Matched case-insensitively; null or any other target takes the Open Mobile API path.
		if ("carrier".equalsIgnoreCase(target))
		{
			mode = 1;
			carrierService = new CarrierService(context, aid, new CarrierService.ChannelCallback()
			{
				public void onResult(boolean isOpenSuccess)
				{
					callback.onConnected(isOpenSuccess);
				}
			});
		}
		else
		{
			secureElementService = new SecureElementService(context, aid, new SecureElementService.ServiceCallback()
			{
				public void onResult(boolean isInitSuccess)
				{
					callback.onConnected(isInitSuccess);
				}
			});
		}
	}

	public byte[] transmit(byte[] apdu)
	{
		// Only the service built in the constructor is non-null, so dispatching on mode avoids
		// touching the other one.
		if (mode == 1)
			return carrierService.transmitApdu(apdu);

		return secureElementService.transmitApdu(apdu);
	}

	public int getType()
	{
		if (mode == 1)
			return carrierService.getStatus();

		return secureElementService.getStatus();
	}

	public int getMode()
	{
		return mode;
	}

	public void close()
	{
		if (mode == 1)
			carrierService.closeChannel();
		else
			secureElementService.closeChannel();
	}
}
