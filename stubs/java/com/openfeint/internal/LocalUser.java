// Stand-in for the OpenFeint SDK's current-user record: the user OpenFeintInternal.getCurrentUser()
// returns. Only the name is read by the game.
package com.openfeint.internal;

public class LocalUser
{
    public String name;

    LocalUser(String name)
    {
        this.name = name;
    }
}
