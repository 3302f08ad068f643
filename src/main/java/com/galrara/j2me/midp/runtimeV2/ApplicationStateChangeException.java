/*
 * An ApplicationException subtype that adds no members of its own.
 */
package com.galrara.j2me.midp.runtimeV2;

class ApplicationStateChangeException extends ApplicationException
{
}
