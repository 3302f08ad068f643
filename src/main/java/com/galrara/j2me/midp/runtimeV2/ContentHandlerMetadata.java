/*
 * A plain holder pairing a content handler class name with its application ID.
 */
package com.galrara.j2me.midp.runtimeV2;

final class ContentHandlerMetadata
{
    String iClassName;

    String iAppID;
}
