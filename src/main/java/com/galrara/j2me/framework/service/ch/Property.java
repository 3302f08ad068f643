package com.galrara.j2me.framework.service.ch;

/**
 * Property ids, written as 16-bit little-endian tags ahead of each value.
 */
public interface Property {
    /* Null property. Ends a content handler record. */
    int NULL                  = 0;
    /* Names an action. */
    int ACTION                = 1;
    /* A list of actions [<code>array(<u>string</u>)</code>]. */
    int ACTION_LIST           = 2;
    /* Names of applications allowed access to the content handler [<code>array(<u>string</u>)</code>]. */
    int ACCESS_LIST           = 3;
    /* Authority of an application. */
    int APP_AUTHORITY         = 4;
    /* Names an application. */
    int APP_ID                = 5;
    /* Name of an application. */
    int APP_NAME              = 6;
    /* Application request id. */
    int APP_REQUEST_ID        = 7;
    /* Set of arguments for a request. */
    int ARGS                  = 8;
    /* Content handler authority [<code><u>string</u></code>]. */
    int CH_AUTHORITY          = 9;
    /* Identifies a content handler [<code><u>string</u></code>]. */
    int CH_ID                 = 10;
    /* Pattern for content handler ids. */
    int CH_ID_PATTERN         = 11;
    /* Content handler name [<code><u>string</u></code>]. */
    int CH_NAME               = 12;
    /* Content handler version [<code><u>string</u></code>]. */
    int CH_VERSION            = 13;
    /* A mime type. */
    int CONTENT_TYPE          = 14;
    /* A content URI. */
    int CONTENT_URI           = 15;
    /* Data associated with a request. */
    int DATA                  = 16;
    /* A set of localized action names. */
    int LOCAL_ACTION_NAMES    = 17;
    /* Locale for localized action names [<code><u>string</u></code>]. */
    int LOCALE                = 18;
    /* Previous request. */
    int PREVIOUS              = 19;
    /* Specifies what property has been queried. */
    int PROPERTY_ID           = 20;
    /* Flag requesting a response. */
    int RESPONSE_REQUIRED     = 21;
    /* Status of a request. */
    int STATUS                = 22;
    /* A content suffix. */
    int SUFFIX                = 23;
    /* A list of suffixes [<code>array(<u>string</u>)</code>]. */
    int SUFFIX_LIST           = 24;
    /* A content type. */
    int TYPE                  = 25;
    /* A list of types [<code>array(<u>string</u>)</code>]. */
    int TYPE_LIST             = 26;
    /* A URL. */
    int URL                   = 27;
    /* A user name. */
    int USER_NAME             = 28;
    /* A user password. */
    int USER_PASSWORD         = 29;
}
