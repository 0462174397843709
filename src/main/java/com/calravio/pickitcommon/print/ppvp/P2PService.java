/*
 * Finds printers reachable over USB accessory mode, Wi-Fi network scans, Wi-Fi Direct and
 * Bluetooth, and keeps them in the static availableDevices list. UI handlers registered in
 * deviceListChangedHandlers are told when that list changes. A DeviceDiscoveryThread started in
 * onCreate loops every 500 ms while the service is active: it polls accessories first and
 * otherwise runs Wi-Fi Direct discovery, checkForDevices and checkForBTDevices. Wi-Fi Direct peers
 * found by checkWiDi are filtered by name in handler, and a single match goes to startConnection.
 * Each entry carries a life counter that scans reset and correctDeviceList raises, so unseen
 * devices drop out.
 */
package com.calravio.pickitcommon.print.ppvp;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.application.PickitApplication;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.other.SalesTrackService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Most state is static so that static helpers such as startConnection and resetDevices can reach
 * it without a service reference; the running instance is kept in p2pService by onCreate.
 */
public class P2PService extends Service {

	public static int printerType=20;

	
	public static String brandName="Cube";
	public static String brandName1="Kodak";
	public static String brandName2="Kodak";
	public static String manufacturer="Calravio";
	
	
	/**
	 * Typed as Object and cast to P2PReceiver at each use; it stays null until createP2PReceiver
	 * succeeds on API 17 and above, and destroyP2PReceiver sets it back to null.
	 */
	public static Object p2pReceiver=null;//Initialized by this service
	
	/**
	 * Accepts either a WifiP2pDevice or a PrinterDevice. For a PrinterDevice the cast on the first
	 * line throws ClassCastException, and the catch block then treats the argument as a Bluetooth
	 * printer and only requests bonding. Both paths record connectingP2PDeviceName and set
	 * widiConnectionInProgress.
	 */
	public static void startConnection(Object p2pDevice)
	{
		
		try {
			WifiP2pDevice wp2pDevice=((WifiP2pDevice) p2pDevice);
			
			Log.d("test", "Start connection to: "+wp2pDevice.primaryDeviceType);
			
			// Cleared first so a refusal from an earlier call does not linger.
			cannotConnect=false;
			// On API 21 and above, a peer whose primaryDeviceType ends in "5" is not connected to;
			// cannotConnect is raised instead so callers can read it.
			if (isLollipop && wp2pDevice.primaryDeviceType.endsWith("5"))
				cannotConnect=true;
			else
			{
				connectingP2PDeviceName=wp2pDevice.deviceName;
				((P2PReceiver) p2pReceiver).startConnect(wp2pDevice);
				// Read by checkForDevices: if the connect is still in progress more than
				// CONNECTION_TIMEOUT ms after this time, cancelConnect is called.
				connectStartTime=System.currentTimeMillis();
				widiConnectionInProgress=true;
			}
		} catch (Exception e) {
			//Bluetooth
			PrinterDevice d=(PrinterDevice)p2pDevice;
			Log.d("test", "Start connection to: "+d.deviceName);
			// The Bluetooth path records no connect start time.
			d.bluetoothDevice.createBond();
			connectingP2PDeviceName=d.deviceName;
			widiConnectionInProgress=true;
		}
		
    	
	}
	
    public static P2PService p2pService=null;
    
    /**
     * Message codes for handler; checkWiDi posts DISCOVERY_DONE after peer discovery ends or times
     * out, and the WIDI_* codes clear p2pList and availableDevices.
     */
    public static final int DISCOVERY_DONE=0;
    
    public static final int WIDI_CONNECTED=1;
    public static final int WIDI_NOTCONNECTED=2;
    public static final int WIDI_CANCELLED=3;
    
    /**
     * Values stored in PrinterDevice.connectionType; correctDeviceList ages USB entries out sooner
     * than the others.
     */
    public static final int CONNECTION_TYPE_WIFI=0;
    public static final int CONNECTION_TYPE_WIDI=1;
    public static final int CONNECTION_TYPE_USB=2;//normal accessory mode
    public static final int CONNECTION_TYPE_BT=3;
    
    private static boolean serviceActive=false;
	/**
	 * Shared by the discovery thread, handler and static callers; most writers lock on the list
	 * itself.
	 */
	public static List<PrinterDevice> availableDevices=new ArrayList<PrinterDevice>();
	/**
	 * Rebuilt as a new list on each DISCOVERY_DONE from the peers whose names pass the filter.
	 */
	public static List<Object> p2pList=new ArrayList<Object>();

	public static String connectingP2PDeviceName;
	
	private static HashSet<Handler> nfcTapHandlers=new HashSet<Handler>();
	private static HashSet<Handler> deviceListChangedHandlers=new HashSet<Handler>();
	
