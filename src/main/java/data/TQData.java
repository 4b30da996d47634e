/*
 * Builds a market-data client around four collaborators (comm, caster, parser, pool) and exposes
 * registration and query methods that check and normalize symbols before forwarding them to the
 * caster. A background SockMonitor thread polls comm's socket state and, in each pass, performs
 * one step: connect, logon, start I/O, read, or reconnect. It reports connection events to the
 * registered IConnListeners through ListenerMgr. The constructor builds and wires every
 * collaborator. start() must then run the monitor before any connection work happens. destroy()
 * makes the thread leave its loop and destroy comm.
 */
package data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import misc.IApp;
import misc.TQMisc;

public class TQData implements IData{
	private IApp iapp=null;
	/**
	 * Always this object; SockMonitor hands it to comm, caster and parser so they can call back
	 * through IData.
	 */
	private IData idata=null;
	private TQComm comm=null;
	private TQCaster caster=null;	
	private TQPackParser parser=null;
	private TQPackPool pool=null;
	private ListenerMgr lister=null;
	
	/**
	 * Thread that drives comm's connection state machine; it is created in the constructor but
	 * runs only after start().
	 */
	private SockMonitor monitor=null;

	//init
	public TQData(Context context,IApp iapp){
		this.iapp=iapp;
		this.idata=this;
		
		this.lister=new ListenerMgr();

		this.monitor=new SockMonitor();
		this.monitor.setPriority(Thread.MIN_PRIORITY+2);
	}
	
	/**
	 * Only raises the monitor's exit flag; comm.destroy() runs later on the monitor thread when
	 * its loop notices the flag. Listeners are cleared at once, and monitor becomes null, so a
	 * second call does nothing.
	 */
	public void destroy() {
		if(this.monitor!=null && this.lister!=null){
			this.monitor.destroy();
			this.monitor=null;
			
			this.lister.destroy();
		}
	}
	public void registerConnListener(IConnListener listener){
		this.lister.addIConnListener(listener);
	}
	/**
	 * Null or empty symbols and symbols starting with "_" are silently ignored; accepted symbols
	 * are upper-cased and trimmed, so "hsi " registers as "HSI".
	 */
	public void registerUnify(int type,int timeKey,IDUPListener listener, String symbol, int dispItemId) {
		if (listener != null && symbol != null && symbol.equals("") == false && symbol.startsWith("_") == false) {
			symbol = symbol.toUpperCase().trim();
			if (this.caster != null) {
				this.caster.addIDUPListener(type,timeKey,listener, symbol, dispItemId);
			}
		}
	}
	/**
	 * Same rules as registerUnify, plus offset must lie in 0..999 inclusive; any other offset
	 * drops the request without notice.
	 */
	public void registerOffset(int type,int timeKey,IDUPListener listener, String symbol, int offset) {
		if (listener != null && symbol != null && symbol.equals("") == false && symbol.startsWith("_") == false
				&& offset >= 0 && offset <= 999) {
			symbol = symbol.toUpperCase().trim();
			if (this.caster != null) {
				this.caster.addIDUPListenerOffset(type,timeKey,listener, symbol, offset);
			}
		}
	}
	public void registerNews(INewsListener listener,long showPosId, char type) {
		if (listener!=null) {
			if (this.caster!=null) {
				caster.addINewsListener(listener, showPosId, type);
			}
		}
	}
	public void registerNewsStory(INewsListener listener,String key)
	{
		if (listener!=null && this.caster!=null) {
		 if(key!=null && !key.equals("") ){
			 this.caster.addINewsStoryListener(listener, key); 
		 }
		}
	}

	@Override
	public void registerCompanyProfile(ICPListener listener, String symbol,char profileType) {
		// Key is the profile type followed by the symbol padded or cut to 10 characters, e.g. 'E'
		// and "700" give "E700" plus seven spaces (11 chars); a null symbol becomes "null" padded.
		String key=String.format("%c%-10s",profileType,(symbol+"          ").substring(0, 10));
		if (listener!=null && this.caster!=null) {
		 if(key!=null & !key.equals("") ){
			 this.caster.addICPListener(listener, key); 
		 }
		}
	}
	@Override
	public void registerFutureList(IFutureListListener listener, String symbol) {
		// Symbol is padded with spaces or truncated to exactly 10 characters and, unlike the
		// register methods above, is not upper-cased or trimmed.
		String fixedSymbol=(symbol+"          ").substring(0, 10);
		if (listener!=null && this.caster!=null) {
			this.caster.addIFLListener(listener, fixedSymbol);
		}
	}

