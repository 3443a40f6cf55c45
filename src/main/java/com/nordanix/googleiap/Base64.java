package com.nordanix.googleiap;

/**
 * Base64 decoding for the billing signatures and key, handed on to the platform's decoder.
 */
public final class Base64
{
    /**
     * Decodes Base64 text, throwing Base64DecoderException for input that is not Base64.
     */
    public static byte[] decode(String s) throws Base64DecoderException
    {
        try
        {
            // Any IllegalArgumentException from the platform decoder becomes the checked
            // exception; only its message is kept, not its cause.
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
