package com.nordanix.googleiap;

/**
 * Exception thrown when encountering an invalid Base64 input character.
 */
public final class Base64DecoderException extends Exception
{
    /**
     * Raised for Base64 input that cannot be decoded.
     */
    public Base64DecoderException()
    {
        super();
    }

    public Base64DecoderException(String s)
    {
        super(s);
    }
}
