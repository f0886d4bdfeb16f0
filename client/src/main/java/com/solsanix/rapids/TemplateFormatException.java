package com.solsanix.rapids;

/**
 * Thrown to indicate that a template could not be read in part or at all
 */
public class TemplateFormatException extends Exception
{
    /**
     * Fixed version so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public TemplateFormatException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying parse failure as the cause.
     */
    public TemplateFormatException(String message, Throwable t)
    {
        super(message, t);
    }
}
