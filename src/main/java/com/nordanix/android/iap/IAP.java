/*
 * Holds the one active store backend in a static field and fronts it with static helpers that
 * answer false when no backend exists. createIAPInstance replaces any backend with a new
 * GluGoogleIAP and resets the transaction state. It then asks that backend for the real id of each
 * native product name in IAP_PROVIDER_MASKS and records it in m_realToNativeProductIdHash.
 * destroyIAPInstance lets the backend clean up before clearing these statics.
 * nativeIsItemSupported checks a product's provider mask against the backend's id. IAPView keeps
 * paints, bounds and a visibility mask for up to two subviews but draws nothing.
 */
package com.nordanix.android.iap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.nordanix.platform.android.resdl.Debug;

import java.util.Enumeration;
import java.util.Hashtable;

public final class IAP 
{
    /**
     * The operations a store backend provides. Calls from IAP and IAPJava reach the backend
     * through IAP.instance.
     */
    public interface IAPObject
    {
    	void init();
    	void onIAPDestroy(); // called from destroyIAPInstance();
        void tick(int delta);
        void buyProduct(String a_productNameZer);
        void restoreUnclaimedItems();
        
        boolean hasInventoryLoaded();
        boolean isGoogleServiceConnected();
        boolean isProductValid(String a_nativeProductName);
        boolean isIAPSupported();
        boolean isSubscriptionSupported();
        int getProductType(String a_nativeProductNameZer);
        void querySingleProduct(String a_productNameZer);
        
        void setButtonVisible(int visible);
        boolean isIAPConnected();
        boolean isItemAvailable(String a_productName);
        
        int getIAPId();
        
        void setButtonCenterXY(int centerXY);
        
        boolean forceAsynchronousPurchaseAward();
        
        String getRealProductId(String a_nativeProductName);

    }

    // other constants
    public static IAPObject instance = null;
    /**
     * Keyed by native product name. Each value is a bitmask tested against getIAPId in
     * nativeIsItemSupported. The keys also drive the id mapping built in createIAPInstance.
     */
    public static final Hashtable<String, Long> IAP_PROVIDER_MASKS = new SettingsHash<String, Long>();

    
    /**
     * -1 marks no transaction state. Both createIAPInstance and destroyIAPInstance reset it to -1,
     * and getTransactionState returns it unchanged.
     */
    public static int sm_transactionState = -1;
    
    /**
     * Maps a real product id to a native product name. Because it is a Hashtable, it rejects null,
     * so getRealProductId must return non-null for every product. A later native name with the
     * same real id overwrites the earlier entry.
     */
    public static Hashtable<String, String> m_realToNativeProductIdHash = new Hashtable<String, String>();

    private static String JSON_PROPERTY_GAME = "game";
    private static String JSON_PROPERTY_MARKET = "market";
    private static String JSON_PROPERTY_PRODUCTS = "products";
    private static String JSON_PROPERTY_PRODUCTS_PRODUCT = "product";
    private static String JSON_PROPERTY_PRODUCTS_PRICE = "price_us";
    private static String JSON_PROPERTY_PRODUCTS_NAME = "name";
    
    public static void createIAPInstance()
    {
		// Cleared first so that, if the constructor throws, no earlier backend is left in place.
		instance = null;
		sm_transactionState = -1;
		
		Debug.log("payment: Google");
	    // The backend must exist before the loop below, because initSingleProduct calls into it
	    // for each product.
	    instance = new GluGoogleIAP(null);

            
        // Enumerates every native product name in the mask table, in the Hashtable's own order.
        Enumeration<String> e = IAP_PROVIDER_MASKS.keys();
        while (e.hasMoreElements())
        {
        	String currProduct = e.nextElement();
        	initSingleProduct(currProduct);
        }
    }
    
    public static void initSingleProduct(String currProduct)
    {
    	// Despite the name, this only caches the real-to-native product id mapping.
    	String realName = instance.getRealProductId(currProduct);
    	
    	// Transfer all natively defined products into real product IDs
    	m_realToNativeProductIdHash.put(realName, currProduct);
    	Debug.log("added... " + realName + " / " + m_realToNativeProductIdHash.get(realName) + " ...to hash");
    }

    public static void destroyIAPInstance()
    {
    	// Reset before the backend is told to clean up.
    	sm_transactionState = -1;
    	
    	if (instance != null)
    	{
    		// onIAPDestroy runs while the backend is still reachable through both static instance
    		// fields; they are cleared right after.
    		instance.onIAPDestroy();
    	}
    	
    	instance = null;
    	GluGoogleIAP.instance  = null;
    
    	m_getDataFromServerThread = null;
    	
    }

