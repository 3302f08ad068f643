/*
 * Groups a permission's name, operation and parameter strings as private fields.
 */
package com.galrara.j2me.midp.runtimeV2;

public class Permission {
	private String iName;
	private String iOperation;
	private String[] iParams;
}
