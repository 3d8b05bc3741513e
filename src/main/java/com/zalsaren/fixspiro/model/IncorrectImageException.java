/*
 * Checked exception for a rejected image; the no-argument form uses its own class name as the
 * message.
 */
package com.zalsaren.fixspiro.model;

class IncorrectImageException extends Exception {
    private static final long serialVersionUID = 1L;

    public IncorrectImageException() {
        super("IncorrectImageException");
    }

    public IncorrectImageException(String message) {
        super(message);
    }

}
