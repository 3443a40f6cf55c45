/*
 * The entry point for native code. iapEvent takes a numeric command, an int and a byte string,
 * dispatches them to IAP or its backend, and returns an int answer, mostly 1 or 0 for yes or no.
 * Apart from 1, 7 and 18, every command returns 0 while no backend exists; init (4) creates one
 * first. iapCallbackEventS goes the other way, turning a Java string into a zero-terminated byte
 * array for the native iapCallbackEvent. m_activity must be set before any logged event and before
 * GluUtil builds its save directory.
 */
package com.nordanix.android.iap;

import android.app.Activity;

import com.nordanix.googleiap.Security;
import com.nordanix.platform.android.resdl.Debug;

public class IAPJava
{
    public static final int ANDROID_OS_1_0 = 1;
    public static final int ANDROID_OS_1_1 = 2;
    public static final int ANDROID_OS_1_5 = 3;
    public static final int ANDROID_OS_1_6 = 4;
    public static final int ANDROID_OS_2_0 = 5;
    public static final int ANDROID_OS_2_0_1 = 6;
    public static final int ANDROID_OS_2_1 = 7;
    public static final int ANDROID_OS_2_2 = 8;
    public static final int ANDROID_OS_2_3 = 9;
    public static final int ANDROID_OS_2_3_3 = 10;
    public static final int ANDROID_OS_3_0 = 11;
    public static final int ANDROID_OS_3_1 = 12;
    
    public static Activity m_activity = null;

    public static int iapEvent(final int a_cmd, int a_param1, byte[] a_str)
    {
        String str = null;
        if (a_str != null)
        {
            // Decoded with the platform default charset. trim removes surrounding whitespace and
            // control characters, which includes a trailing zero terminator.
            str = new String(a_str).trim();
        }
        
        // skip logging for frequent events: tick (6), force async purchase confirm (17),
        // is IAP supported (1) and get product type (7)
        if (a_cmd != 6 &&
                a_cmd != 17 &&
                a_cmd != 1 &&
                a_cmd != 7)
        {
            // m_activity is dereferenced here, so every logged command needs it set.
            Debug.log("Entering IAPJava.iapEvent(" + IAP.eventToString(a_cmd) + ", " + a_param1 + ", " + str + ") m_activity - " + m_activity.toString());
        }
        
        if (a_cmd == 1) // IAP_EVENT_IS_IAP_SUPPORTED
        {
            // Answered before the null check, so it works without a backend and yields 0 in that
            // case.
            return IAP.isIAPSupported() ? 1 : 0;  
        }

        if (a_cmd == 7) // IAP_EVENT_GET_PRODUCT_TYPE
        {
            // Command 7 is answered here with subscription support and returns at once.
            return IAP.isSubscriptionSupported() ? 1 : 0;  
        }
        
        // Request product data passes the null check but matches no branch below, so it returns 0.
        if (a_cmd == 18) // IAP_EVENT_REQUEST_PRODUCT_DATA
        {
            // do nothing here
        }
        else if (IAP.instance == null)
        {
            // With no backend, init creates and starts one; every other command gets 0.
            if (a_cmd == 4) // IAP_EVENT_INIT
            {
                IAP.createIAPInstance();
                IAP.instance.init();
            }
            return 0;
        }
        
        if (a_cmd == 2) // IAP_EVENT_BUY_PRODUCT
        { 
	           IAP.instance.buyProduct(str);
        }
        else if (a_cmd == 3) // IAP_EVENT_RESTORE_UNCLAIMED_ITEMS
        {
            IAP.instance.restoreUnclaimedItems();
        } 
        else if (a_cmd == 4) // IAP_EVENT_INIT
        {
            // Init with a backend already present builds a fresh one and replaces the old one.
            IAP.createIAPInstance();
    		IAP.instance.init();
        }
        else if (a_cmd == 5) // IAP_EVENT_GET_TRANSACTION_STATE
        {
            // Returns the raw state, which is -1 right after creation or destruction.
            return IAP.getTransactionState();
        }
        else if (a_cmd == 6) // IAP_EVENT_TICK
        {
            IAP.instance.tick(a_param1);
        }
        else if (a_cmd == 7) // IAP_EVENT_GET_PRODUCT_TYPE
        {
        	return IAP.instance.getProductType(str);
        }
        else if (a_cmd == 8) // IAP_EVENT_IS_PRODUCT_VALID
        {
            return IAP.instance.isProductValid(str) ? 1 : 0;
        }
        else if (a_cmd == 9) // IAP_EVENT_DOES_IAP_HAVE_BUTTON
        {
            return IAP.doesIAPHaveButton() ? 1 : 0;
        }
        else if (a_cmd == 10) // IAP_EVENT_SET_BUTTON_CENTER_XY
        {
            IAP.instance.setButtonCenterXY(a_param1);
        }
        else if (a_cmd == 11) // IAP_EVENT_SET_BUTTON_VISIBLE
        {
            IAP.instance.setButtonVisible(a_param1);
        }
        else if (a_cmd == 12) // IAP_EVENT_IS_IAP_CONNECTED
        {
            return IAP.instance.isIAPConnected() ? 1 : 0;
        }
        else if (a_cmd == 13) // IAP_EVENT_QUERY_SINGLE_PRODUCT
        {
            IAP.instance.querySingleProduct(str);
        }
        else if (a_cmd == 14) // IAP_EVENT_IS_ITEM_SUPPORTED
        {
        	// Returns 1 only when the mask and availability checks in nativeIsItemSupported both
        	// pass.
        	return IAP.nativeIsItemSupported(str) ? 1 : 0;
        }
        else if (a_cmd == 15) // has inventory loaded
        {
        	return IAP.hasInventoryLoaded() ? 1 : 0;
        }
        else if (a_cmd == 16) // is Google service connected
        {
        	return IAP.isGoogleServiceConnected() ? 1 : 0;
        }
        else if (a_cmd == 17) // force asynchronous purchase award
        {
            // The boolean result is dropped; the caller receives 0.
            IAP.instance.forceAsynchronousPurchaseAward();
        }
        else if (a_cmd == 19) // IAP_EVENT_INIT_PUBLIC_KEY
        {
        	// Reached only once a backend exists. Before that, this command returns 0 and stores
        	// nothing, so the key must be sent after init.
        	Security.BASE64_ENCODED_PUBLIC_KEY = str;
        }
        
        return 0;
    }

    public static void iapDestroy()
    {
    	IAP.destroyIAPInstance();
    }
    
    public static int iapCallbackEventS(final int a_cmd, int a_param1, String a_str)
    {
        Debug.log("iapCallbackEvent - " + a_cmd + ", param - " + a_str);
        
        byte[] strAsByteArray = null;
        
        // convert string to zero-terminated byte array
        int i = 0;
        if (a_str != null)
        {
            char[] chars = a_str.toCharArray();
            // One extra slot holds the zero terminator.
            strAsByteArray = new byte[chars.length + 1];
            for (i = 0; i < chars.length; ++i)
            {
                // The cast keeps only the low 8 bits of each char. For example, "ab" becomes {97,
                // 98, 0}.
                strAsByteArray[i] = (byte) chars[i];
            }
            
            strAsByteArray[chars.length] = 0;

            return iapCallbackEvent(a_cmd, a_param1, strAsByteArray);
        }
        else
        {
            // A null string is passed on as null, with no terminator array.
            return iapCallbackEvent(a_cmd, a_param1, null);
        }
    }
    
    // JNI methods

	public static native int iapCallbackEvent(final int a_cmd, int a_param1, byte[] a_str);

}
