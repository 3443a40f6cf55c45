/*
 * Container view for the resource download screen. It holds one ResFileDownloadView sized to the
 * full screen and consumes every key event, turning a back-key release into a flag on that view.
 * ResDL creates it, calls init, then makes it the content view. The static instance points to the
 * newest group until ResDL clears it on destroy.
 */
package com.nordanix.platform.android.resdl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

public class ResDownloadViewGroup extends ViewGroup {
    
    /**
     * Set in the constructor, so it refers to the most recently built group.
     */
    public static ResDownloadViewGroup instance = null;
    
    public Vector<View> m_views;
    public boolean m_adVisible;
    
    private boolean m_layoutPending = false;
    private Handler m_viewManipulationHandler;

    public ResDownloadViewGroup(Context context) {
        super(context);
        
        m_views = new Vector<View>();
        m_adVisible = false;
        
        // A fixed view id; every instance gets the same one.
        setId(4342350);
        GluUtil.doStandardViewGroupConfiguration(this);
        
        instance = this;
        
        // Handle view manipulations.
        m_viewManipulationHandler = new Handler() {
            
            public final void handleMessage(Message msg) {
                if (msg.what == 1) {
                    requestLayout();
                }
            }
        };
    }
    
    public static void tick() {
    }
    
    public final void init() {
        
        Debug.log("initting RDVG");
        // The loop body runs exactly once, for i = 0, which creates one child view.
        for (int i = 0; i <= 0; ++i) {
            Debug.log("view " + i);
            
            ResFileDownloadView view = new ResFileDownloadView(ResDL.getContext());
            view.init(GluUtil.getScreenWidth(), GluUtil.getScreenHeight());
            
            // And add it.
            m_views.addElement(view);
            // Index 0 puts the new child first among the group's children.
            addView(m_views.elementAt(m_views.size()-1), 0);
        }
        
        setVisibility(View.VISIBLE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
    }
    
    /**
     * Returning true consumes every key press, so none reaches the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Handle back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Requires ResFileDownloadView.instance to be set. After onActivityDestroy it is
            // null, and this line would throw.
            ResFileDownloadView.instance.m_backPressed = true;
        }
        return true;
    }
    
    /**
     * Only the first view in m_views is laid out, covering the whole screen; any later views get
     * no layout here.
     */
    protected void onLayout(boolean changed, int left, int top,
                                            int right, int bottom) {
        
        Debug.log("RDVG layout...");

        int count = m_views.size();
        for (int i = 0; i < count; ++i) {
            
            View anyView = m_views.elementAt(i);
            if (i == 0) {
                anyView.layout(0, 0,
                               GluUtil.getScreenWidth(),
                               GluUtil.getScreenHeight());
            }
        }
        
        m_layoutPending = false;
    }
    
    /**
     * Requests the screen size; resolveSize caps it under an AT_MOST spec or replaces it under an
     * EXACTLY spec.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        int measuredHeight = GluUtil.getScreenHeight();
        int measuredWidth = GluUtil.getScreenWidth();
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec),
                             resolveSize(measuredHeight, heightMeasureSpec));
    }
}
