/*
 * Cuts stack trace element arrays down at the front or back, splices two arrays into one, and
 * renders throwables or element arrays as text. The trimming and joining methods copy the kept
 * elements into a freshly sized array with System.arraycopy. The only exception is headTrim by
 * class, which returns the input array itself when nothing is cut. The text methods produce the
 * tab-indented "at" lines familiar from printed Java traces, either from a Throwable or from the
 * caller's current position.
 */
package de.bellero.adept2.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTraceTools
{

    public static StackTraceElement[] tailTrim( StackTraceElement[] stackTrace, int trim )
    {
        if (stackTrace == null) {
            throw new NullArgumentException("The parameter 'stackTrace' must not be null!");
        }

        if (trim < 0) {
            throw new IllegalArgumentException("The parameter 'trim' must not be negative!");
        }

        // Keeps the first length minus trim elements; for example, length 5 and trim 2 keeps
        // indexes 0 to 2. A trim larger than the length gives a negative size and makes the
        // allocation throw.
        StackTraceElement[] newStackTrace = new StackTraceElement[stackTrace.length - trim];
        System.arraycopy(stackTrace, 0, newStackTrace, 0, newStackTrace.length);

        return newStackTrace;
    }


    public static StackTraceElement[] headTrim( StackTraceElement[] stackTrace, int trim )
    {
        if (stackTrace == null) {
            throw new NullArgumentException("The parameter 'stackTrace' must not be null!");
        }

        if (trim < 0) {
            throw new IllegalArgumentException("The parameter 'trim' must not be negative!");
        }

        // Keeps elements from index trim to the end; for example, length 5 and trim 2 keeps
        // indexes 2 to 4.
        StackTraceElement[] newStackTrace = new StackTraceElement[stackTrace.length - trim];
        System.arraycopy(stackTrace, trim, newStackTrace, 0, newStackTrace.length);

        return newStackTrace;
    }


    public static StackTraceElement[] headTrim( StackTraceElement[] stackTrace, Class< ? > cls )
    {
        if ( stackTrace == null ) {
            throw new NullArgumentException("The parameter 'stackTrace' must not be null!");
        }

        if (cls == null) {
            throw new IllegalArgumentException("The parameter 'cls' must not be null!");
        }

        int trim = 0;
        String clsName = cls.getName();
        // Only the unbroken leading run of frames whose class name exactly equals cls.getName() is
        // counted. A matching frame after a different one is kept, and nested classes have their
        // own names, so their frames do not match.
        while (trim < stackTrace.length && stackTrace[trim].getClassName().equals(clsName)) {
            trim++;
        }

        // When no leading frame matches, the caller gets back the very array it passed in, not a
        // copy.
        if (trim > 0) {
            StackTraceElement[] newStackTrace = new StackTraceElement[stackTrace.length - trim];
            System.arraycopy(stackTrace, trim, newStackTrace, 0, newStackTrace.length);
            stackTrace = newStackTrace;
        }

        return stackTrace;
    }


    public static StackTraceElement[] join( StackTraceElement[] headStackTrace, StackTraceElement[] tailStackTrace )
    {
        if (headStackTrace == null) {
            throw new NullArgumentException("The parameter 'headStackTrace' must not be null!");
        }

        if (tailStackTrace == null) {
            throw new NullArgumentException("The parameter 'tailStackTrace' must not be null!");
        }

        // The result holds all head elements first, then all tail elements.
        StackTraceElement[] newStackTrace = new StackTraceElement[headStackTrace.length + tailStackTrace.length];
        System.arraycopy(headStackTrace, 0, newStackTrace, 0, headStackTrace.length);
        System.arraycopy(tailStackTrace, 0, newStackTrace, headStackTrace.length, tailStackTrace.length);

        return newStackTrace;
    }


    public static StackTraceElement[] join( StackTraceElement[] headStackTrace,
                                            int tailTrimOfHead,
                                            StackTraceElement[] tailStackTrace,
                                            int headTrimOfTail )
    {
        if (headStackTrace == null) {
            throw new NullArgumentException("The parameter 'headStackTrace' must not be null!");
        }

        if (tailStackTrace == null) {
            throw new NullArgumentException("The parameter 'tailStackTrace' must not be null!");
        }

        if (tailTrimOfHead < 0) {
            throw new IllegalArgumentException("The parameter 'headTrim' must not be negative!");
        }

        if (headTrimOfTail < 0) {
            throw new IllegalArgumentException("The parameter 'tailTrim' must not be negative!");
        }

        // Worked example: a head of 4 with tailTrimOfHead 1 gives 3 elements, and a tail of 5 with
        // headTrimOfTail 2 gives the elements from index 2, 3 elements, so the result has 6. A
        // trim above its array's length makes a size negative, and the allocation or copy then
        // throws.
        int headSize = headStackTrace.length - tailTrimOfHead;
        int tailSize = tailStackTrace.length - headTrimOfTail;

        StackTraceElement[] newStackTrace = new StackTraceElement[headSize + tailSize];
        System.arraycopy(headStackTrace, 0, newStackTrace, 0, headSize);
        System.arraycopy(tailStackTrace, headTrimOfTail, newStackTrace, headSize, tailSize);

        return newStackTrace;
    }


    public static String stackTraceToString( Throwable throwable )
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Output is whatever Throwable.printStackTrace writes, including the header line and any
        // cause chains; a null throwable fails with NullPointerException here.
        throwable.printStackTrace(pw);

        return sw.toString();
    }


    /**
     * Creates the String-representation of the given stack trace elements, one element per line.
     * 
     * @param trace
     *        The StackTraceElements to be transformed into a string.
     * @return the String-representation of the StackTrace
     * @see Throwable
     */
    public static String stackTracesToString( StackTraceElement[] trace )
    {
        StringBuilder ret = new StringBuilder();

        for (int i = 0; i < trace.length; i++) {
            ret.append("\tat ");
            ret.append(trace[i]);
            ret.append("\n");
        }

        // Drops the newline after the last element; an empty array yields the empty string.
        if (ret.length() >= 1) {
            ret.deleteCharAt(ret.length() - 1);
        }
        return ret.toString();
    }


    /**
     * Fetches the actual StackTrace.
     * 
     * @return A string representation of the current stack trace.
     */
    public static String getStackTrace()
    {
        // The Throwable is created in this method, so the first element of its trace is this
        // method's own frame.
        Throwable dummy = new Throwable();
        StackTraceElement[] stacks = dummy.getStackTrace();
        stacks = ArrayTools.after(stacks, 0);
        return stackTracesToString(stacks);
    }


    /**
     * Prints the actual StackTrace to System.out.
     */
    public static void printStackTrace()
    {
        Throwable dummy = new Throwable();
        // Unlike getStackTrace, nothing is cut, so the output starts with the Throwable header and
        // includes this method's own frame.
        dummy.printStackTrace(System.out);
    }


    /**
     * Private so the class, which holds only static methods, cannot be instantiated.
     */
    private StackTraceTools()
    {
    }

}
