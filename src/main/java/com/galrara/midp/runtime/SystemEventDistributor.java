package com.galrara.midp.runtime;

import com.galrara.j2me.midp.runtimeV2.LegacyPluginAdapter;
import com.galrara.j2me.midp.runtimeV2.LegacyPluginAdapterListener;

import java.util.Vector;

//
// Mechanism for receiving event notifications from Symbian system The distributor receives all
// notifications for all plugins and for all MIDlets.  It is responsible for sending them to the
// various listeners
//	
public final class SystemEventDistributor implements LegacyPluginAdapterListener
{
	//
	// Add an event listener to the appropriate chain for this MIDlet.  We first add the MIDlet
	// itself to the list and add the event listener to that
	//
	public synchronized void addEventListener( final String aPluginName, final int aMIDletOrdinal,
		final SystemEventListener aEventListener )
	{
		getMIDletListener( aMIDletOrdinal ).add( aPluginName, aEventListener );
	}

	//
	// Remove the event listener from the appropriate chain for this MIDlet
	//
	public synchronized void removeEventListener( final String aPluginName, final int aMIDletOrdinal )
	{
		getMIDletListener( aMIDletOrdinal ).remove( aPluginName );
	}

	//
	// Allocate an event
	//
	public SystemEvent createEvent( final String aPluginName ) throws Exception
	{
		System.out.println( "SystemEventDistributor.createEvent(" + aPluginName + ")" );
		
		// We return a low-level record of the event
		return new SystemEvent( aPluginName );
	}

	//
	// Unallocate an event
	//
	public void destroyEvent( final SystemEvent aEvent ) { }

	//
	// Send it to Symbian
	//
	public void sendEvent( final SystemEvent aEvent ) throws Exception
	{
		System.out.println( "SystemEventDistributor.sendEvent(...)" );
		
		// The plugin name set at creation chooses where the adapter sends the event; the
		// marshalled bytes carry only the key-value pairs.
		iAdapter.send( aEvent.getPluginName( ), aEvent.marshall( ) );
	}

	//
	// Process an event delivered by the adapter
	//
	public void event( byte[] aRawEvent )
	{
		System.out.println( "SystemEventDistributor.event(...)" );
		// Every failure, including a corrupt event or a missing EventType or MIDletID, is printed
		// and dropped so nothing is thrown back to the adapter.
		try
		{
			// Make an event from the byte array that we have been given
			SystemEvent event = new SystemEvent( );
			event.unmarshall( aRawEvent );
			
			// Get the target plugin name
			String pluginName = event.getString( "EventType" );
			
			// Get the MIDlet ID
			int midletId = event.getInt( "MIDletID" );
			
			// Dump the ids
			System.out.println( "pluginName == " + pluginName );
			System.out.println( "midletId   == " + midletId );

			// Find the right listener for this MIDlet
			MIDletSystemEventListener msel = getMIDletListener( midletId );
			System.out.println( "msel == " + msel );
			if( msel  != null )
			{
				// There is a MIDLet listener.  Now see if a plugin listener has been registered
				// for it
				SystemEventListener sel = msel.get( pluginName );
				System.out.println( "sel == " + sel );
				
				// Route the event to the listener
				if( sel != null )
				{
					// Set the current Event Queue
					if (iAdapter.setCurrentMIDlet(midletId))
					{
					}
					
					// Go!
					sel.handleEvent( event );
				}
			}
		}
		catch( Throwable th )
		{
			th.printStackTrace( );
		}
	}
	
	//
	// Constructor.  Needs to be provided with an adaptor, and registers itself as its listener
	//
	SystemEventDistributor( final LegacyPluginAdapter theAdapter )
	{
		iAdapter = theAdapter;
		iMIDletListeners = new Vector( );
		// Registers this object with the adapter while the constructor is still running, after the
		// fields are set, so incoming events find the list already created.
		iAdapter.setListener( this );
	}

	//
	// Find the listener for the MIDlet with this ordinal.  If there is none, a new one is created
	// and saved
	//
	synchronized MIDletSystemEventListener getMIDletListener( final int aOrdinal )
	{
		// Look for one with this ordinal value
		int size = iMIDletListeners.size( );
		// A linear search by ordinal; each ordinal has at most one entry because new entries are
		// only added after a search fails.
		for( int i = 0 ; i < size ; i++ )
		{
			MIDletSystemEventListener listener = (MIDletSystemEventListener)iMIDletListeners.elementAt( i );
			if( listener.getOrdinal( ) == aOrdinal )
			{
				return listener;
			}
		}
		
		// Not found.  Make a new one AND save it.  It is the caller's responsibility to populate it
		MIDletSystemEventListener listener = new MIDletSystemEventListener( aOrdinal );
		iMIDletListeners.addElement( listener );
		return listener;
	}

	//
	// Data members
	//
	private LegacyPluginAdapter			iAdapter;						// Native bridge
	private Vector						iMIDletListeners;				// List of listners
}