	public void updateDataToHost(String symbol, int timeKey, String data) {
		// Same 10-character key as registerFutureList, e.g. "ABCDEFGHIJKL" becomes "ABCDEFGHIJ".
		String key=(symbol+"          ").substring(0, 10);
		if(this.caster!=null)this.caster.updateDataToHost(key, timeKey, data);
	}
	
	@Override
	public String requestSymGroup(String symbol) {
		return this.caster.getSymGroup(symbol);
	}
	@Override
	public void registerHDData(int timeKey,IHDListener listener,String type,char kPeriod,int maxNum,String startDate,String extType)
	{
		this.caster.registerHDData(timeKey,listener,type,kPeriod,maxNum,startDate,extType);
	}
	@Override
	public void registerHDData(int timeKey, IHDListener listener, String type, char kPeriod, String startDate, String type2, String group) {
		this.caster.registerHDData(timeKey,listener,type,kPeriod,startDate,type2,group);
	}
	@Override
	public void unRegisterHDData(int timeKey,final IHDListener listener)
	{
		this.caster.unRegisterHDData(timeKey,listener);
	}
	/**
	 * Returns null both for a rejected symbol or offset and when no caster exists, so callers
	 * cannot tell these cases apart from a missing value.
	 */
	public String requestOffset(String symbol,int offset) {
		if (symbol!=null && symbol.equals("")==false && symbol.startsWith("_")==false
				&& offset >= 0 && offset <= 999) {
			symbol = symbol.toUpperCase().trim();
			if (this.caster!=null) {
				return this.caster.getOffsetItemValue(symbol, offset);
			}
			else{
				return null;
			}
		}
		else{
			return null;
		}
	}
	public String requestUnify(String symbol, int dispItemId) {
		if (symbol!=null && symbol.equals("")==false && symbol.startsWith("_")==false) {
			symbol = symbol.toUpperCase().trim();
			if (this.caster!=null) {
				return this.caster.getDispItemValue(symbol, dispItemId);
			}
			else{
				return null;
			}
		}
		else{
			return null;
		}	}
	/**
	 * No null check here: a null symbol throws NullPointerException from toUpperCase.
	 */
	@Override
	public int requestFraction(String symbol) {
		symbol=symbol.toUpperCase().trim();
		return this.caster.getFraction(symbol);
	}
	@Override
	public String getSymbolIList(String symbol) {
		return this.caster.getSymbolIList(symbol);
	}
	@Override
	public String getBaseItem(String symbol) {
		return this.caster.getBaseItem(symbol);
	}
	@Override
	public String getBaseCode(String symbol) {
		symbol=symbol.toUpperCase();
		return this.caster.getBaseCode(symbol);
	}
	@Override
	public String getFullpage(String symbol) {
		return this.caster.getFullpage(symbol);
	}
	@Override
	public String getBrokerName(int brokerId, char lang) {
		return this.caster.getBrokerName(brokerId,lang);
	}
	@Override
	public String[] getLocalSymbolInfo(String symbol){
		return this.caster.getLocalSymbolInfo(symbol);
	}
	@Override
	public void startDownloadFile() {
		this.caster.startDownloadFile();
	}
	//comm
	public void setAutoRetry(boolean bAuto)
	{
		this.monitor.setAutoRetry(bAuto);
	}

	/**
	 * Auto retry is turned off first so the monitor's failure and suspend branches call suspend
	 * rather than reconnect after the break.
	 */
	public void disconnect(){
		this.setAutoRetry(false);
		this.comm.breakConn();
	}
	public void connect(String HostServer,int HostPort){
		this.comm.setHostName(HostServer, HostPort);
		this.comm.reconnect();
	}
	/**
	 * Stores the new ID, then asks comm to reconnect so the monitor runs a fresh connect and logon
	 * cycle with it.
	 */
	public void logon(String logon){
		this.comm.setSubscriberID(logon);
		this.comm.reconnect();
	}
	public void logoff(){
		this.setAutoRetry(false);
		this.comm.breakConn();
	}
	/**
	 * Tells every connection listener of the double login. The login data is kept; the caller
	 * disconnects and stops the auto retry itself.
	 */
	public void doubleLogon(){
		this.lister.doubleLogon();
	}
	@Override
	public void registerRBTimer(IDUPListener listener) {
		if (listener!=null) {
			this.caster.addRBTimerListener(listener);
		}
	}
	@Override
	public void unregisterRBTimer(IDUPListener listener) {
		if (listener!=null) {
			this.caster.removeRBTimerListener(listener);
		}
	}
	@Override
	public void registerSymbol(int timeKey,ISymbolListener listener, String symbol) {
		symbol=symbol.toUpperCase().trim();
		this.caster.registerSymbol(timeKey,listener,symbol);
	}

