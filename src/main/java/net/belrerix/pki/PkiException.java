/*
 * Checked exception for a failed PKI operation, with or without a message.
 */
package net.belrerix.pki;

/**
 * PKI操作出错时抛出该异常
 */
public class PkiException extends Exception {

    private static final long serialVersionUID = 1L;

    public PkiException(String message) {
        super(message);
    }

    public PkiException() {
    }

}
