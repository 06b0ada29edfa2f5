package com.peldarel.skyfi;

import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Listens on UDP port 55222 for 110-byte device announcements and reports each sender's serial and
 * IP to the caller until DoShutdown.
 */
class TBroadcastMonitorRunnable implements Runnable
{

	private final int MONITOR_UDP_BROADCAST_PORT = 55222;
	private final int MONITOR_UDP_BROADCAST_SIZE_BYTES = 110;
	
	private volatile boolean fAmRunning = false;
    DatagramSocket udp_socket_mon = null;
    final TCheckConnectionOptions fCaller;
    final WifiManager setup_wifi;
    
    private WifiManager.MulticastLock broadcastLock = null;
    
    
	private void LogMsg( String msg )
	{
		  System.out.println( "!!!!!MonitorLocalDevices:" + msg );
	} // method
	
	TBroadcastMonitorRunnable( WifiManager thisWifi, TCheckConnectionOptions theCaller)
	{
		super();
		// store parameter for later use
		setup_wifi = thisWifi;
		fCaller = theCaller;
	}	
	
	
	/**
	 * Returns true when this pass should only wait: no WifiManager, or lock creation failed.
	 * Returns false once the lock is held.
	 */
	private boolean Setup_BroadcastLock()
	{
		boolean fRet = false;
		
		try
		{
			if( broadcastLock == null )
			{
				if( setup_wifi == null )
				{
					fCaller.ErrMsg_Set( "Not setup yet..." );
					// Together with the sleep in run(), this retries about every two seconds.
					Thread.sleep( 1000 );
					fRet = true;
				} // if
				else
				{
					// Allow broadcast packets to be received
					broadcastLock = setup_wifi.createMulticastLock( "Peldarel_DeviceWatch" );
					broadcastLock.acquire();
				}
			} // if..
		}
		catch( Exception e )
		{
			// Cleared so the next pass tries to create the lock again.
			broadcastLock = null;
			LogMsg( "Failure-SetupBroadcastLock" );
			fRet = true;
		} // try..			
		return( fRet );
	} // method 
	
	
	/**
	 * Returns true on the pass that opens the socket or fails to, so run() sleeps once more before
	 * the first receive or the next try; later passes return false.
	 */
	private boolean Setup_UDP_Port()
	{
		boolean fRet = false;

		if( udp_socket_mon == null )
		{
			LogMsg( "Setup_UDP_Port(): Doing it" );
			
			try
			{
				// Small delay!
				Thread.sleep(1000);
				
				LogMsg( "Opening UDP port " + String.valueOf( MONITOR_UDP_BROADCAST_PORT ) );
		
				udp_socket_mon = new DatagramSocket( MONITOR_UDP_BROADCAST_PORT );
				
				// We managed to set it up.. Nice!
				fRet = true;
			} // try
			catch( Exception e )
			{
				fCaller.ErrMsg_Set( e.getMessage() );
				LogMsg( "*** Unable to open port:" + e.getMessage() );
				udp_socket_mon = null;
				fRet = true;
			} // try..
		} // if..
		
		return( fRet );
	} // method
    
	private boolean Setup_Ports()
	{
		// Short-circuit: the socket is not opened while the lock step returns true.
		return( Setup_BroadcastLock() || Setup_UDP_Port() );
	} // method	
    
	private void Shutdown_Ports()
	{
		LogMsg( "Shutdown_Ports" );

		// The null checks let this run twice, from DoShutdown and at the end of run().
		if( broadcastLock != null )
		{
			broadcastLock.release();
			broadcastLock = null;
		}
		if( udp_socket_mon != null )
		{
			udp_socket_mon.close();
			udp_socket_mon = null;
		} // if..
		
	} // method
	
	/**
	 * Closing the socket makes a blocked receive() throw, so the loop wakes and sees fAmRunning
	 * false.
	 */
	public void DoShutdown()
	{
		LogMsg( "Shutdown Connection Monitor" );
		fAmRunning = false;
		Shutdown_Ports();
	} // method
	
    @Override
	public void run()
	{
    	// UDP broadcast monitoring stuff...
    	
    	try
    	{
	    	LogMsg( "Starting Thread"  );
	    	
	    	fAmRunning = true;
			while( fAmRunning )
			{
				try
				{
					// Setup broadcast lock - and UDP socket ready to listen
					if( Setup_Ports() )
					{
						Thread.sleep( 1000 );
					}
					else
					{
						// We have the settings
						try
						{
							LogMsg( "Waiting for UDP broadcast on port " + String.valueOf( MONITOR_UDP_BROADCAST_PORT ) );
							// Buffer to store the broadcast message.
							byte[] recvBuf = new byte[ MONITOR_UDP_BROADCAST_SIZE_BYTES ];
							// Packet to receive the broadcast.
							DatagramPacket dp = new DatagramPacket( recvBuf, recvBuf.length );
							
							// No error messages.. 
							fCaller.ErrMsg_Clr();
							
							// We wait for a recieve...
							udp_socket_mon.receive( dp );
							
							// Get the packet length, and senders IP address
							
							int iLen = dp.getLength();
							String senderIP = dp.getAddress().getHostAddress();
									
							// Shorter datagrams are logged and dropped.
							if( iLen == MONITOR_UDP_BROADCAST_SIZE_BYTES )
							{
								String DeviceSerialNo = "";
								
								// The serial is at most 32 bytes from offset 60 and ends at the
								// first zero byte. Bytes outside 32..127 are skipped, including
								// the negative values that signed bytes give for 0x80 and above.
								for( int i=0; i<32; i++)
								{
									int idx = i +60; // offset to the name field
									// Extract the byte from the array
									int iByte = recvBuf[idx];

									if( iByte == 0 ) break;
									else 
									{
										if( (iByte >= 32) && (iByte <= 127 ) )
										{
											// Append..
											DeviceSerialNo = DeviceSerialNo + (char)iByte;
										} // if..
									}
								} // for
								
								fCaller.Add_A_Found_Device( DeviceSerialNo, senderIP );								
							} // if..
							else
							{
								LogMsg( "Discarding data from `" + senderIP + "`. Received " + dp.getLength() + " bytes." );
							}
							
						} // try 
						catch( Exception e )
						{
							fCaller.ErrMsg_Set( "An error (" + e.getMessage() + ") occurred." );
						} 
						
					} // if
				} // try
				catch( Exception e )
				{
					// Tells a stop request apart from a real failure.
					if( fAmRunning )
					{
						fCaller.ErrMsg_Set( "Unable to monitor devices due to an error:" + e.getMessage() );
					}
					else
					{
						fCaller.ErrMsg_Set( "Request to stop running - Exception Trapped" );
					}
				} // try..		

			} // Loop..
			
			LogMsg( "Thread Ending" );
    	} // try
    	catch( Exception e )
    	{
    		if( fAmRunning )
    		{
    			fCaller.ErrMsg_Set( "Unable to monitor devices due to a fatal error:" + e.getMessage() );
    		}
    		else
    		{
    			fCaller.ErrMsg_Set( "Request to stop running - Exception Trapped" );
    		}
    		
    	} // try..
    	// Runs after the loop ends or a fatal error, so the lock and socket are released either
    	// way.
    	Shutdown_Ports();
		
		
	} // method
    
}
