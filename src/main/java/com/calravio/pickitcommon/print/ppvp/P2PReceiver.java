/*
 * Drives Wi-Fi Direct discovery and connection, and receives the system's P2P broadcasts.
 * startDiscovery starts discovery or asks for peers; the peer-list listener fills peers and clears
 * the discovery flag that callers poll. startConnect joins a device as client. Connection-change
 * broadcasts then post WIDI_CONNECTED or WIDI_NOTCONNECTED to P2PService's handler and request
 * connection info, whose callback stores the group owner address. destroy and disconnect drop
 * manager and channel, and onReceive rebuilds them when a broadcast arrives without them.
 */
package com.calravio.pickitcommon.print.ppvp;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A BroadcastReceiver that notifies of important Wi-Fi p2p events.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class P2PReceiver extends BroadcastReceiver implements WifiP2pManager.ConnectionInfoListener {
 
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    /**
     * Replaced in full by each peer-list result, and cleared when discovery fails.
     */
    List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
    /**
     * While set, peers-changed broadcasts don't refresh the peer list.
     */
    private boolean connectionInProgress = false;
    private boolean discoveryInProgress = false;
    private boolean discoveryStarted = false;    
 
    /**
     * Marks discovery done only once an actual list arrives.
     */
    private WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {
      @Override
      public void onPeersAvailable(WifiP2pDeviceList peerList) {

          peers.clear();
          peers.addAll(peerList.getDeviceList());
          discoveryInProgress = false;        
      }
    };
    /**
     * Cleared on every connection change, and set only when this device is a client in a formed
     * group.
     */
    private InetAddress groupOwnerAddress;

    /**
     * Built on the main looper, so the manager's callbacks run on the main thread.
     */
    public P2PReceiver(Context context) {
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        channel = manager.initialize(context, context.getMainLooper(), null); 
    }
    
	/**
	 * True from startDiscovery until a peer list arrives or discovery fails.
	 */
	public boolean getDiscoveryStatus() {
		return discoveryInProgress;
	}

	public boolean isConnectionInProgress()
	{
		return connectionInProgress;
	}

	public InetAddress getGroupOwnerAddress()
	{
		return groupOwnerAddress;
	}

	/**
	 * Both outcomes drop manager and channel, so a later onReceive builds them again.
	 */
	public void destroy() {	
		if(manager != null && channel != null) {
			manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
			  @Override
			  public void onSuccess() {
			    manager = null;
			    channel = null;
			  }
			  @Override
			  public void onFailure(int reasonCode) {
			    manager = null;
			    channel = null;
			  }
			});
		}
	}

    /**
     * When discoveryStarted is false a new discovery is requested; otherwise the current peer list
     * is requested directly.
     */
    public void startDiscovery() {	
    	discoveryInProgress = true;
    	if ( !discoveryStarted ) {
	        manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
	            @Override
	            public void onSuccess() {
	            	connectionInProgress = false;
	            }

	            @Override
	            public void onFailure(int reasonCode) {
	            	Log.d("test","WiDi No Peers");
	            	peers.clear();    
	            	discoveryInProgress = false;
	            	connectionInProgress = false;
	            }
	        });
    	} else {
    		if(manager != null) {
    			manager.requestPeers(channel, peerListListener);
    		}
    	}
    }
     
    /**
     * connectionInProgress is cleared only when the framework reports success.
     */
    public void cancelConnect() {
    	Log.d("test","Cancelling connection");
    	
    	manager.cancelConnect(channel,new  WifiP2pManager.ActionListener() {
			  @Override
			  public void onSuccess() {
					connectionInProgress = false;
					// WIDI_CANCELLED is sent whether or not the cancel succeeded.
					P2PService.p2pService.handler.sendEmptyMessage(P2PService.WIDI_CANCELLED);
			  }

			  @Override
			  public void onFailure(int reason) {
				  P2PService.p2pService.handler.sendEmptyMessage(P2PService.WIDI_CANCELLED);
			  }
			});
    }

    /**
     * Uses push-button setup with the lowest group-owner intent. The flag stays set on success
     * until the connection-change broadcast clears it.
     */
    public void startConnect(WifiP2pDevice device) {
	    WifiP2pConfig config = new WifiP2pConfig();
	    config.deviceAddress = device.deviceAddress;
	    config.wps.setup = WpsInfo.PBC;
	    config.groupOwnerIntent =0; // 0 - force client
	    connectionInProgress = true;
	    
	    manager.connect(channel, config, new WifiP2pManager.ActionListener() {

	        @Override
	        public void onSuccess() {
	        }
	
	        @Override
	        public void onFailure(int reason) {
	        	connectionInProgress = false;
	            Log.d("test","WiDi Connect failed");
	        }
	    });
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();        
		Log.d("test","onReceive: "+action);
		
		// Null after destroy or disconnect; rebuilt here so broadcasts can still be handled.
		if (manager == null) {
            manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
            channel = manager.initialize(context, context.getMainLooper(), null);
		}
        
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {        	
            // Skipped while a connection attempt is pending.
            if(!connectionInProgress) {
            	Log.d("test","Requesting new peers...");
             	manager.requestPeers(channel, peerListListener);
            }

        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
        	// Each connection change resets the flag and address; onConnectionInfoAvailable fills
        	// the address again.
        	connectionInProgress = false;
        	groupOwnerAddress = null;
            if (manager == null) {
                return;
            }

            NetworkInfo networkInfo = intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            Log.d("test","WIFI_P2P_CONNECTION_CHANGED_ACTION "+networkInfo);

            if (networkInfo.isConnected()) {

                // We are connected with the other device, request connection
                // info to find group owner IP

                manager.requestConnectionInfo(channel, this);
                // Sent right away, so the handler may see WIDI_CONNECTED before groupOwnerAddress is
                // filled.
                P2PService.p2pService.handler.sendEmptyMessage(P2PService.WIDI_CONNECTED);   

            } else {
                // It's a disconnect
                P2PService.p2pService.handler.sendEmptyMessage(P2PService.WIDI_NOTCONNECTED);
            }

        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
        }
    }
    
    /**
     * When this device owns the group, or no group is formed, the address stays null.
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        groupOwnerAddress = null;
        if ( info.groupFormed && !info.isGroupOwner ) {
        	groupOwnerAddress = info.groupOwnerAddress;
        }
    }

	/**
	 * Drops manager and channel whether or not removal succeeds. The catch covers a call made when
	 * manager is already null.
	 */
	public void disconnect() {
	    try	{
	    	manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
		  @Override
		  public void onSuccess() {
		    manager = null;
		    channel = null;
		  }
		  @Override
		  public void onFailure(int reasonCode) {
		    manager = null;
		    channel = null;
		  }
		});
		} catch (Exception e) {}
	}
}
