/*
 * Checked billing exception that carries an IabResult, whose message becomes the exception
 * message; the int and String constructors wrap their arguments in a new IabResult, and every
 * constructor ends in the (IabResult, Exception) one.
 */
package de.zallarex.video.tv.cast.browser.roku.iab;

public class ShopBillingException extends Exception
{		
	IabResult result;

    public ShopBillingException(int response, String message) 
    {
        this(new IabResult(response, message));
    }
    
    public ShopBillingException(int response, String message, Exception cause) 
    {
        this(new IabResult(response, message), cause);
    }

    public ShopBillingException(IabResult r) 
    {
        this(r, null);
    }
    
    /**
     * r must be non-null, since its message is read before it is stored.
     */
    public ShopBillingException(IabResult r, Exception cause) 
    {
        super(r.getMessage(), cause);
        result = r;
    }

    public IabResult getResult() 
    { 
    	return result; 
    }
}
