/*
 * Opens a logical channel to the SIM applet named by an AID through TelephonyManager, checks that
 * it answers, and then relays APDUs over it. The constructor starts the open at once. A worker
 * thread runs openChannel, which closes any channel left from an earlier run (its number is kept
 * in default shared preferences), opens a new one, probes it, saves the outcome and posts
 * STATUS_OK or STATUS_NONE to the handler. transmitApdu and closeChannel only act while channelId
 * is not -1.
 */
package com.lanbemex.duosim2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Opens a logical channel for aid on a worker thread. It reports once to the Listener, through
 * handler, on the thread that built this object.
 */
@SuppressLint("NewApi")
public class CarrierServiceChannel {
	private TelephonyManager telephonyManager = null;
	private Context context;
	private int channelId = -1;
	/**
	 * Shared by every instance; when false, checkCarrierAccess accepts a channel without probing
	 * it.
	 */
	private static boolean enabled = true;
	public CarrierServiceChannel(Context context, String aid, Listener listener){

		this.context = context;
		this.listener = listener;

		this.channelId = -1;
		this.telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Field initializers, the handler among them, run before this body, so startOpen can
		// already post to the handler.
		startOpen(aid);
	}

	/**
	 * Stores the channel number, -1 included, so the next openChannel can close it; commit writes
	 * synchronously.
	 */
	private void saveChannel(int channel) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = preferences.edit();
		editor.putInt("csChannel", channel);
		editor.commit();
	}


	private void openChannel(Handler handler, String aid) {
		SimLogger.log("CS Open Channel");
		// Defaults to failure; it is replaced by STATUS_OK only when a channel survives every
		// check below.
		Message msg = Message.obtain(handler, STATUS_NONE);

		try {
			// The privilege status returned here is only logged; the branch below decides on its
			// own.
			checkCarrierPrivilege();
			// hasCarrierPrivileges arrived in API 22, so on older systems the open is tried
			// without that check.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || telephonyManager.hasCarrierPrivileges() == true) {
				// A channel saved by an earlier run is closed first; loadChannel gives -1 when
				// none was saved.
				int channel = loadChannel();
				if (channel >= 0) {
					telephonyManager.iccCloseLogicalChannel(channel);
				}

				IccOpenLogicalChannelResponse iccOpenLogicalChannelResponse = telephonyManager.iccOpenLogicalChannel(aid);

				if(iccOpenLogicalChannelResponse!=null) {
					SimLogger. log("Carrier Response Status="+iccOpenLogicalChannelResponse.getStatus());
					if(iccOpenLogicalChannelResponse.getStatus() == IccOpenLogicalChannelResponse.STATUS_NO_ERROR){
						this.channelId = iccOpenLogicalChannelResponse.getChannel();
						SimLogger. log("CS Channel="+this.channelId);
						// An opened channel is kept only if one of the probe APDUs gets a success
						// status; otherwise it is closed again.
						if(checkCarrierAccess() == false) {
							telephonyManager.iccCloseLogicalChannel(this.channelId);
							this.channelId = -1;
						}
					}else{
						// On a non-success status, the channel number in the response is still
						// closed before giving up.
						telephonyManager.iccCloseLogicalChannel(iccOpenLogicalChannelResponse.getChannel());
						this.channelId = -1;
					}
				}else{
					SimLogger. log("Carrier Response Status is NULL");
					this.channelId = -1;
				}
			}else{
				this.channelId = -1;
			}
			if(this.channelId >= 0) {
				msg = Message.obtain(handler, STATUS_OK);
			}
		} catch (Exception e) {
			SimLogger.logError(e.getStackTrace());
			this.channelId = -1;
		}
		// Runs on the worker thread; saving -1 here means the next run skips the stale close.
		saveChannel(channelId);
		msg.sendToTarget();
		return;
	}

	private void startOpen(String aid) {

		// iccOpenLogicalChannel needs API 21, so older devices get a failure message straight away
		// instead of a thread.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Message msg = Message.obtain(handler, STATUS_NONE);
			msg.sendToTarget();
		}else{
			(new OpenThread(handler, aid)).start();
		}

	}

	public static void setEnabled(boolean value){
		enabled = value;
	}

	private class OpenThread extends Thread{
		private Handler handler;
		private String aid;
		public OpenThread(Handler handler, String aid) {
			this.handler = handler;
			this.aid = aid;
		}
		public void run(){
			openChannel(handler, aid);
		}
	}

	private Listener listener;
	public interface Listener{
		public void onResult(boolean result);
	}

	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
				case STATUS_OK:{
					if(listener!=null){
						listener.onResult(true);
					}
				}
				break;

				case STATUS_NONE:{
					if(listener!=null){
						listener.onResult(false);
					}
				}
				break;
			}
		}
	};

	private static final int STATUS_NONE = 0;
	private static final int STATUS_OK = 1;

	/**
	 * Calls checkCarrierPrivilegesForPackage, or else hasCarrierPrivileges(String), through
	 * reflection, whichever exists first. A Boolean reply maps to 1 or 0 and an int reply passes
	 * through. -99 means that no method could be called.
	 */
	private int checkCarrierPrivilege() {
		try {
			Class<?> l_cTelephonyManager = Class.forName("android.telephony.TelephonyManager");
			Method l_cMenthod = null;
			try{
				l_cMenthod = l_cTelephonyManager.getMethod("checkCarrierPrivilegesForPackage", String.class);
			}catch(NoSuchMethodException e){
				l_cMenthod = null;
			}

			if(l_cMenthod == null){
				try{
					l_cMenthod = l_cTelephonyManager.getMethod("hasCarrierPrivileges", String.class);
				}catch(NoSuchMethodException e){
					l_cMenthod = null;
				}
			}
			if(l_cMenthod != null){
				Object value = l_cMenthod.invoke(telephonyManager, context.getPackageName());
				int result = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : (int) value;
				SimLogger.logDebug("Carrier Privilege status=" + result);

				switch(result){
					//Carrier Privilege Error
					case -2:
						SimLogger.logDebug("CARRIER_PRIVILEGE_STATUS_ERROR_LOADING_RULES");
						break;
					//Carrier Privilege Rule is not load
					case -1:
						SimLogger.logDebug("CARRIER_PRIVILEGE_STATUS_RULES_NOT_LOADED");
						break;
					//Carrier Has No Access Privilege
					case 0:
						SimLogger.logDebug("CARRIER_PRIVILEGE_STATUS_NO_ACCESS");
						break;
					//Carrier Has Access Privilege
					case 1:
						SimLogger.logDebug("CARRIER_PRIVILEGE_STATUS_HAS_ACCESS");
						break;

					default:
					//UnKnow Error
						SimLogger.logDebug("CARRIER_PRIVILEGE_STATUS_UNKNOW_ERROR");
						break;
				}
				return result;
			}
			return -99;
		} catch (ClassNotFoundException|IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
			return -99;
		}
	}

	/**
	 * Sends SimLogger.probeApdus in order and stops at the first reply whose status
	 * SimLogger.isStatusOk accepts; a null reply just moves on to the next probe.
	 */
	private boolean checkCarrierAccess(){
		if(!enabled){
			return true;
		}
		byte result[] = null;
		for(int i=0;i<SimLogger.probeApdus.length;i++){
			SimLogger. log("CS Send Apdu="+SimLogger.toHex(SimLogger.probeApdus[i]));
			result = this.transmitApdu(SimLogger.probeApdus[i]);
			if(result!=null) {
				if(SimLogger.isStatusOk(result)){
					return true;
				}
			}
		}
		return false;
	}

	public void closeChannel() {
		SimLogger. log("CarrierService close channel");
		// channelId and the saved preference are left as they are after the close.
		if(this.channelId!=-1)
			try {
				this.telephonyManager.iccCloseLogicalChannel(this.channelId);
			}catch (Exception e){
				SimLogger.logError(e.getStackTrace());
			}
	}

	/**
	 * When SimLogger.getStatusWord reports 9000, the last two bytes are dropped, so a 4-byte reply
	 * returns its first 2 bytes; any other status gives null.
	 */
	public byte[] stripStatusWord(byte[] rapuData) {

		if(rapuData == null)
			return null;
		SimLogger. log("CS Slimduet:"+SimLogger.toHex(rapuData));

		byte data[] = null;
		if(SimLogger.getStatusWord(rapuData).equals("9000")){
			data = new byte[rapuData.length - 2];
			System.arraycopy(rapuData, 0, data, 0, data.length);
		}
		return data;

	}

	public int loadChannel() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getInt("csChannel", -1);
	}

	/**
	 * Splits the command into CLA, INS, P1, P2 and P3 and sends any bytes after the fifth as a hex
	 * string: a 7-byte command sends 2 data bytes, and a 5-byte one sends null data. Returns null
	 * when no channel is open, when the command is under 5 bytes, or when the call throws.
	 */
	public byte[] transmitApdu(byte[] apdu) {
		if(channelId != -1){
			if(apdu.length >= 5){
				int cla = apdu[0]&0xff;
				int ins = apdu[1]&0xff;
				int p1 = apdu[2]&0xff;
				int p2 = apdu[3]&0xff;
				int p3 = apdu[4]&0xff;
				String apduData = null;
				if(apdu.length > 5){
					byte data[] = new byte[apdu.length - 5];
					System.arraycopy(apdu, 5, data, 0, data.length);
					apduData = SimLogger.toHex(data);
				}
				String response = null;
				try{
					response = telephonyManager.iccTransmitApduLogicalChannel(channelId, cla, ins, p1, p2, p3, apduData);
				}catch(Exception e){
					SimLogger.logError(e.getStackTrace());
					response = null;
				}

				if(response != null){
					return SimLogger.fromHex(response);
				}
			}
		}
		return null;
	}
}
