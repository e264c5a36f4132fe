/*
 * Opens a logical channel to a card applet through the Open Mobile API and reports through
 * ServiceCallback whether a select command on it succeeded. The constructor binds SEService, and
 * its serviceConnected callback starts a worker thread. That thread tries a fixed AID and then the
 * caller's AID on each reader in turn, and posts the result to a handler. Any failure, including a
 * failed bind, closes the channel and the service before the listener hears false. The open
 * session and channel live in a SessionHolder shared by transmitApdu and closeChannel, and a
 * successful select fills the CardState behind getState and getStatus.
 */
package com.lanbemex.smspdu;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class SecureElementService implements SEService.CallBack
{
    /**
     * Pairs an open session with the logical channel opened on it; either field may be null.
     */
    private class SessionHolder
    {
        Session session;
        Channel channel;

        public SessionHolder()
        {
            this.session = null;
            this.channel = null;
        }
    }

    private static final String TAG = "OTI";
    private ServiceCallback listener = null;
    private Context context = null;
    private String aid = null;
    /**
     * The worker thread sets this; null means no channel, and transmitApdu then returns null.
     */
    private SessionHolder session = null;
    private SEService seService = null;
    private CardState state = null;

    public interface ServiceCallback
    {
        public void onResult(boolean isInitSuccess);
    }

    public SecureElementService(Context context, String selectAid, ServiceCallback callback)
    {
        this.context = context;
        this.listener = callback;

        this.aid = selectAid;
        this.session = null;
        this.seService = null;
        state = new CardState();


        // Field initializers, handler among them, have already run, so a failure here can already
        // be posted.
        initService();
    }


    private void initService()
    {
        HexUtil.log("init Smartcard Service");

        // Binding is asynchronous, so success here only means the service object was created; the
        // real outcome arrives in serviceConnected.
        boolean isStarting = false;
        try
        {
            seService = new SEService(this.context, this);
            isStarting = true;
        }
        catch (SecurityException t)
        {
            HexUtil.logStackTrace(t.getStackTrace());
        }
        catch (Exception t)
        {
            HexUtil.logStackTrace(t.getStackTrace());
        }

        if (isStarting == false)
        {
            notifyFailure();
        }
    }

    /**
     * Bound to the Looper of the constructing thread, so listener calls run on that thread.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_OPEN_OK:
                    if (listener != null)
                        listener.onResult(true);
                    break;
                case MSG_OPEN_FAILED:
                    // Resources are released before the listener hears of the failure.
                    closeChannel();
                    if (listener != null)
                        listener.onResult(false);
                    break;
            }
        }
    };

    public static final int MSG_OPEN_OK = 0;
    public static final int MSG_OPEN_FAILED = 1;

    private void notifyFailure()
    {
        Message.obtain(handler, MSG_OPEN_FAILED).sendToTarget();
    }

    // SEService.CallBack
    public void serviceConnected(SEService service)
    {
        // The bound service calls this; a null service counts as failure.
        seService = service;

        if (service != null)
        {
            new ConnectThread(handler, service, aid).start();
        }
        else
        {
            notifyFailure();
        }
    }

    public boolean isChannelClosed()
    {
        // A missing holder or a missing channel counts as closed.
        if (session == null || session.channel == null)
        {
            return true;
        }
        else
            return session.channel.isClosed();
    }

    // close channel
    public void closeChannel()
    {
        HexUtil.log("OMA close channel");
        try
        {
            if (seService != null)
            {
                boolean isConnect = seService.isConnected();

                // The channel is closed and the service shut down only while the service is
                // connected, but the fields are cleared below in every case, even after an
                // exception.
                if (isConnect)
                {
                    if (session != null)
                    {
                        if (isChannelClosed() == false)
                        {
                            session.channel.close();
                        }
                        session.channel = null;
                        session.session = null;
                    }
                    seService.shutdown();
                }
            }
        }
        catch (Exception t)
        {
            HexUtil.logStackTrace(t.getStackTrace());
        }

        session = null;
        seService = null;
    }

    // close sessions
    private void closeSessions(Reader[] readers)
    {
        // Closing all sessions on every reader before an open also closes any session left by an
        // earlier attempt; a failure on one reader does not stop the rest.
        if (readers != null)
        {
            HexUtil.log("OMA close session");

            for (Reader reader : readers)
            {
                try
                {
                    reader.closeSessions();
                }
                catch (Exception e)
                {
                }
            }
        }
    }


    public int getStatus()
    {
        return state.getStatus();
    }

    public CardState getState()
    {
        return state;
    }

    private class ConnectThread extends Thread
    {
        private Handler handler;
        private SEService seService;
        private String aid;

        public ConnectThread(Handler handler, SEService seService, String aid)
        {
            this.handler = handler;
            this.seService = seService;
            this.aid = aid;
        }

        public void run()
        {
            boolean isOpenChannelSuccess = false;
            Message msg = Message.obtain(handler, MSG_OPEN_FAILED);

            // The fixed AID is tried first; the caller's AID is opened only if that select fails.
            session = openChannel(seService, "A000000701000104000601");
            if (session != null && session.channel != null)
                isOpenChannelSuccess = sendSelectApdu();

            if (isOpenChannelSuccess == false)
                session = openChannel(seService, aid);

            if (isOpenChannelSuccess == false && session != null && session.channel != null)
                isOpenChannelSuccess = sendSelectApdu();

            if (isOpenChannelSuccess == true)
            {
                msg = Message.obtain(handler, MSG_OPEN_OK);
            }

            // Exactly one result message is sent per run.
            msg.sendToTarget();
        }
    }

    /**
     * Returns the holder for the first reader whose logical channel opens. Otherwise each reader's
     * session is closed and the last holder tried is returned, or null when there are no readers,
     * so callers check its channel before use.
     */
    private SessionHolder openChannel(SEService service, String aid)
    {
        SessionHolder session = null;
        Reader[] readers = null;
        String readerName = null;

        HexUtil.log("OMA Open AID=" + aid);

        try
        {
            // Errors while listing readers are only logged; readers then stays null and the loop
            // is skipped.
            readers = service.getReaders();
        }
        catch (NullPointerException t)
        {
            HexUtil.logStackTrace(t.getStackTrace());
        }
        catch (IllegalArgumentException t)
        {
            HexUtil.logStackTrace(t.getStackTrace());
        }
        catch (Exception t)
        {
            HexUtil.logStackTrace(t.getStackTrace());
        }

        closeSessions(readers);
        if (readers != null && readers.length > 0)
        {
            for (Reader reader : readers)
            {
                session = new SessionHolder();
                readerName = reader.getName();
                try
                {
                    HexUtil.log(reader.getName() + " open session");

                    session.session = reader.openSession();

                    if (session.session != null)
                    {
                        HexUtil.log(readerName + " open logic channel");

                        // The ATR is read only for logging.
                        String atr = HexUtil.bytesToHex(session.session.getATR());
                        HexUtil.log("ATR="+atr);

                        // The AID hex string is converted to bytes for the select that opens the
                        // channel.
                        session.channel = session.session.openLogicalChannel(HexUtil.hexToBytes(aid));

                        if (session.channel != null)
                        {
                            HexUtil.log(readerName + " open logic channel success");

                            return session;
                        }
                        else
                        {
                            HexUtil.log(readerName + " logic channel closed!!");
                        }

                    }
                }
                catch (Exception e)
                {
                    HexUtil.log(readerName + " open fail");

                    if (session.channel != null)
                    {
                        session.channel.close();
                    }
                    HexUtil.logStackTrace(e.getStackTrace());
                }

                // Reached only when no channel was returned for this reader, so its session is
                // closed before the next reader is tried.
                if (session.session != null)
                    session.session.close();
            }
        }
        return session;
    }

    // Returns the response data without the trailing status word when it is 9000, else null
    public byte[] stripStatusWord(byte[] array)
    {
        byte[] result = null;

        if (array == null) return null;

        // A bare 90 00 yields an empty array, while any other status word yields null.
        if (HexUtil.getStatusWord(array).equals("9000"))
        {
            int byteLength = array.length - 2;

            result = new byte[byteLength];
            System.arraycopy(array, 0, result, 0, byteLength);
        }
        return result;
    }

    private boolean sendSelectApdu()
    {
        // A parsed status of -1 counts as failure even when the card answered 9000.
        byte[] bytesResponse = stripStatusWord(transmitApdu(HexUtil.selectApdu));
        if (bytesResponse != null)
        {
            state.parse(bytesResponse);
            if (state.getStatus() != -1)
                return true;
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Sends the APDU unchanged on the open channel and returns the full response, status word
     * included; with no channel, or on any exception, it returns null.
     */
    public byte[] transmitApdu(byte[] apdu)
    {
        byte[] response = null;

        try
        {
            if (session != null && session.channel != null)
                response = session.channel.transmit(apdu);
        }
        catch (IOException t)
        {
            HexUtil.logStackTrace(t.getStackTrace());
        }
        catch (IllegalArgumentException t)
        {
            HexUtil.logStackTrace(t.getStackTrace());
        }
        catch (Exception t)
        {
            HexUtil.logStackTrace(t.getStackTrace());
        }
        return response;
    }
}
