package com.solsanix.rapids;

/**
 * Thrown to indicate that a required task could not be found
 */
public class TaskNotFoundException extends Exception
{
    /**
     * Fixed version so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public TaskNotFoundException(String message)
    {
        super(message);
    }

}