	/**
	 * These two setters only store values in comm; unlike connect and logon they do not trigger a
	 * reconnect.
	 */
	public void setSubscriberID(String logon){
		this.comm.setSubscriberID(logon);
	}
	public void setHostName(String HostServer,int HostPort){
		this.comm.setHostName(HostServer, HostPort);
	}
	/**
	 * Thread.start may be called only once; a second call throws IllegalThreadStateException.
	 */
	public void start(){
		this.monitor.start();
	}
	
	/////////////////////////
	public void unregisterConnListener(IConnListener listener) {
		if (listener!=null) {
			this.lister.removeIConnListener(listener);
		}
		
	}
	/**
	 * Unlike registerUnify, symbols starting with "_" are not rejected here.
	 */
	@Override
	public void unregisterUnify(int type,int timeKey,IDUPListener listener,
			String symbol, int dispItemId) {
		if (listener!=null && symbol!=null && symbol.equals("")==false) {
			symbol = symbol.toUpperCase().trim();
			if (this.caster!=null) {
				this.caster.removeIDUPListenerUnify(type,timeKey,listener, symbol, dispItemId);
			}
		}
	}
	@Override
	public void unregisterOffset(int type,int timeKey,IDUPListener listener,
			String symbol, int offset) {
		if (listener!=null && symbol!=null && symbol.equals("")==false
				&& offset >= 0 && offset <= 999) {
			symbol = symbol.toUpperCase().trim();
			if (this.caster!=null) {
				this.caster.removeIDUPListener(type,timeKey,listener, symbol, offset);
			}
		}
	}
	@Override
	public void unregisterNews(INewsListener listener, char type) {
		if (listener!=null) {
			if (this.caster!=null) {
				this.caster.removeINewsListener(listener, type);
			}
		}
	}
	@Override
	public void unregisterNewsStory(INewsListener listener, String key) {
		if (listener!=null && this.caster!=null && key!=null && !key.equals("")) {
			 this.caster.removeINewsStoryListener(listener, key); 
		 }
	}
	
	/*********************ListenerMgr**************************/
	private class ListenerMgr{
		private List<IConnListener> listConn=null;
		public ListenerMgr(){
			listConn=new ArrayList<IConnListener>();
		}
		private synchronized void destroy(){
			this.listConn.clear();
		}
		
		//////////////////////////////
		private synchronized void addIConnListener(IConnListener listener){
			this.listConn.add(listener);
		}
		private synchronized void removeIConnListener(IConnListener listener){
			this.listConn.remove(listener);
		}
		/**
		 * Maps the event name to a code from 1 to 6; an unknown name leaves -1, so the loop visits
		 * listeners but calls nothing.
		 */
		private synchronized void fire(String conState){
			int state=-1;
			if(conState.equals("conn_fail"))state=1;
			else if(conState.equals("logon_fail"))state=2;
			else if(conState.equals("io_start"))state=3;
			else if(conState.equals("conn_break"))state=4;
			else if(conState.equals("conn_success"))state=5;
			else if(conState.equals("double_logon"))state=6;
			

			int i=-1;
			int size=0;
			IConnListener t=null;
			
			// The size is re-read on each pass because the lock is reentrant: a listener that adds
			// or removes listeners from its own callback changes the list mid-loop. Removing one
			// shifts later listeners down an index.
			while(true){
				size=this.listConn.size();
				
				if(size<=0)break;
			
				i++;if(i>=size)break;
				
				t=this.listConn.get(i);
				
				if(state==1){
					t.connFailed();
				}
				else if(state==2){
					t.logonFailed();
				}
				else if(state==3){
					t.IOStarted();
				}
				else if(state==4){
					t.connBroken();
				}
				else if(state==5){
					t.connSuccessed();
				}
				else if(state==6){
					t.doubleLogon();
				}
				
				t=null;
			}//end while()
		}
		//////////////////////////////
		public void connFailed(){
			this.fire("conn_fail");
		}
		public void logonFailed(){
			this.fire("logon_fail");
		}
		public void IOStarted(){
			this.fire("io_start");
		}
		public void connBroken(){
			this.fire("conn_break");
		}
		public void connSuccessed(){
			this.fire("conn_success");
		}
		public void doubleLogon(){
			this.fire("double_logon");
		}
	}
	/**************************SockMonitor********************/
	private class SockMonitor extends Thread {
		/**
		 * Written by destroy() from another thread and read by run(), hence volatile.
		 */
		private volatile boolean bExit=false;
		private boolean bAuto=false;
		/**
		 * Counts logon passes since the last connect success or logon timeout; reset in both
		 * cases.
		 */
		public int logon_retry_count=0;
		
