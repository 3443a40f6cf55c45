// Stand-in for the OpenFeint SDK's delegate: the base class a game extends to hear about the local
// user logging in or out and about the dashboard closing. OpenFeintInternal and Dashboard call these.
package com.openfeint.api;

public abstract class OpenFeintDelegate
{
    /**
     * Called on the main thread once a user has logged in.
     */
    public void userLoggedIn()
    {
    }

    /**
     * Called on the main thread once the logged-in user's session has ended.
     */
    public void userLoggedOut()
    {
    }

    /**
     * Called on the main thread after the dashboard has closed.
     */
    public void onDashboardDisappear()
    {
    }
}
