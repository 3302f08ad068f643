/*
 * Three shared Intent constants; the private constructor and final class make them the only
 * instances.
 */
package com.galrara.j2me.framework.service.content;

public final class BasicIntent implements Intent {

	public static final BasicIntent ACCESS_CHECK = new BasicIntent();

	public static final BasicIntent READ = new BasicIntent();

	public static final BasicIntent TYPE_DISCOVERY = new BasicIntent();

	private BasicIntent() {
	}
}
