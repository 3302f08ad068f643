package com.galrara.j2me.midp.runtimeV2;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Table of Content Handlers indexed by class names and ids.
 */
final class ContentHandlerTable
{

    
    // =========================================================================================
    // private data members
	
    /** Mapping class name to handler id. */
	private Hashtable iClassNameToId;
	/** Mapping handler id to class name. */
    private Hashtable iIdToClassName;
    
    // =========================================================================================
    // constructor methods
    
    /**
     * Constructor.
     */
    ContentHandlerTable(){
        iClassNameToId = new Hashtable();
        iIdToClassName = new Hashtable();
    }

    // =========================================================================================
    // package methods
    
    /**
     * Add new Content Handler. May assume that aID and aClassName non null.
     */
    void addHandler( String aAppID, String aClassName ){
        // Both maps must change together; a lone put would leave the two directions disagreeing.
        iClassNameToId.put( aClassName, aAppID );
        iIdToClassName.put( aAppID, aClassName );
    }

    /**
     * Returns an enumeration of class names.
     */
    Enumeration getClassNames(){
        // The keys come from the class-name map, so each registered class appears once.
        return iClassNameToId.keys();
    }

    /**
     * Returns true if the MIDlet class is registered as a Content Handler.
     */
    boolean isHandlerClass( String aClassName ){
        return toId( aClassName ) != null;
    }

    /**
     * Remove an existing Content Handler. May assume that aID and aClassName non null.
     */
    void removeHandler( String aAppID, String aClassName ){
        // The id is removed as given; if it differs from the id stored for the class, the old
        // reverse entry remains.
        iClassNameToId.remove( aClassName );
        iIdToClassName.remove( aAppID );
    }
  
    /**
     * Assign aID as handler id for the Content Handler with aClassName. May assume 
     * that aID and aClassName are non null.
     */
    void setID( String aClassName, String aID ){
        String currentID = (String) iClassNameToId.get( aClassName );
        // The old id is removed first so a changed id leaves no stale reverse entry; a null
        // current id would make Hashtable throw.
        iIdToClassName.remove( currentID );
        iClassNameToId.put( aClassName, aID );
        iIdToClassName.put( aID, aClassName );
    }

    /**
     * Returns ID associated with MIDlet class name. May assume that aClassName not null.
     */
    String toId( String aClassName ){
        return (String) iClassNameToId.get( aClassName );
    }        

    /**
     * Load Content Handler table with persisted contents, given as "id className;" entries.
     * May assume that aRawHandlerInfo is non null. If aRawHandlerInfo is empty the table
     * is left empty.
     */
    void load( String aRawHandlerInfo ){
        int start = 0;
        // Each entry ends with ';'; text after the last ';' is ignored, e.g. "a1 com.X;b2 com.Y;"
        // gives two entries.
        int end = aRawHandlerInfo.indexOf( ";" );
        while( end != -1 ){
            String idClassNamePair = aRawHandlerInfo.substring( start, end );
            int pos = idClassNamePair.indexOf( " " );
            // An entry without a space gives pos -1 and substring then throws.
            String id = idClassNamePair.substring( 0, pos );
            String className = idClassNamePair.substring( pos + 1 );
            iClassNameToId.put( className, id );
            iIdToClassName.put( id, className );
            start = end + 1;
            end = aRawHandlerInfo.indexOf( ";", start );
        }
    }    
}
