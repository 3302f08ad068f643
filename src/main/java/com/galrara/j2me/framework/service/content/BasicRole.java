package com.galrara.j2me.framework.service.content;

/**
 * Roles are compared by identity against these two shared instances.
 */
public final class BasicRole implements Role {

	/**
	 * The Content-Handler client context.
	 */
	public static final BasicRole CONTENT_HANDLER_CLIENT = new BasicRole();

	/**
	 * The Content-Handler context.
	 */
	public static final BasicRole CONTENT_HANDLER = new BasicRole();
}
