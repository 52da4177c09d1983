/*
 * Unchecked exception for the domain runtime that carries a text message, a wrapped throwable, or
 * a numeric error code with format arguments. With a code, getMessage builds its text from the
 * properties bundle named "bundle", keyed by the code in upper-case hex, and printStackTrace also
 * prints any wrapped throwable.
 */
package com.ralmemex.domain;

import java.text.MessageFormat;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class DomainException extends RuntimeException {
    // Error Masks
    public static final int EcERROR_MAX_MASK =        0x0000FFFF;
    public static final int EcERROR_MIN_MASK =        0x00000000;
    public static final int EcERROR_TYPE_MASK =       0x0000F000;
    public static final int EcERROR_MODULE_MASK =     0x00000F00;
    public static final int EcERROR_ID_MASK =         0x000000FF;

    // Error Types
    public static final int EcERROR_WARNING =         0x00002000;
    public static final int EcERROR_STARTUP =         0x00004000; 

    // Error ID Defines
    public static final int EcERROR_ECLIB =           0x00000000;
    public static final int EcERROR_INTERFACE =       0x00000100;
    public static final int EcERROR_DISPLAY =         0x00000200;
    public static final int EcERROR_KERNEL =          0x00000300;
    public static final int EcERROR_SHELL =           0x00000400;
    public static final int EcERROR_DATABASE =        0x00000500;
    public static final int EcERROR_LICENSE =         0x00000600;


    // Error Codes for [EcLIB]
    public static final int EcERROR_SWITCH =         (EcERROR_ECLIB | 0x00);
    public static final int EcERROR_REQ_SWITCH =     (EcERROR_ECLIB | 0x01);
    public static final int EcERROR_MUL_SWITCH =     (EcERROR_ECLIB | 0x02);

    public static final int EcERROR_MALLOC =         (EcERROR_ECLIB | 0x03);
    public static final int EcERROR_MEM_FREE_ACCESS = (EcERROR_ECLIB | 0x04);
    public static final int EcERROR_MEM_POOL_BOUNDS =  (EcERROR_ECLIB | 0x05);

    // Error codes for [Kernel]
    public static final int KEERR_EMPTY_ALLOC =     (EcERROR_KERNEL | 0x1C);

    /**
     * Loaded once when the class is initialized, so the bundle must be on the classpath before any
     * of these is thrown.
     */
    private static final ResourceBundle bundle = PropertyResourceBundle.getBundle( "bundle");

    /**
     * Kept apart from Throwable's own cause, which these constructors never set.
     */
    private Throwable wrappedThrowable;
    private int errorCode;
    private Object[] arr;

    public DomainException() {
        super();
    }

    public DomainException( String message) {
        super( message);
    }

    public DomainException( String message, Throwable t) {
        // With no error code, getMessage reports the wrapped class name, not this message.
        super( message);
        setWrappedThrowable( t);
    }

    public DomainException (Throwable t) {
        super();
        setWrappedThrowable( t);
    }

    public DomainException( int errorCode) {
        this.errorCode = errorCode;
    }

    public DomainException( int errorCode, Object[] arr) {
        // A code with arguments fills the {0}, {1} placeholders of its bundle text through
        // MessageFormat.
        this( errorCode);
        this.arr = arr;
    }

    public java.lang.Throwable getWrappedThrowable() {
        return wrappedThrowable;
    }

    public void setWrappedThrowable(java.lang.Throwable t) {
        wrappedThrowable = t;
    }

    public String getMessage() {
        String str;

        if ( errorCode == 0) {
           if ( wrappedThrowable != null) {
              return wrappedThrowable.getClass().getName();
           }
           else {
               return super.getMessage();
           }
        }
        else {
           // Code 785 becomes "311", so the message reads "311--" plus the formatted bundle text;
           // a key missing from the bundle makes getString throw.
           str = Integer.toHexString( errorCode).toUpperCase();

           str = str + "--" + MessageFormat.format( bundle.getString( str), arr);
           return str;
        }
    }

    public void printStackTrace() {
        super.printStackTrace();
        // The wrapped throwable is printed as a second trace because it is not linked as the
        // cause.
        if ( wrappedThrowable != null) {
            System.err.println("Nested Exception: ");
            wrappedThrowable.printStackTrace();
        }
    }
}
