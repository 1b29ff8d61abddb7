/*
 * Checked SDK exceptions; each nested subclass fixes its own message. All constructors are
 * package-private, so only code in this package can create them, while callers elsewhere can still
 * catch them by type.
 */
package com.belrazo.sdk;

public class MXException extends Exception
{
    MXException (String s)
    {
        super(s);
    }

    public static class InvalidParameter extends MXException
    {
        InvalidParameter ()
        {
            super("Invalid parameters, please check Context, clientID,clientSecret...");
        }
    }

    public static class Unauthorized extends MXException
    {
        Unauthorized ()
        {
            super("Application or user isn't authorized. Or it has unlinked");
        }
    }

    public static class AccountDifferent extends MXException
    {
        AccountDifferent ()
        {
            super("The input account is different with linked account");
        }
    }

    public static class AccountManagerIsNotValid extends MXException
    {
        AccountManagerIsNotValid ()
        {
            super("MXAccountManager is not valid.Make sure createInstance is called!");
        }
    }
}