	/**
	 * Starts at -1. A WIDI_NOTCONNECTED seen while it is 0 or more stores the current time; any
	 * other WIDI result, including the first NOTCONNECTED from -1, sets it to 0.
	 */
	static long reconnectTime=-1;	
	
	/**
	 * With a delay of 0, any positive elapsed time since reconnectTime passes the check in
	 * handler, so discovery results are used almost at once after a failed connect.
	 */
	static final int RECONNECTION_DELAY=0;
	static final int CONNECTION_TIMEOUT=30000;//30 seconds
	
	DeviceDiscoveryThread discoveryThread;
	
	/**
	 * When non-null, handler keeps only peers whose name contains it, in place of the brand-name
	 * filter.
	 */
	static String specificPrinter=null;
	
	
	
	/**
	 * Set in onCreate when SDK_INT is above 20, that is API 21 and later.
	 */
	static boolean isLollipop=false;
	public static boolean cannotConnect=false;
	
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate() {
		// A second onCreate while p2pService is still set does nothing; onDestroy clears it.
		if (p2pService==null)
		{
			p2pService=this;
	    	serviceActive=true;
	    	
	    	if (Build.VERSION.SDK_INT > 20)
	    		isLollipop=true;
	    	
	    	// Waits at most 10 × 100 ms, about 1 s, on the calling thread for
	    	// appInitializationDone, then continues whether or not it was set.
	    	int loop=10;
			while (!appInitializationDone && loop > 0)
			{
				try {
					Log.d("test", "Waiting for app to initialize");
					Thread.sleep(100);
					loop--;
				} catch (Exception e) {}
			}
			
			if (useAccessoryMode)
				AccessoryHandler.registerPermission(p2pService);
			
			// disableWifiWidi defaults to true, so by default the intent filter stays empty and no
			// receiver is created here.
			if (!disableWifiWidi)
			{
		    	
		    	intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		        
		        createP2PReceiver();
			}
	    	
	        // The thread loops until onDestroy clears serviceActive.
	        discoveryThread=new DeviceDiscoveryThread();
	        discoveryThread.start();
	        
			if (useBluetoothMode)
			{
				btHandler=BTHandler.getBtHandler(this);
			}
	    
		}
		
		
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart the service after killing it; clients reach it through
        // onBind.
        return START_NOT_STICKY;
    }
    
