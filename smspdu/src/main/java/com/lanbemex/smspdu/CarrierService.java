/*
 * Opens a logical channel to an applet on the card through TelephonyManager, checks it with a
 * select command, and then lets callers exchange raw APDUs on it. The constructor starts the open
 * at once. Below API 21 it posts failure straight away; otherwise a worker thread tries a fixed
 * AID first and then the caller's AID, and the outcome reaches ChannelCallback through a handler.
 * The open channel number is kept in the channel field, which the worker and later transmitApdu
 * calls share. It is also persisted in default shared preferences, so a stale channel can be
 * closed on the next open, and a successful select fills the CardState behind getState and
 * getStatus.
 */
package com.lanbemex.smspdu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class CarrierService {
    /**
     * Receives true once the select on the opened channel succeeds and false otherwise; it is
     * invoked on the handler's thread.
     */
    public interface ChannelCallback
    {
    	public void onResult(boolean isOpenSuccess);
    }
    
    private ChannelCallback callback = null;
    private Context context = null; 
    private TelephonyManager telephonyManager = null;    
    /**
     * -1 means no open channel, and transmitApdu refuses to send while it holds -1; the worker
     * thread writes it during the open.
     */
    private int channel = -1;
    private CardState state = null;

	private static final int MSG_SUCCESS    = 1;
	private static final int MSG_FAILURE    = 0;   
    
	public CarrierService(Context context, String selectAid, ChannelCallback callback)
	{
		this.context = context;
		this.callback=callback;
		channel = -1;
		state = new CardState();
		
		telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Field initializers, handler among them, have already run before this body, so
		// openChannel can post to the handler.
		openChannel(selectAid);
	}
	
	public int getStatus()
	{
		return state.getStatus();
	}
	
	public CardState getState()
	{
		return state;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * callbacks run on that thread and it must have a Looper.
	 */
	private Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{	
			switch (msg.what) 
			{		
			case MSG_SUCCESS:
				if(callback!=null)
					callback.onResult(true);
				break;
			case MSG_FAILURE:
				if(callback!=null)
					callback.onResult(false);
				break;
			}
		}
	};
	
	private void openChannel(String selectAid)
	{
        // The iccOpenLogicalChannel family exists only from API 21, so older devices get an
        // immediate failure and no thread is started.
        if (Build.VERSION.SDK_INT < 21)
        {
        	Message.obtain(handler, MSG_FAILURE).sendToTarget();
        }
        else
        {
                new OpenThread(handler, selectAid).start();
        }
	}
	
	public void closeChannel()
	{
		HexUtil.log("CarrierService close channel");
		
		// The stored and in-memory channel are reset only when the platform reports a successful
		// close; a false result or an exception leaves both unchanged.
		if(channel!=-1)
		{
			try
			{
				if(telephonyManager.iccCloseLogicalChannel(channel) == true)
				{
					saveChannel(-1);
					channel = -1;
				}
			}catch(Exception t)
			{
				HexUtil.logStackTrace(t.getStackTrace());
			}
		}
	}
	
	private class OpenThread extends Thread
	{
		private Handler resultHandler;
		private String selectAid;
		public OpenThread(Handler resultHandler, String selectAid)
		{
			this.resultHandler = resultHandler;
			this.selectAid = selectAid;
		}
		public void run() 
		{
			boolean isOpenChannelSuccess = false;
			Message msg = Message.obtain(resultHandler, MSG_FAILURE);
			
			// The reflective privilege check only logs its result; the decision below uses
			// hasCarrierPrivileges, and only from API 22.
			checkCarrierPrivilege();
			
			if(Build.VERSION.SDK_INT >= 22 && telephonyManager.hasCarrierPrivileges() == false)
			{
				channel = -1;
			}
			else
			{
	            // The fixed AID is tried first; if its channel opens and the select succeeds,
	            // selectAid is never opened.
	            channel = openLogicalChannel("A000000701000104000601");            
	            if(channel>=0)
	                isOpenChannelSuccess=sendSelectApdu();    
	            if(isOpenChannelSuccess==false)
	                channel = openLogicalChannel(selectAid);
	            if(channel>=0 && isOpenChannelSuccess==false)
	                isOpenChannelSuccess=sendSelectApdu();  
			}
            
            if(isOpenChannelSuccess==true)
            {
                msg = Message.obtain(resultHandler, MSG_SUCCESS);                
            }

			// Exactly one message is sent per run, and it reports failure unless a select
			// succeeded.
			msg.sendToTarget();
		}
	}
	@SuppressLint("NewApi")
	private int checkCarrierPrivilege()
	{
		int privilege = -99;
		try 
		{				
			Class<?> telephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
			
			Method privilegeMethod = null;
			
			try 
			{
				privilegeMethod = telephonyManagerClass.getMethod("checkCarrierPrivilegesForPackage", String.class);
			} catch (NoSuchMethodException e) 
			{
				
			}
			if(privilegeMethod == null)
			{
				try 
				{					
					privilegeMethod = telephonyManagerClass.getMethod("hasCarrierPrivileges", String.class);
				} catch (NoSuchMethodException e) 
				{
		        }
			}
			if(privilegeMethod != null)
			{
				privilege = (Integer) privilegeMethod.invoke(telephonyManager, context.getPackageName());
				
				HexUtil.log("Carrier Privilege status="+privilege);
				
				switch(privilege)
				{
					case -2:
						HexUtil.log("CARRIER_PRIVILEGE_STATUS_ERROR_LOADING_RULES");
						break;
					case 1:
						HexUtil.log("CARRIER_PRIVILEGE_STATUS_HAS_ACCESS");
						break;
					case 0:
						HexUtil.log("CARRIER_PRIVILEGE_STATUS_NO_ACCESS");
						break;
					case -1:
						HexUtil.log("CARRIER_PRIVILEGE_STATUS_RULES_NOT_LOADED");
						break;
					default:
						HexUtil.log("CARRIER_PRIVILEGE_STATUS_UNKNOW_ERROR");
						break;
				}
			} 
		} 
		catch (ClassNotFoundException e) 
		{
			
		} 
		catch (IllegalAccessException e) 
		{
			
		} 
		catch (IllegalArgumentException e) 
		{
			
		} 
		catch (InvocationTargetException e) 
		{
			
		}
		
		return privilege;
	}
	
	/**
	 * Logs the name of a known IccOpenLogicalChannelResponse status; any other value logs nothing.
	 */
	private void logStatus(int status)
	{
		switch(status)
		{
            case IccOpenLogicalChannelResponse.INVALID_CHANNEL:
            	HexUtil.log("INVALID_CHANNEL");
                break;
            case IccOpenLogicalChannelResponse.STATUS_NO_ERROR:
            	HexUtil.log("STATUS_NO_ERROR"); 
                break;
            case IccOpenLogicalChannelResponse.STATUS_MISSING_RESOURCE:
            	HexUtil.log("STATUS_MISSING_RESOURCE");
            	break;
            case IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT:
            	HexUtil.log("STATUS_NO_SUCH_ELEMENT");
            	break;
            case IccOpenLogicalChannelResponse.STATUS_UNKNOWN_ERROR:
            	HexUtil.log("STATUS_UNKNOWN_ERROR");
            	break;
            default:
            	break;
		}
	}

	private int openLogicalChannel(String selectAid)
	{
		HexUtil.log("CS Open AID="+selectAid);
		int channel = -1;
		HexUtil.log("CS Open Channel");

		try
		{

			// A channel saved by an earlier open, possibly from before a process restart, is
			// closed first so that channels do not pile up.
			int prvChannel = loadChannel();
				
			if(prvChannel>=0)
			{
				HexUtil.log("CS prv no close channel="+prvChannel);
				telephonyManager.iccCloseLogicalChannel(prvChannel);
			}
            
            IccOpenLogicalChannelResponse response = null;
			
			response = telephonyManager.iccOpenLogicalChannel(selectAid);
		
			if (response!=null)
			{
				HexUtil.log("Carrier Response Status="+response.getStatus());
				logStatus(response.getStatus());
				HexUtil.log("CS select response="+HexUtil.bytesToHex(response.getSelectResponse()));

				// On any status other than success, the channel named in the response is closed
				// and -1 is returned.
				if(response.getStatus()==IccOpenLogicalChannelResponse.STATUS_NO_ERROR)
				{
					channel = response.getChannel();
					HexUtil.log("CS Channel="+channel);
				}
				else
				{
					telephonyManager.iccCloseLogicalChannel(response.getChannel());
					channel = -1;
				}
			} 
			else
			{
				HexUtil.log("Carrier Response Status is NULL");
			}
		} 
		catch (Exception t)
		{
			HexUtil.logStackTrace(t.getStackTrace());
			channel = -1;
		}
		// The outcome, including -1, is saved every time, so the next open or close sees the
		// current channel.
		saveChannel(channel);
		return channel;
	}
	private void saveChannel(int prvChannel)
	{
		SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// commit writes synchronously, so the value is stored before the method returns.
		sp.putInt("csChannel", prvChannel).commit();
	}
    public int loadChannel()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns -1 when nothing has been stored.
		return sp.getInt("csChannel", -1);
	}
	// Returns the response data without the trailing status word when it is 9000, else null
	public byte[] stripStatusWord(byte[] array)
	{
		byte[] result = null;
		
		if(array==null)
		{
			return null;
		}
		
		HexUtil.log("CS Slimduet:"+HexUtil.bytesToHex(array));
		if(HexUtil.getStatusWord(array).equals("9000"))
		{
			// Example: a response of 01 02 03 90 00 gives the three bytes 01 02 03, and a bare 90
			// 00 gives an empty array rather than null.
			int byteLength = array.length - 2;

			result = new byte[byteLength];
			System.arraycopy(array, 0, result, 0, byteLength);
		}
		return result;
	}
	
	private boolean sendSelectApdu()
	{
		// Only the data part of a 9000 response is parsed into state, and a parsed status of -1
		// counts as failure.
		byte[] apdu = HexUtil.selectApdu;
		HexUtil.log("CS Send Apdu="+HexUtil.bytesToHex(apdu));
		byte[] bytesResponse = stripStatusWord(transmitApdu(apdu));
		
		if(bytesResponse!=null)
		{
			state.parse(bytesResponse);
			if(state.getStatus()!=-1)
				return true;
			else
				return false;
		}else
			return false;
	}
	
	/**
	 * Splits a raw command APDU for iccTransmitApduLogicalChannel: the five header bytes become
	 * unsigned ints and any remaining bytes become a hex data string. It returns the full response
	 * as bytes, status word included. It returns null when there is no channel, when the APDU is
	 * shorter than five bytes, or when the call fails.
	 */
	public byte[] transmitApdu(byte[] apdu)
	{
		String response = null;
		byte[] resp = null;

		
		int cla,ins,p1,p2,p3;
		String data = null;
		
		if(channel==-1 || apdu.length<5)
		{
			return null;
		}
		
		// Masking with 0xFF turns a signed byte such as 0xA4 (-92) into 164.
		cla = apdu[0] & 0xFF;
		ins = apdu[1] & 0xFF;
		p1 = apdu[2] & 0xFF;
		p2 = apdu[3] & 0xFF;
		p3 = apdu[4] & 0xFF;
		
		if(apdu.length>5)
		{
			byte[] dataBytes = new byte[apdu.length-5];
			
			System.arraycopy(apdu, 5, dataBytes, 0, dataBytes.length);
			
			data = HexUtil.bytesToHex(dataBytes);
		}
		else
		{
			// A header-only APDU passes null as its data.
			data=null;
		}
		
		try
		{	
			response = telephonyManager.iccTransmitApduLogicalChannel(channel, cla, ins, p1, p2, p3, data);
		}
		catch(Exception t)
		{
			HexUtil.logStackTrace(t.getStackTrace());
		}
		if(response!=null)
		{
			resp = HexUtil.hexToBytes(response);
		}		
		return resp;
	}
}
