// Stand-in for the phone's TelephonyManager logical channels, which Robolectric's shadow lacks: they reach
// the card in SimCard.inserted. Named in each module's robolectric.properties. Carrier privileges stay
// Robolectric's own (setHasCarrierPrivileges).
package stubs;

import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowSimTelephonyManager extends ShadowTelephonyManager
{
	private final Map<Integer, SimCard> channels = new HashMap<Integer, SimCard>();
	private int lastChannel = 0;

	@Implementation
	protected synchronized IccOpenLogicalChannelResponse iccOpenLogicalChannel(String aid)
	{
		SimCard card = SimCard.inserted;
		// No privilege check here: the platform method needs MODIFY_PHONE_STATE or carrier
		// privileges, while this stub opens a channel for any caller once the AID matches.
		if (card == null || !card.hasApplet(Hex.decode(aid)))
			return new IccOpenLogicalChannelResponse(IccOpenLogicalChannelResponse.INVALID_CHANNEL,
					IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT, null);
		channels.put(++lastChannel, card);
		return new IccOpenLogicalChannelResponse(lastChannel, IccOpenLogicalChannelResponse.STATUS_NO_ERROR,
				new byte[] { (byte) 0x90, 0x00 });
	}

	@Implementation
	protected synchronized String iccTransmitApduLogicalChannel(int channel, int cla, int instruction, int p1,
			int p2, int p3, String data)
	{
		SimCard card = channels.get(channel);
		if (card == null)
			return null;
		String command = Hex.toHexString(new byte[] { (byte) cla, (byte) instruction, (byte) p1, (byte) p2, (byte) p3 });
		return Hex.toHexString(card.transmit(Hex.decode(data == null ? command : command + data))).toUpperCase();
	}

	@Implementation
	protected synchronized boolean iccCloseLogicalChannel(int channel)
	{
		return channels.remove(channel) != null;
	}
}
