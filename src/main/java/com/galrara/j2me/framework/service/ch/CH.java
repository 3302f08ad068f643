/*
 * Value record for one content handler: its application id, name, version and authority, the
 * applications allowed access, the actions, suffixes and types it handles, and localized action
 * names. The public constructor sets every field, while the package-private no-argument
 * constructor lets Reader create an empty record and assign its fields directly during decoding.
 * The getters return the stored arrays and table themselves, so changes made through them show in
 * the record.
 */
package com.galrara.j2me.framework.service.ch;

public final class CH { 
    String iAppID;
    String iName;
    String iVersion;
    String iAuthority;
    String[] iAccessAllowed;
    String[] iActions;
    String[] iSuffixes;
    String[] iTypes;
    LocalActionNameTable iLocalNames;
    
    public CH(String aAppID, String aName, String aVersion, String aAuthority, String[] aAccessAllowed, String[] aActions, String[] aSuffixes, String[] aTypes, LocalActionNameTable aLocalNames) {
        iAppID = aAppID;
        iName = aName;
        iVersion = aVersion;
        iAuthority = aAuthority;
        iAccessAllowed = aAccessAllowed;
        iActions = aActions;
        iSuffixes = aSuffixes;
        iTypes = aTypes;
        iLocalNames = aLocalNames;
    }
    
    public String getAppID() { return iAppID; }

    public String getAppName() { return iName; }

    public String getAuthority() { return iAuthority; }
    
    public String getVersion() { return iVersion; }
    
    public String[] getAccessAllowed() { return iAccessAllowed; }
    
    public String[] getActions() { return iActions; }

    public String[] getSuffixes() { return iSuffixes; }

    public String[] getTypes() { return iTypes; }
    
    public LocalActionNameTable getLocalNames() { return iLocalNames; }
    
    /**
     * Leaves every field null until Reader fills it.
     */
    CH() { } 
}