    public static int getTransactionState()
    {
    	return sm_transactionState;
    }

    public static boolean isGoogleServiceConnected()
    {
        // This wrapper and the three below answer false rather than calling into a missing
        // backend.
        return instance != null ? instance.isGoogleServiceConnected(): false;
    }
    
    public static boolean hasInventoryLoaded()
    {
        return instance == null ? false : instance.hasInventoryLoaded();
    }
    
    public static boolean isIAPSupported()
    {
    	return instance == null ? false : instance.isIAPSupported();
    }
    
    public static boolean isSubscriptionSupported()
    {
    	return instance == null ? false : instance.isSubscriptionSupported();
    }

    public static final String getCurrencySymbol()
    {
        // A fixed value; neither the backend nor the locale is consulted.
        return "$";
    }

    /**
     * Turns an event code into a name for log lines only. Codes without a case, such as 15 to 17,
     * come back as, for example, "UNKNOWN (15)".
     */
    public static String eventToString(int e)
    {
        String rc = ""; 
        switch (e)
        {
        case 1: rc = "IAP_EVENT_IS_IAP_SUPPORTED"; break;
        case 2: rc = "IAP_EVENT_BUY_PRODUCT"; break;
        case 3: rc = "IAP_EVENT_RESTORE_UNCLAIMED_ITEMS"; break;
        case 4: rc = "IAP_EVENT_INIT"; break;
        case 5: rc = "IAP_EVENT_GET_TRANSACTION_STATE"; break;
        case 6: rc = "IAP_EVENT_TICK"; break;
        case 7: rc = "IAP_EVENT_GET_PRODUCT_TYPE"; break;
        case 8: rc = "IAP_EVENT_IS_PRODUCT_VALID"; break;
        case 9: rc = "IAP_EVENT_DOES_IAP_HAVE_BUTTON"; break;
        case 10: rc = "IAP_EVENT_SET_BUTTON_CENTER_XY"; break;
        case 11: rc = "IAP_EVENT_SET_BUTTON_VISIBLE"; break;
        case 12: rc = "IAP_EVENT_IS_IAP_CONNECTED"; break;
        case 13: rc = "IAP_EVENT_QUERY_SINGLE_PRODUCT"; break;
        case 14: rc = "IAP_EVENT_IS_ITEM_SUPPORTED"; break;
        case 18: rc = "IAP_EVENT_REQUEST_PRODUCT_DATA"; break;
        case 19: rc = "IAP_EVENT_INIT_PUBLIC_KEY"; break;
        case 101: rc = "IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID"; break;
        case 102: rc = "IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME"; break;
        case 103: rc = "IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION"; break;    
        case 104: rc = "IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE"; break;    
        case 105: rc = "IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL"; break;    
        default: rc = "UNKNOWN (" + e + ")";
        }
        
        return rc;
    }

    public static boolean doesIAPHaveButton()
    {
        // A fixed false, so IAPJava answers event 9 with 0.
        return false;
    }

    public static void displayAsyncSuccessMessage()
    {
    }
    
    public static void displayAsyncFailureMessage()
    {
    }

    
    /**
     * Adds nothing to Hashtable; IAP_PROVIDER_MASKS is created as this type.
     */
    public static final class SettingsHash<K, V> extends Hashtable<K, V>
    {
        
    }

    /**
     * One product of the store's inventory, as handed to onInventoryReceived.
     */
    public static final class Inventory
    {
    }
    
    private static Thread m_getDataFromServerThread = null;
    
    /**
     * Returns true only when the name is non-null, it has a mask, a backend exists, the mask
     * shares a bit with the backend's id and the backend reports the item available. For example,
     * getIAPId 2 with mask 3 gives 2 & 3 = 2, so availability is checked; with mask 1 it gives 0
     * and the result is false.
     */
    public static boolean nativeIsItemSupported(String a_nativeProductId)
    {
        boolean rc = false;
        IAPObject iapObj = IAP.instance;
        
        if (a_nativeProductId == null)
        {
        	// do nothing
        }
        else
        {
            Long mask = IAP_PROVIDER_MASKS.get(a_nativeProductId);
            if (mask == null)
            {
        	// do nothing
            }
            else
            {
        	if (iapObj != null)
        	{
        	    if ((iapObj.getIAPId() & mask) != 0)
        	    {
        		rc = true;
        	    }

        	    if (rc)
        	    {
        		// Availability is asked only after the mask test has passed.
        		rc = iapObj.isItemAvailable(a_nativeProductId);
        	    }
        	}
            }
        }
        return rc;
    }
    
