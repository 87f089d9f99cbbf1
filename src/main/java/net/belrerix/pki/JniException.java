/*
 * A PkiException subtype thrown when a native call fails or returns an unusable handle.
 */
package net.belrerix.pki;

/**
 * JNI出错会抛出该异常
 */
public class JniException extends PkiException {

    private static final long serialVersionUID = 7695208225883924693L;
    
    public JniException(String message) {
        super(message);
    }
    
    public JniException() {
    }

}
