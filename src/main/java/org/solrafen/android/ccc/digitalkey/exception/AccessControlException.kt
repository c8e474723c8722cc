package org.solrafen.android.ccc.digitalkey.exception

/**
 * Thrown by the framework's caller checks when the calling app lacks the digital-key permission
 * or is not a whitelisted signer. A SecurityException, so it reaches the binder caller.
 */
class AccessControlException(message: String? = "Access denied") : SecurityException(message)
