/*
 * Static entry points for permission checks and file-drive mapping; every method forwards its
 * arguments unchanged to the shared Adapter.S_INSTANCE and returns its result, so that instance
 * must exist before any call.
 */
package com.galrara.midp.runtime;

//
// Functions for checking and requesting permission for various actions
//
public final class Security
{
	//
	// Check whether the current midlet has permission to use the given URI
	//
	public static void ensureConnectionAccess( final String aURI )
	{
		Adapter.S_INSTANCE.ensureConnectionAccess( aURI );
	}

	/**
	 * A denial reaches the caller as the SecurityException declared here, which propagates
	 * straight through from the adapter.
	 */
	public static void ensureConnectionPermission( final String aURI, final String aPermission,
		final String aOperation, final String[] aParams ) throws SecurityException
	{
		Adapter.S_INSTANCE.ensureConnectionPermission( aURI, aPermission, aOperation, aParams );
	}
	
	public static void ensurePermission( final String aPermission, final String aOperation,
		final String[] aParams ) throws SecurityException
	{
		Adapter.S_INSTANCE.ensurePermission( aPermission, aOperation, aParams );
	}

	//
	// File permissions
	//
	public static int driveForRoot( final String aRoot )
	{
		return Adapter.S_INSTANCE.driveForRoot( aRoot );
	}

	public static boolean driveAccessible( final int aDrive )
	{
		return Adapter.S_INSTANCE.driveAccessible( aDrive );
	}

	public static String rootForDrive( final int aDrive )
	{
		return Adapter.S_INSTANCE.rootForDrive( aDrive );
	}

	/**
	 * The access code is whatever the adapter returns, passed through without interpretation.
	 */
	public static int pathAccess( final int aDrive, final String aPath )
	{
		return Adapter.S_INSTANCE.pathAccess( aDrive, aPath );
	}

	public static String[] rootDirectoryList( final int aDrive )
	{
		return Adapter.S_INSTANCE.rootDirectoryList( aDrive );
	}

	public static String mapPath( final int aDrive, final String aPath )
	{
		return Adapter.S_INSTANCE.mapPath( aDrive, aPath );
	}
}