    /**
     * Holds layout sizes, paints, a dialog timer and subview state, but onDraw returns at once, so
     * nothing appears on screen.
     */
    public static class IAPView extends View 
    {
        private int FONT_SIZE = 18;
        private int ROUND_RECT_STROKE_WIDTH = 6;
        private int DIALOG_WIDTH = 280;
        private int DIALOG_HEIGHT = 150;
        private int BUTTON_WIDTH = 60;
        private int BUTTON_HEIGHT = 40;
        private int BUTTON_BOTTOM_MARGIN = 12;
        private int BUTTON_CENTER_MARGIN = 24;
        
        private Paint m_textPaint = null;
        private Paint m_roundRectOuterPaint = null;
        private Paint m_roundRectInnerPaint = null;
        
        /**
         * Set to 0 when the window becomes invisible.
         */
        private int m_dialogTimer = 0;
        
        /**
         * Set to the current time in milliseconds when the window becomes visible.
         */
        private long m_lastTickTime = 0;
        
        private RectF m_innerRectBounds = new RectF();
        private RectF m_outerRectBounds = new RectF();
        
        private Rect m_buttonPositiveRectBounds = new Rect();
        private Rect m_buttonNegativeRectBounds = new Rect();
        private Rect m_buttonNeutralRectBounds = new Rect();
        
        /**
         * Starts at 0; nothing in this class changes it.
         */
        private int m_dialogType = 0;
        
        // this mask holds which subviews are visible.
        private int m_subviewMask = 0;
        
        // subview rects; they start out at -1 so you know when they are not in use.
        private Rect[] m_subviewRects = new Rect[2];
                
        public IAPView(Context a_context)
        {
            super(a_context);
            
            // Every subview rect starts at -1 on each side, the same value setSubviewVisible
            // restores when a subview is hidden.
            int i = 0;
            for (i = 0; i < m_subviewRects.length; ++i)
            {
                m_subviewRects[i] = new Rect(-1, -1, -1, -1);
            }
            
            // initialize text paint
            m_textPaint = new Paint(); 
            m_textPaint.setAntiAlias(true);
            m_textPaint.setFilterBitmap(true);
            m_textPaint.setTextSize(FONT_SIZE);
            // An ARGB colour: alpha 0xC0 makes this white about 75% opaque.
            m_textPaint.setColor(0xC0FFFFFF);
            m_textPaint.setTextAlign(Paint.Align.CENTER);
            m_textPaint.setFakeBoldText(true);

            // initialize round rect
            m_roundRectOuterPaint = new Paint();
            m_roundRectOuterPaint.setAntiAlias(true);
            m_roundRectOuterPaint.setStrokeWidth(ROUND_RECT_STROKE_WIDTH);
            // The outer and inner paints differ only in colour and share the same stroke width.
            m_roundRectOuterPaint.setColor(0xC01BA038);

            m_roundRectInnerPaint = new Paint();
            m_roundRectInnerPaint.setAntiAlias(true);
            m_roundRectInnerPaint.setStrokeWidth(ROUND_RECT_STROKE_WIDTH);
            m_roundRectInnerPaint.setColor(0xC02BFF59);
        }
        
        /**
         * i indexes m_subviewRects and must be 0 or 1, or the array access throws. The values are
         * copied into the existing Rect rather than replacing it.
         */
        public void setSubviewBounds(int i, int a_left, int a_top, int a_right, int a_bottom)
        {
            m_subviewRects[i].left = a_left;
            m_subviewRects[i].top = a_top;
            m_subviewRects[i].right = a_right;
            m_subviewRects[i].bottom = a_bottom;
        }
        
        public void setSubviewVisible(int i, boolean a_bShouldBeVisible)
        {
            if (a_bShouldBeVisible)
            {
                // Bit i marks subview i as visible. For example, i = 1 sets the bit with value 2.
                m_subviewMask = m_subviewMask | (1 << i); 
            }
            else
            {
                // Clears bit i. The bounds are reset next so that a hidden subview keeps no stale
                // rectangle.
                m_subviewMask = m_subviewMask & ~(1 << i);
                // reset subview rects that are no longer used
                setSubviewBounds(i, -1, -1, -1, -1);
            }
        }

        @Override
        public void onWindowVisibilityChanged(int a_visibility) 
        {
            super.onWindowVisibilityChanged(a_visibility);
            
            // Only INVISIBLE and VISIBLE are handled; GONE changes neither field.
            if (a_visibility == INVISIBLE)
            {
                // reset dialog timer when the view becomes invisible.
                m_dialogTimer = 0;
            }
            else if (a_visibility == VISIBLE)
            {
                // reset the last tick time when the view becomes visible.
                m_lastTickTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onDraw(Canvas a_canvas) 
        {
            // Draws nothing, even though the paints and bounds have been prepared.
            return;
        }
    }

}