    @SuppressLint("InlinedApi")
    void createP2PReceiver()
    {
    	// Below API 17, p2pReceiver stays null; the discovery loop then calls this again on every
    	// pass, as it also does after a failed creation.
    	if (android.os.Build.VERSION.SDK_INT >= 17) {
    		try
			{
				p2pReceiver=new P2PReceiver(this);
				registerReceiver((P2PReceiver) p2pReceiver, intentFilter);
				// Resetting firstTime makes the discovery loop count its passes again before the
				// next checkWiDi.
				firstTime=0;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
		    	
			}
			catch (Error e)
			{
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Failures are printed and swallowed, and p2pReceiver is nulled in every case so the discovery
     * loop can create a fresh receiver later.
     */
    void destroyP2PReceiver()
    {
    	try
		{
	    	if (p2pReceiver!=null)
	    	{
		    	unregisterReceiver((P2PReceiver)p2pReceiver);
		    	((P2PReceiver)p2pReceiver).destroy();
	    	}
		} 
		catch (Exception ex)
		{
    		ex.printStackTrace();
		}
		catch (Error e)
		{
			e.printStackTrace();
		}
    	p2pReceiver=null;
    }
	
	@Override
    public void onDestroy() {
		// Clearing serviceActive first lets DeviceDiscoveryThread leave its loop at the next
		// check.
		serviceActive=false;
		
		Log.d("P2PService", "Destroy called");
		try
		{
			if (btHandler!=null)
			{
				btHandler.destroy();
				btHandler=null;
			}
			
		}
		catch (Exception ex) {
		}
    	
		destroyP2PReceiver();
		
    	// Clearing the instance lets a later onCreate run its setup again.
    	p2pService=null;
    }     
    
    public static boolean isActive() {
		return serviceActive;
	}
    
    
    //------------Device discovery methods-----------------------------------------------
    
    private final IBinder mBinder = new LocalBinder();
 
    // LocalBinder is for local clients
    public class LocalBinder extends Binder {
    	P2PService getService() {
            return P2PService.this;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    /**
     * An inner class, so each PrinterDevice is tied to a P2PService instance; all are created
     * inside instance methods.
     */
    public class PrinterDevice
    {
    	public String deviceName;
    	public InetAddress address;
    	public WifiP2pDevice p2pDevice;
    	public BluetoothDevice bluetoothDevice;
    	/**
    	 * Counts correctDeviceList calls since the device was last seen; each sighting resets it
    	 * to 0.
    	 */
    	int life;
    	public int batteryLevel=0;
    	public int deviceType=0;
    	public int connectionType=CONNECTION_TYPE_WIFI;//0=wifi , 1=widi, 2=usb, 3=bluetooth
    	
    	public PrinterDevice()
		{
			life=0;
			deviceType=0;
			address=null;
			bluetoothDevice=null;
		}
    	
    	@Override
    	public String toString() {
    		return deviceName;
    	}
    }
    
    /**
     * Raises every entry's life by one and removes those seen too long ago: USB entries once life
     * passes 1, others once it passes 5. A Wi-Fi entry reset to 0 in checkForDevices reaches 1 in
     * the same run, so it is removed on the sixth call without a new sighting. Holds the list lock
     * while iterating.
     */
    void correctDeviceList()
    {
    	synchronized (availableDevices) {
    		Iterator<PrinterDevice> iterator=availableDevices.iterator();
    		while (iterator.hasNext())
    		{
    			PrinterDevice device=iterator.next();
    			device.life++;
    			
    			if ( (device.connectionType!=CONNECTION_TYPE_USB && device.life>5) || (device.connectionType==CONNECTION_TYPE_USB && device.life>1))
    				iterator.remove();
    		}
		}
    }
    
    /**
     * Case-insensitive linear search by name that returns null when absent;
     * addDevicesFromWiFiHandler calls it while the list lock is held.
     */
    PrinterDevice getDeviceInList(String device)
    {
    	Iterator<PrinterDevice> iterator=availableDevices.iterator();
		while (iterator.hasNext())
		{
			PrinterDevice d=iterator.next();
			if (d.deviceName.equalsIgnoreCase(device))
			{
				return d;
			}
		}
	    return null;    		
    }
    
    /**
     * Each printerNameList entry is "name,type,battery", matched by index to printerAddressList.
     * For example "P1,3,50" gives deviceName P1, deviceType 3 and batteryLevel 50. A bare "P1"
     * makes the index lookups throw, so deviceType becomes 0 and batteryLevel 800.
     */
    void addDevicesFromWiFiHandler(WiFiHandler wiFiHandler,boolean fromWiDi)
    {
    	for (int i=0; i<wiFiHandler.printerNameList.size(); i++)
    	{
    		PrinterDevice d=getDeviceInList(wiFiHandler.printerNameList.get(i).split(",")[0]);
    		if (d==null)
    		{
    			d=new PrinterDevice();
    			d.address=wiFiHandler.printerAddressList.get(i);
    			String [] fields=wiFiHandler.printerNameList.get(i).split(",");
    			d.deviceName=fields[0];
    			d.connectionType=CONNECTION_TYPE_WIFI;
    			if (fromWiDi)
    			{
    				d.connectionType=CONNECTION_TYPE_WIDI;
    			}
    			try
    			{
    				d.deviceType=Integer.parseInt(fields[1]);
    			}
    			catch (Exception e) {
    				d.deviceType=0;//Unknown
				}
    			try
    			{
    				d.batteryLevel=Integer.parseInt(fields[2]);
    			}
    			catch (Exception e) {
    				//Unknown
    				d.batteryLevel=800;
				}
    			try
    			{
    				// Because the earlier lookup uses equalsIgnoreCase, the renamed entry is still
    				// found on later scans.
    				d.deviceName=d.deviceName.replace("ePrie", "eprie");
    			}
    			catch (Exception ex){}
    			
    			// New entries are appended; for an existing entry only the battery level is
    			// refreshed, and its address and type are kept.
    			availableDevices.add(d);
    		}
    		else
    		{
    			String fields[]=wiFiHandler.printerNameList.get(i).split(",");
    			try
    			{
    				d.batteryLevel=Integer.parseInt(fields[2]);
    			}
    			catch (Exception e) {
    				//Unknown
    				d.batteryLevel=800;
				}
    		}
    		// Reset on every sighting, so correctDeviceList starts counting again.
    		d.life=0;
    	}
    }

    
    /**
     * Set by handler from WIDI_CONNECTED or WIDI_NOTCONNECTED; while true, checkForDevices adds
     * only the group-owner scan results.
     */
    boolean widiConnected=false;
    
    /**
     * Counts discovery passes; the loop calls checkWiDi only once it exceeds 5.
     */
    static int firstTime=0;
    public static boolean widiConnectionCheckInProgress=false;
    /**
     * Runs peer discovery on a new thread when no check is running and the receiver has neither a
     * group owner nor a connect in progress. It polls getDiscoveryStatus every 100 ms for at most
     * 15000 ms, then posts DISCOVERY_DONE to handler. The 1 s sleep before the flag is cleared
     * keeps a new check from starting right away.
     */
    public void checkWiDi()
    {
    	if (!widiConnectionCheckInProgress)
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (!disableWifiWidi)
				{
					widiConnectionCheckInProgress=true;
					try
					{
						// A null p2pReceiver throws here; the catch below ends this check.
						if ((((P2PReceiver)p2pReceiver).getGroupOwnerAddress()==null && !((P2PReceiver)p2pReceiver).isConnectionInProgress()) && ((P2PReceiver)p2pReceiver).getGroupOwnerAddress()==null)
				    	{
				    		((P2PReceiver) p2pReceiver).startDiscovery();
				    		
				    		int time=15000;
				    		while ( ((P2PReceiver) p2pReceiver).getDiscoveryStatus() && time > 0)
				    		{
				    			time-=100;
				    			Thread.sleep(100);
				    		}
				    		handler.sendEmptyMessage(DISCOVERY_DONE);
				    		
				    		Thread.sleep(1000);
				    	}				    	
			    		
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					catch (Error e)
					{
						e.printStackTrace();
					}
					widiConnectionCheckInProgress=false;
				}
				
				
			}
		}).start();
    	
    	
    }
    public static boolean widiConnectionInProgress=false;
    static long connectStartTime=0;
    
    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, which
     * Android runs on the main thread, so DISCOVERY_DONE from checkWiDi's worker thread is handled
     * there.
     */
    public Handler handler=new Handler()
    {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what==DISCOVERY_DONE && p2pReceiver!=null)
			{
				if (System.currentTimeMillis() - reconnectTime > RECONNECTION_DELAY)
				{
					p2pList=new ArrayList<Object>();
					Iterator<WifiP2pDevice> iterator= (((P2PReceiver)p2pReceiver).peers).iterator();
					if ((((P2PReceiver)p2pReceiver).peers.size())>0)
					{
						while (iterator.hasNext())
						{
							WifiP2pDevice device=iterator.next();
							// Peers are kept by substring match on their device name, either
							// against specificPrinter or against the fixed brand strings.
							if (specificPrinter!=null)
							{
								if (device.deviceName.contains(specificPrinter))
								{
										p2pList.add(device);
								}
							}
							else
								if (device.deviceName.contains(brandName) || device.deviceName.contains("Pickit") || device.deviceName.contains("Cube") || device.deviceName.contains("Kodak")
										|| device.deviceName.contains("SkyMall") || device.deviceName.contains("ePrie"))
								{
										p2pList.add(device);
								}
						}
					}
					
					//Check to connect to device
					if (p2pList.size()==1)
					{
						WifiP2pDevice device=(WifiP2pDevice) p2pList.get(0);
						startConnection(device);
					}
				}
			}
			else if (msg.what==WIDI_CONNECTED || msg.what==WIDI_NOTCONNECTED)
			{
				// Either outcome empties both lists and sets doCheckForDevices so the discovery
				// thread scans on its next pass.
				p2pList.clear();
				synchronized (availableDevices) {
					availableDevices.clear();
				}
				
				widiConnectionInProgress=false;
				
				doCheckForDevices=true;
				
				if (msg.what==WIDI_NOTCONNECTED && reconnectTime>=0)
					reconnectTime=System.currentTimeMillis();
				else
					reconnectTime=0;
				
				if (msg.what==WIDI_CONNECTED)
				{
					widiConnected=true;
				}
				else
				{
					widiConnected=false;
				}
			}
			else if (msg.what==WIDI_CANCELLED)
			{
				widiConnected=false;
				p2pList.clear();
				synchronized (availableDevices) {
					availableDevices.clear();
				}
				widiConnectionInProgress=false;
			}
				
			
		}
    	
    };
    
    
    /**
     * Filled in onCreate before createP2PReceiver registers it; later re-creations reuse the same
     * filter.
     */
    private final IntentFilter intentFilter = new IntentFilter();
    
    /**
     * Sends each listener an empty message while still holding the list lock.
     */
    public static void resetDevices()
    {
    	synchronized (availableDevices) {
			availableDevices.clear();
			
			//Update all the listeners
			for (Handler h:deviceListChangedHandlers)
			{
				h.sendEmptyMessage(0);
			}
		}
    }
    
    public boolean checkInProgress=false;
    public boolean doCheckForDevices=true;
    /**
     * Scans the Wi-Fi network and, when a Wi-Fi Direct group exists, its group owner, on two
     * threads joined before merging. Group-owner results are added first as WIDI entries, and
     * network results only while widiConnected is false. The first entry's type is then stored,
     * sales tracking may start, stale entries are aged out and listeners told. checkInProgress
     * keeps the discovery loop from starting overlapping runs.
     */
    public void checkForDevices ()
    {
    	
    	try
		{
			if (disableWifiWidi)
				return;
			
			
			Log.d("test","checkForDevices");
			checkInProgress=true;

    		// Separate WiFiHandler instances let each scan thread fill its own printer lists.
    		final WiFiHandler networkHandler=new WiFiHandler((WifiManager) p2pService.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
	    	final WiFiHandler groupOwnerHandler=new WiFiHandler((WifiManager) p2pService.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
	    	
					Thread networkScan=new Thread(new Runnable() {
						
						@Override
						public void run() {
							try
							{
								networkHandler.start(p2pService, null);
							}
							catch (Exception ex){}
							catch (Error e){}
						}
					});
					
					Thread groupOwnerScan=new Thread(new Runnable() {
						
						@Override
						public void run() {
							try
							{
								if (p2pReceiver!=null)
						    	{
						    		if (widiConnectionInProgress)
						    		{
						    			// A connect still pending after CONNECTION_TIMEOUT (30000
						    			// ms) is cancelled; no group-owner scan is made while one
						    			// is pending.
						    			if ((System.currentTimeMillis() - connectStartTime) > CONNECTION_TIMEOUT)
								        {
							        		((P2PReceiver) p2pReceiver).cancelConnect();
								        }
						    		}
						    		else
						    		{
						    			if ((((P2PReceiver)p2pReceiver).getGroupOwnerAddress())!=null)
								    	{
								    		groupOwnerHandler.start(p2pService,((P2PReceiver) p2pReceiver).getGroupOwnerAddress());
								    	}
						    		}
						    		
						    	}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
							catch (Error e){}
						}
					});
					networkScan.start();
					groupOwnerScan.start();
					networkScan.join();
					groupOwnerScan.join();
	    	
	    	
	    	synchronized (availableDevices) {
		    	addDevicesFromWiFiHandler(groupOwnerHandler,true);
		    	if (availableDevices.size()<0 || !widiConnected)//Give preference to widi
		    		addDevicesFromWiFiHandler(networkHandler,false);    		
			}
	    	
	    	// Entries are appended, so index 0 is the oldest surviving entry, and its type becomes
	    	// the current printer type.
	    	if (availableDevices.size()>0)
	    	{
	    		//Update the printer type
	    		PrinterDevice device=availableDevices.get(0);
	    		Constants.currentPrinterType=device.deviceType;
	    		
	    		//Store the printer type
		        SharedPreferences settings= getSharedPreferences(Constants.PRINTER_TYPE_PREFS, Context.MODE_PRIVATE);
		        
		        SharedPreferences.Editor edit=settings.edit();
		        edit.putInt(Constants.PRINTER_TYPE_PREFS, device.deviceType);
		        // commit writes synchronously; from the discovery loop this runs on the discovery
		        // thread.
		        edit.commit();
	    		
		     // Save sales information to Yupix	        
	        	if (sendYupixSalesTrack && lastYupixSalesMac!=device.deviceName)
				{
	        		SharedPreferences yupixPref1=getApplicationContext().getSharedPreferences(SalesTrackService.sharedPrefsName,MODE_PRIVATE);
	        		if (!yupixPref1.getBoolean(SalesTrackService.salesTrackBoolean, false))
					{
					lastYupixSalesMac=device.deviceName;
					String mac=device.deviceName.substring(device.deviceName.length() - 4);
					Intent msgIntent = new Intent(getApplicationContext(),SalesTrackService.class);
					msgIntent.putExtra("MacId", mac);
					getApplicationContext().startService(msgIntent);
	
					}
				}  
	    		
	    	}
	    	else
	    	{
	    		//Resend cached sales information
	    		SharedPreferences yupixPref1=getApplicationContext().getSharedPreferences(SalesTrackService.sharedPrefsName,MODE_PRIVATE);
				// With no devices listed, a stored salesTrackBoolean of true turns
				// sendYupixSalesTrack off; otherwise a cached string makes SalesTrackService start
				// with no extras.
				if (sendYupixSalesTrack)
				{
					yupixPref1=getApplicationContext().getSharedPreferences(SalesTrackService.sharedPrefsName,MODE_PRIVATE);
					if (yupixPref1.getBoolean(SalesTrackService.salesTrackBoolean, false))
					{
						sendYupixSalesTrack=false;
					}
					else
					{
						String str=yupixPref1.getString(SalesTrackService.cachedSalesTrackString,null);
						if (str!=null)
						{
		        			Intent msgIntent = new Intent(getApplicationContext(),SalesTrackService.class);
		        			getApplicationContext().startService(msgIntent);
						}
					}
				}
	    	}
	    	
	    	//Remove devices that didn't reply
	    	correctDeviceList();
    	
    	//Update all the listeners
        Iterator<Handler> iterator=deviceListChangedHandlers.iterator();
        // Listeners only get an empty message with what 0 and must read availableDevices
        // themselves.
        while (iterator.hasNext())
        {
        	Handler handler=iterator.next();
        	handler.sendEmptyMessage(0);
        }
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    	
    	// Set after the catch, so an exception does not leave the discovery loop skipping checks.
    	checkInProgress=false;
    }
    
    /**
     * Registered handlers get an empty message after each discovery pass, each Bluetooth rebuild
     * and each reset.
     */
    public static void registerDeviceListChangeHandler(Handler handler)
    {
    	if (!deviceListChangedHandlers.contains(handler))
    		deviceListChangedHandlers.add(handler);
    }
    
/**
 * A single handler, replaced on each register; checkForBTDevices sends it an empty message when a
 * connected Bluetooth device is listed.
 */
private static Handler deviceButtonHandler;
    
    public static void registerDeviceButtonHandler(Handler handler)
    {
    	deviceButtonHandler = handler;
    }
   
    public static void unRegisterDeviceListChangeHandler(Handler handler)
    {
    	deviceListChangedHandlers.remove(handler);
    }
    
    public static void registerNFCTapHandler(Handler handler)
    {
    	synchronized (nfcTapHandlers) {
    		nfcTapHandlers.add(handler);
		}
    }
    
    public static void unRegisterNFCTapHandler(Handler handler)
    {
    	synchronized (nfcTapHandlers) {
    		nfcTapHandlers.remove(handler);
		}
    }
    

	
    /**
     * 
     * Provide this method for a dirty (hardcoded) brand name
     * 
     */
    public static void changeSpecificPrinter(String newPrinter)
    {
    	try
		{
    		// Passing null restores the brand-name filter in handler.
    		specificPrinter=newPrinter;
		}
		catch (Exception ignored)
		{
		}
    }
    
    
    /**
     * Returns -1 when DeviceButtonListener is not active or the lookup throws; the version is read
     * from a static PrintController field.
     */
    public static int getFirmwareMajorVersion()
    {
    	try
		{
    		if (DeviceButtonListener.isActive())
    		{
    			DeviceButtonListener.getPrintController();
    			
        		return PrintController.firmwareMajorVersion;
    		}
		}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	
		return -1;
    }
    
    /**
     * Same pattern as getFirmwareMajorVersion, reading the minor version.
     */
    public static int getFirmwareMinorVersion()
    {
    	try
		{
    		if (DeviceButtonListener.isActive())
    		{
    			DeviceButtonListener.getPrintController();
    			
        		return PrintController.firmwareMinorVersion;
    		}
		}
    	catch (Exception ex) {
    		ex.printStackTrace();
		}
		return -1;
    	
    }
    
    /**
     * Same pattern, returning -1 when no controller is active.
     */
    public static int getPrinterType()
    {
    	try
		{
    		if (DeviceButtonListener.isActive())
    		{
    			DeviceButtonListener.getPrintController();
    			
        		return PrintController.printerType;
    		}
		}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	} 	
    	
		return -1;
    }
	
	
    /**
     * Sets doGetStats on the active PrintController and sleeps 1 ms per round, for up to 2000
     * rounds, until pc.stats is non-null. It then takes that value and clears the field, so the
     * next call waits for fresh stats. Returns null on timeout, when the listener is inactive or
     * on an exception, and blocks the calling thread meanwhile.
     */
    public static PrinterStats getStats()
    {
    	PrinterStats stats=null;
    	try
		{
    		if (DeviceButtonListener.isActive())
    		{
    			PrintController pc=DeviceButtonListener.getPrintController();
    			pc.doGetStats=1;
    			int time=2000;
    			do
    			{
    				time--;
    				Thread.sleep(1);
    			}
    			while (pc.stats==null && time > 0);
    			
    			stats=pc.stats;
    			pc.stats=null;
    			
        		return stats;
    		}
		}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	} 	
    	
		return stats;
    }
    
	/**
	 * Read in onCreate to register accessory permission and on each discovery pass.
	 */
	public static boolean useAccessoryMode=true;//By default. If true, the service will act as an accessory
	/**
	 * Defaults to true; it must be false before onCreate for the intent filter to be filled, and
	 * it is checked again on each pass.
	 */
	public static boolean disableWifiWidi=true;
	public static boolean useBluetoothMode=false;
	
	public static BTHandler btHandler = null;
	public static boolean appInitializationDone = false;
	
	
	public static boolean sendYupixSalesTrack=false;
	/**
	 * Holds the device name last passed to SalesTrackService.
	 */
	static String lastYupixSalesMac = null;
    
    /**
     * Each pass while the app is active: recreate the receiver if needed; when a check is due,
     * poll USB accessories, and if none is running run WiDi discovery, the Wi-Fi scan and the
     * Bluetooth check. When the app is inactive, the receiver is torn down and an active
     * DeviceButtonListener may be stopped. Every pass ends with a 500 ms sleep.
     */
    public class DeviceDiscoveryThread extends Thread
    {
    	@Override
    	public void run() {
    		// Every second active pass re-arms doCheckForDevices, so network checks happen at most
    		// every other pass.
    		int count=0;
    		while (serviceActive) {
    			boolean sleep=false;
    			
    			if (PickitApplication.stillActive())
				{
    				if (p2pReceiver==null && !disableWifiWidi)
    					createP2PReceiver();
    				
    				
				if (doCheckForDevices)
    			{
    				if (useAccessoryMode)
    				{
    					AccessoryHandler.checkAccessories(p2pService, true);
    					// While an accessory runs, the list is replaced by one USB entry named
    					// from R.string.connected, and the connected type switches to
    					// PRINTER_TYPE_DOCK if it differs.
    					if (AccessoryHandler.running())
    					{
    						synchronized (availableDevices) {
    							
    							try {
	    							availableDevices.clear();
	    							PrinterDevice d=new PrinterDevice();
	    							// If getLocalHost throws, the catch leaves the list empty for
	    							// this pass.
	    							d.address=InetAddress.getLocalHost();
	    							d.deviceName=P2PService.this.getApplicationContext().getString(R.string.connected);
	    							d.connectionType=CONNECTION_TYPE_USB;
	    							d.deviceType=Constants.PRINTER_TYPE_DOCK;
	    							d.p2pDevice=null;
	    							d.batteryLevel=800;//Unknown
	    							d.life=0;
	    							
	    							if (Constants.currentPrinterType!=d.deviceType)
	    								Constants.setConnectedPrinterType(d.deviceType);
	    							
	    							availableDevices.add(d);
    							} catch (Exception e) {}
    						}
    					}
    					// The fresh USB entry goes from life 0 to 1 and stays; once the accessory
    					// stops, the next pass raises it to 2 and removes it.
    					correctDeviceList();
    					for (Handler h:deviceListChangedHandlers)
		    			{
		    				h.sendEmptyMessage(0);
		    			}
    					
    					try {
    						Thread.sleep(2000);//Give it some time
    					} catch (Exception e) {}
    				}
    				// Network paths run only while no accessory is active, and they clear
    				// doCheckForDevices so the next check waits for the count below to re-arm it.
    				if (!AccessoryHandler.running())
    				{
        				if (!disableWifiWidi)
        				{
        					if (firstTime>5)
        						checkWiDi();
        					else
        						firstTime++;
        				}
        				
				    	doCheckForDevices=false;
				    	
				    	try {
				    		// Skipped while a checkForDevices run is still marked in progress.
				    		if (!checkInProgress)
							{
				    			if (!disableWifiWidi)
				    				p2pService.checkForDevices();
				    			
								if (useBluetoothMode)
								{
									checkForBTDevices();
								}
							}
						} 
				    	catch (Exception e) {}
    				}
				    }
			    	
			    	count++;
			    	if (count > 1)
			    	{
			    		count=0;

			    		doCheckForDevices=true;
			    	}
			}
			else
			{
				// Resetting firstTime delays WiDi discovery again once the app is active.
				firstTime=0;
				if (p2pReceiver!=null && !PickitApplication.stillActive())
		    	{
					destroyP2PReceiver();
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    	}
				
				// Stops an active DeviceButtonListener when the app is inactive and no print is
				// running; this needs an existing btHandler.
				if (btHandler!=null && !PickitApplication.stillActive() && !PrintService.printInProgress())
				{
					Log.d("test", "Pickit app not active?");
					try
					{
						
						if (DeviceButtonListener.isActive())
						{
							DeviceButtonListener.forceStop();
						}
						
					}
					catch (Exception e) {
					}
				}
			}
    			
    			
    			if (!sleep)
    			{
    				try {
						Thread.sleep(500);//On normal operation
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    			}
    		}
    	}
    	
    }
    
    /**
     * On API 21 and above, requests a Wi-Fi network and binds the whole process to the first one
     * offered, with bindProcessToNetwork on 23 and above or setProcessDefaultNetwork before that.
     * New sockets then use Wi-Fi even when mobile data is the default route. The callback
     * unregisters itself; PickitApplication.currentActivity must be set, and exceptions are
     * swallowed.
     */
    public static void checkWiFiOverData()
    {
    	
    		Log.d("test", "Switching network mode");
    		
    		try
    		{
    			if (PickitApplication.currentActivity!=null)
    			{
	    		     if (android.os.Build.VERSION.SDK_INT >= 21)
	    		     {
	    		        final ConnectivityManager manager = (ConnectivityManager) PickitApplication.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    		        final NetworkRequest.Builder builder = new NetworkRequest.Builder();
	    		         builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
	    		        
	    		        manager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
	    		            @Override
	    		            public void onAvailable(Network network) {
	    		                if (android.os.Build.VERSION.SDK_INT >= 23) {
	    		                    manager.bindProcessToNetwork(network);
	    		                } else {
	    		                    //noinspection deprecation
	    		                    ConnectivityManager.setProcessDefaultNetwork(network);
	    		                }
	    		                manager.unregisterNetworkCallback(this);        
	    		            }
	    		        });
	    		    }    
    			}    			
    		}
    		catch (Exception ex) {}
    }
    
    /**
     * Binds to null, returning the process to the system default network, with the same API-level
     * split as checkWiFiOverData.
     */
    public static void resetWifiOverData()
    {
    	try
    	{
    		if (PickitApplication.currentActivity!=null)
    		{
	    		if (android.os.Build.VERSION.SDK_INT >= 23)
	    		{
	    			((ConnectivityManager) PickitApplication.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).bindProcessToNetwork(null);
	    		}
	    		else if (android.os.Build.VERSION.SDK_INT >= 21)
	    		{
	    			ConnectivityManager.setProcessDefaultNetwork(null);
	    		}
    		}
    	}
    	catch (Exception ex) {}
    }
  
    
    /**
     * With no active controller and the print service idle, drops old Bluetooth entries, lets
     * btHandler try to connect and, if a device is connected, replaces the list with it and
     * notifies deviceButtonHandler. Otherwise it rebuilds the list from the connected device,
     * reading type and battery from PrintController, and notifies listeners. Exceptions are
     * swallowed, including a null connected device in the second branch.
     */
    public void checkForBTDevices()
    {
    	try
    	{
	    	if (btHandler==null)
	    		btHandler=BTHandler.getBtHandler(this);
	    	
	    	if (!DeviceButtonListener.isActive() && !PrintService.isBusy())
			{
				if (availableDevices.size()>0)
				{
					//Remove previously listed bluetooth devices
					Iterator<PrinterDevice> deviceIterator=availableDevices.iterator();
					while (deviceIterator.hasNext())
					{
						if (deviceIterator.next().connectionType==CONNECTION_TYPE_BT)
							deviceIterator.remove();
					}
				}
				btHandler.checkAndConnectToDevice();
				

				BluetoothDevice currentPairedDevice=btHandler.getConnectedBluetoothDevice();
				if (currentPairedDevice!=null)
				{
					widiConnectionInProgress=false;

					synchronized (availableDevices) {
						// Other transports' entries are dropped while a Bluetooth device is
						// connected.
						availableDevices.clear();//Remove other devices
						
						PrinterDevice printerDevice=new PrinterDevice();
						printerDevice.bluetoothDevice=currentPairedDevice;
						printerDevice.deviceName=currentPairedDevice.getName();
						printerDevice.connectionType=CONNECTION_TYPE_BT;
						printerDevice.deviceType=Constants.currentPrinterType;
						printerDevice.p2pDevice=null;
						printerDevice.batteryLevel=800;//Unknown
						printerDevice.life=0;
						availableDevices.add(printerDevice);
						
						// The new entry goes from life 0 to 1, so it stays listed.
						correctDeviceList();
						
						if (Constants.currentPrinterType!=printerDevice.deviceType)
							Constants.setConnectedPrinterType(printerDevice.deviceType);
						
						if (deviceButtonHandler!=null) {
							Log.d("test","P2PService: DeviceButtonListener.sendEmptyMessage");
							deviceButtonHandler.sendEmptyMessage(0);
						}
						
	
					}
				}
				
			}
			else {
				synchronized (availableDevices) {
					BluetoothDevice currentPairedDevice=btHandler.getConnectedBluetoothDevice();
					
					availableDevices.clear();
					PrinterDevice printerDevice=new PrinterDevice();
					printerDevice.bluetoothDevice=currentPairedDevice;
					printerDevice.deviceName=currentPairedDevice.getName();
					printerDevice.connectionType=CONNECTION_TYPE_BT;
					DeviceButtonListener.getPrintController();
					printerDevice.deviceType=PrintController.printerType;
					printerDevice.p2pDevice=null;
					DeviceButtonListener.getPrintController();
					// Battery comes from the controller here, whereas the first branch stores 800.
					printerDevice.batteryLevel=PrintController.batteryLevel;
					printerDevice.life=0;
					availableDevices.add(printerDevice);
					
					correctDeviceList();
					
					if (Constants.currentPrinterType!=printerDevice.deviceType)
						Constants.setConnectedPrinterType(printerDevice.deviceType);
					
					Iterator<Handler> iterator=deviceListChangedHandlers.iterator();
					while (iterator.hasNext())
					{
						Handler handler=iterator.next();
						handler.sendEmptyMessage(0);
					}
					

				}
			}
    	}
    	catch (Exception ex) {
		}
    	
    	
    }
    
    
}
