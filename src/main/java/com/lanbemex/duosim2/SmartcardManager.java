/*
 * Connects to the Open Mobile API SEService, opens a logical channel to the given applet AID on
 * the first reader that accepts it, and reports the outcome through ResultCallback. The
 * constructor starts the service; serviceConnected then runs ReaderOpener on its own thread, which
 * posts either MSG_OPEN_SUCCESS with the opened SessionChannel or MSG_CLOSE_CHANNEL to
 * messageHandler. The handler stores the channel and probes it, or tears everything down and
 * reports false. channelHolder and seService are shared between these steps, and the static
 * checkEnabled flag affects every instance.
 */
package com.lanbemex.duosim2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class SmartcardManager implements SEService.CallBack {
	public static interface ResultCallback {
		// true if a channel was opened and the probe succeeded
		public void onResult(boolean success);
	}
	/**
	 * The handler's success code; it carries a SessionChannel as msg.obj.
	 */
	public static final int MSG_OPEN_SUCCESS = 0;
	/**
	 * Doubles as the failure signal: handling it closes everything and reports false.
	 */
	public static final int MSG_CLOSE_CHANNEL = 1;
	/**
	 * Static, so it applies to all instances; when false, probeApplets reports success without
	 * sending any APDU.
	 */
	private static boolean checkEnabled = true;
	private Context context;
	private ResultCallback callback;
	private String aid;
	private SessionChannel channelHolder=null;
	private SEService seService = null;
	
	public static void setCheckEnabled(boolean isEnabled){
		checkEnabled = isEnabled; 
	}
	/**
	 * The result arrives later through cb, after the service connects or fails.
	 */
	public SmartcardManager(Context cxt, String aid, ResultCallback cb) {
		context = cxt;
		callback = cb;
		this.aid = aid;
		channelHolder=null;
		seService = null;
		initService();
	}

	/**
	 * Each reader's exceptions are swallowed so that one failing reader does not stop the rest
	 * from being closed.
	 */
	private void closeReaderSessions(Reader[] readers) {
		if (readers != null) {
			for (Reader r : readers) {
				try {
					r.closeSessions();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * If construction throws, seService stays null, so the posted failure's closeChannel does
	 * nothing and only the false result is reported.
	 */
	private void initService() {
		boolean result = false;
		SimLogger.log("init Smartcard Service");
		try {
			seService = new SEService(context, this);
			result = true;
		} catch (SecurityException e) {
			SimLogger.logStackTrace(e.getStackTrace());
		} catch (Exception e) {
			SimLogger.logStackTrace(e.getStackTrace());
		}

		// post fail message if the service was not initialized
		if (!result) {
			postFailure();
		}
	}

	/**
	 * Posts instead of calling directly, so the callback runs on the handler's thread like the
	 * success path.
	 */
	private void postFailure() {
		Message.obtain(messageHandler, MSG_CLOSE_CHANNEL).sendToTarget();
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this manager, so
	 * both ReaderOpener outcomes are handled there.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_OPEN_SUCCESS:
				channelHolder = (SessionChannel) msg.obj;
				if (callback != null) {
					callback.onResult(probeApplets());
				}
				break;
			case MSG_CLOSE_CHANNEL:
				closeChannel();
				if (callback != null) {
					callback.onResult(false);
				}
				break;
			}

		}
	};

	/**
	 * Sends each probe APDU in order and returns true at the first stripped response that
	 * isExpectedResponse accepts. Failed transmits and non-9000 status words give null and are
	 * skipped, so an empty probe list returns false.
	 */
	private boolean probeApplets(){
		if( !checkEnabled)
			return true;
		
		byte[] response;
		for (int i = 0; i <SimLogger.probeApdus.length; i++) {
			response = stripStatusWord( transmitApdu( SimLogger.probeApdus[i] ));
			if ( response != null) {
				if(SimLogger.isExpectedResponse(response))
					return true;
			}
		}
		return false;
	}
	/**
	 * Also true when no holder or channel exists yet.
	 */
	public boolean isChannelClosed() {
		if (channelHolder != null && channelHolder.channel!=null ) {
				return channelHolder.channel.isClosed();
		}
		return true;
	}

	/**
	 * When the status word is "9000", the last two bytes are dropped: a 5-byte response yields its
	 * first 3 bytes. Any other status word gives null.
	 */
	public byte[] stripStatusWord(byte[] response) {
		byte[] ret = null;
		if( response==null)
			return null;
		
		SimLogger.log("Slimduet:" + SimLogger.toHex(response));
		
		String sw = SimLogger.getStatusWord(response);
		if( sw.equals("9000")){
			ret = new byte[response.length-2];
			System.arraycopy( response, 0, ret, 0, ret.length);
		}
		return ret;
	}
	
	/**
	 * Does nothing unless the service is connected. Because it also shuts the service down and
	 * nulls it, this instance cannot open a channel again.
	 */
	public void closeChannel() {
		SimLogger.log("OMA close channel");
		
		if (seService != null && seService.isConnected()) {
			if( channelHolder!=null ){
				if(!isChannelClosed()){
					try {
						channelHolder.channel.close();
					} catch (Exception e) {
						SimLogger.logStackTrace(e.getStackTrace());
					}
				}
				// References are cleared even if close threw.
				channelHolder.session = null;
				channelHolder.channel=null;
			}
			try {
				seService.shutdown();
			} catch (Exception e) {
				SimLogger.logStackTrace(e.getStackTrace());
			}
			channelHolder=null;
			seService=null;
		}
	}
	/**
	 * Pairs the session with its channel so that both travel in one Message.
	 */
	private class SessionChannel {
		Session session = null;
		Channel channel = null;

		public SessionChannel() {
			super();
			session = null;
			channel = null;
		}

	}
	/**
	 * Returns null when no channel is open or transmit throws, which probeApplets treats as no
	 * answer.
	 */
	public byte[] transmitApdu(byte[] cmd) {
		byte[] ret = null;
		try {
			if( channelHolder!=null && channelHolder.channel!=null){
				SimLogger.log("send APDU:" + SimLogger.toHex(cmd));
				ret = channelHolder.channel.transmit(cmd);
				SimLogger.log("response:" + SimLogger.toHex(ret));
				return ret;
			}
		} catch (IOException e) {
			SimLogger.logStackTrace(e.getStackTrace());
		} catch (IllegalArgumentException e) {
			SimLogger.logStackTrace(e.getStackTrace());
		} catch (Exception e) {
			SimLogger.logStackTrace(e.getStackTrace());
		}
		return null;
	}


	/**
	 * Readers are opened on a separate thread, not inside this callback.
	 */
	public void serviceConnected(SEService service) {
		seService = service;
		if (seService != null) {
			new ReaderOpener(messageHandler, seService, aid).start();
		} else
			postFailure();
	}

	/**
	 * Its fields shadow the outer seService and aid with the values passed in.
	 */
	private class ReaderOpener extends Thread {
		private Handler handler;
		private SEService seService;
		private String aid;

		public ReaderOpener(Handler handler, SEService seService, String aid) {
			this.handler = handler;
			this.seService = seService;
			this.aid = aid;
		}

		@Override
		public void run() {
			// Defaults to failure and is replaced only when a channel opens, so each run sends
			// exactly one message.
			Message msg = Message.obtain(handler, MSG_CLOSE_CHANNEL);
			Reader[] readers=null;
			try{
				readers = seService.getReaders();
			}catch(NullPointerException e){
				SimLogger.logStackTrace( e.getStackTrace());
			}catch(IllegalArgumentException e){
				SimLogger.logStackTrace( e.getStackTrace());
			}catch(Exception e){
				SimLogger.logStackTrace( e.getStackTrace());
			}
			// Existing sessions on every reader are closed before new ones are opened.
			closeReaderSessions(readers);
			
			if (readers != null && readers.length > 0) {
				SessionChannel holder = new SessionChannel();
				int len = readers.length;
				for (int i = 0; i < len; i++) {
					Reader reader = readers[i];
					String rdrName = reader.getName();
					try {
						SimLogger.log( reader.getName()+ " open session");
						holder.session = reader.openSession();
						if (holder.session != null) {
							SimLogger.log(rdrName+ " open logic channel");
							SimLogger.log( "ATR="+ SimLogger.toHex(holder.session.getATR()));
							// The AID is held as hex text and converted to bytes for the select.
							holder.channel = holder.session.openLogicalChannel( SimLogger.hexToBytes(aid));

							if (holder.channel != null) {
								SimLogger.log(rdrName+ " open logic channel success");
								// The first reader that yields a channel wins; later readers are
								// not tried.
								msg = Message.obtain(handler, MSG_OPEN_SUCCESS, holder);
								// find the channel, break
								break;
							}else if( holder.channel == null || holder.channel.isClosed() ) {
								SimLogger.log( rdrName+ " logic channel closed!!");
								holder.channel = null;
								holder.session.close();
								holder.session = null;
							}							
						}
					} catch (Exception e) {
						// Partial state is closed so the next reader starts with an empty holder.
						SimLogger.log(rdrName + " open fail");
						if (holder.channel != null) {
							holder.channel.close();
							holder.channel = null;
						}
						if (holder.session != null) {
							holder.session.close();
							holder.session = null;
						}
						SimLogger.logStackTrace(e.getStackTrace());
					}
				}
			}
			msg.sendToTarget();
		}
	}
}
