package com.galrara.j2me.midp.runtimeV2;

/**
 * Told of each mail that reaches a MailBox.
 */
interface MailBoxListener {
    /**
     * @return true to keep the mail in the box for getMail, false if it was consumed
     */
    boolean newMail(Mail aMail);
}
