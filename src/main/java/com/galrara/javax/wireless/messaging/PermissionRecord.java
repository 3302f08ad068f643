/*
 * Describes messaging permissions: the send permission name, the length of its argument array, the
 * slots in that array for the destination address and segment count, and the receive permission
 * name. There are no setters.
 */
package com.galrara.javax.wireless.messaging;

//This class is used for declaring the permission 
//for each messaging command
public final class PermissionRecord {

    private String iSendPerm;
    /**
     * Must exceed both index fields, since MessageClientConnectionImpl sizes its argument array
     * with this value and writes at those indices.
     */
    private int iSendArgsTotal; //Number of arguments  
    private int iSendArgsUriIndex;
    private int iSendArgsSegmentsIndex;
    private String  iReceivePerm; 

    public PermissionRecord(String sendPerm, int sendArgsTotal,
			    int sendArgsUriIndex, int sendArgsSegmentsIndex,
			    String receivePerm){
	iSendPerm = sendPerm;
	iSendArgsTotal = sendArgsTotal;
	iSendArgsUriIndex = sendArgsUriIndex;
	iSendArgsSegmentsIndex = sendArgsSegmentsIndex;
	iReceivePerm = receivePerm;
    }
    
public String getSendPerm(){
	return iSendPerm;
    }

    public int getSendArgsTotal(){
	return iSendArgsTotal;
    }

    public int getSendArgsUriIndex(){
	return iSendArgsUriIndex;
    }

    public int getSendArgsSegmentsIndex(){
	return iSendArgsSegmentsIndex;
    }
    
    public String getReceivePerm(){
	return iReceivePerm;
    }
 
}
