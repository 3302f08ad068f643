package com.galrara.javax.obex;

/**
 * This class provides public static final values and is used throughout the
 * com.galrara.javax.obex package.
 */
public final class OBEX {

	/**
	 * The high bit marks the last packet of a response, so each *_FINAL code is its base code with
	 * this bit set, e.g. 0x20 | 0x80 = 0xA0.
	 */
	public static final int FINAL_BIT = 0x80;   
    public static final int RC_CONTINUE = 0x10;
	public static final int RC_CONTINUE_FINAL = RC_CONTINUE | FINAL_BIT; //0x90

	public static final int RC_SUCCESS = 0x20;
	public static final int RC_SUCCESS_FINAL = RC_SUCCESS | FINAL_BIT; //0xA0

	public static final int RC_CREATED = 0x21;
	public static final int RC_UNAUTHORIZED = 0x41;
	public static final int RC_UNAUTHORIZED_FINAL = RC_UNAUTHORIZED | FINAL_BIT; //0xC1
    public static final int RC_FORBIDDEN = 0x43;
    public static final int RC_FORBIDDEN_FINAL = RC_FORBIDDEN | FINAL_BIT; //0xC3
            
	public static final int RC_INTERNAL_ERROR = 0x50;
	public static final int RC_INTERNAL_ERROR_FINAL = RC_INTERNAL_ERROR | FINAL_BIT; //0xD0
        
	public static final int RC_NOT_IMPLEMENTED = 0x51;
	
	
    /**
     * Holds constants only, so no instance is ever created.
     */
    private OBEX() {};
}
