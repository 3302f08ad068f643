package com.galrara.j2me.midp.runtimeV2;

/**
 * Exception that is thrown when a security dialog is dismissed.
 */
class SecurityDialogDismissed extends RuntimeException {
}