		/**
		 * Runs inside the TQData constructor and fills its fields. comm gets the parser, pool and
		 * caster. The caster sends through comm's ISend and decodes with the parser.
		 */
		public SockMonitor(){
			comm=new TQComm(idata);
			
			caster=new TQCaster(idata);
			
			parser=new TQPackParser();
			pool=new TQPackPool();
			
			comm.setIParse(parser);
			comm.setIPool(pool);
			comm.setICast(caster);
			
			caster.setISend(comm.getISend());
			caster.setIParse(parser);
		}
		public void destroy(){
			this.bExit=true;
		}
		private void innerDestroy(){
			comm.destroy();
		}
		
		// drives the connection state machine of comm until destroy() is called
		public void run(){
			// Each pass reads the state once, handles exactly one branch, then pauses, so a state
			// change made by comm is seen on the next pass.
			while(true){
				if(this.bExit)break;
				int state=comm.getSockState();

				if(state==TQComm.SOCK_START){
					// SOCK_START is moved to SOCK_WAIT_ID, which only idles until comm changes the state.
					comm.setSockState(TQComm.SOCK_WAIT_ID);
					TQMisc.faint(100L);
				}
				else if(state==TQComm.SOCK_WAIT_ID){
					TQMisc.faint(100L);
				}
				else if(state==TQComm.SOCK_INIT){
					comm.connect();
					TQMisc.faint(100L);
				}
				else if(state==TQComm.SOCK_CONN_PROCESSING){
					comm.connect();
					TQMisc.faint(100L);
				}
				else if(state==TQComm.SOCK_CONN_SUCCEED){
					lister.connSuccessed();
					comm.connPassed();
					
					// The parser is handed the caster only once the connection succeeds, before
					// logon begins.
					parser.setICast(caster);
					
					this.logon_retry_count=0;
					TQMisc.faint(100L);
				}
				else if(state==TQComm.SOCK_CONN_FAIL){
					
					// Waits about 10 s after a failed connect before retrying or suspending, so a
					// failing host is not retried every pass.
					lister.connFailed();
					TQMisc.faint(10000L);
					
					if(this.bAuto==true)comm.reconnect();
					else comm.suspend();
					
					TQMisc.faint(100L);
				}
				else if(state==TQComm.SOCK_LOGON_PROCESSING){
					comm.logon();
					parser.start(idata,comm,pool);
					

					TQMisc.faint(100L);

					// Each pass in state SOCK_LOGON_PROCESSING costs about 100 ms, so 200 passes give
					// logon roughly 20 s before it is treated as failed (SOCK_LOGON_FAIL).
					this.logon_retry_count++;
					if(this.logon_retry_count>=200){
						comm.setSockState(TQComm.SOCK_LOGON_FAIL);
						this.logon_retry_count=0;
					}
				}
				else if(state==TQComm.SOCK_LOGON_SUCCEED){
					
					
					////////////////////////////
					comm.start();
					lister.IOStarted();

					TQMisc.faint(100L);
				}
				else if(state==TQComm.SOCK_LOGON_FAIL){
					comm.breakConn();
					lister.logonFailed();

					if(this.bAuto==true)comm.reconnect();
					else comm.suspend();
					
					TQMisc.faint(100L);
				}
				else if(state==TQComm.SOCK_RUN){
					// The shorter 50 ms pause keeps reading responsive while connected.
					comm.read();

					TQMisc.faint(50L);
				}
				else if(state==TQComm.SOCK_RUN_ERROR){
					// Listeners are told only when breakConn reports it actually broke the
					// connection, so a repeated SOCK_RUN_ERROR does not fire connBroken twice.
					if(comm.breakConn()==true){
						lister.connBroken();

						if(this.bAuto==true)comm.reconnect();
						else comm.suspend();
						
						TQMisc.faint(100L);
					}

				}
				else if(state==TQComm.SOCK_SERVER_DISCONN){
					// The server disconnected, so the monitor reconnects here whether or not auto
					// retry is on.
					comm.breakConn();
					lister.connBroken();

					comm.reconnect();
					
					TQMisc.faint(100L);
				}
				else if(state==TQComm.SOCK_CONN_SUSPEND){
					if(this.bAuto==true)comm.reconnect();
					else TQMisc.faint(100L);
				}
				else{
					// Any unrecognized state just idles.
					TQMisc.faint(100L);
				}
			}//end while(true)
			
			// comm is destroyed on the monitor thread itself, after the loop has stopped using it.
			this.innerDestroy();
		}
		public void setAutoRetry(boolean bAuto)
		{
			this.bAuto=bAuto;
		}
	}
}
