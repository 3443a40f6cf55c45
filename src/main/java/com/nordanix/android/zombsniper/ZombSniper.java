/*
 * Main game activity; onCreate only delegates, so all behavior comes from GluPlatformActivity.
 */
package com.nordanix.android.zombsniper;

import android.os.Bundle;

import com.nordanix.platform.android.GluPlatformActivity;

public final class ZombSniper extends GluPlatformActivity 
{
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
    
}
