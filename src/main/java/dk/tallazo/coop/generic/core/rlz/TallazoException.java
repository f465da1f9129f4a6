/*
 * Checked exception type of the framework, with a helper that renders the stack trace, causes
 * included, into a String.
 */
package dk.tallazo.coop.generic.core.rlz;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Provides a general exception for the framework. 
 */
public class TallazoException extends Exception
{
    private static final long serialVersionUID = -3142841722760551149L;

    public TallazoException()
    {
        super();
    }
    
    public TallazoException(String message)
    {
        super(message);
    }
    
    public TallazoException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    public String getStackTraceAsString()
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        this.printStackTrace(pw);
        // Flushing pushes any buffered output into the StringWriter before its text is read.
        pw.flush();
        return sw.toString();
    }
}
