/*
 * Hashtable whose get and put lowercase String keys before delegating, so a value put under "Foo"
 * is found by get("FOO"); non-String keys pass through unchanged.
 */
package com.nordanix.platform.android.resdl;

import java.util.Hashtable;

public final class CaseInsensitiveHash<K,V> extends Hashtable<K,V>
{
  public final V get(Object pKey)
  {
    if (pKey instanceof String)
    {
      pKey = ((String)pKey).toLowerCase();
    }
    return super.get(pKey);
  }
  
  public final V put(K key, V value)
  {
    if (key instanceof String)
    {
      key = (K)(((String)key).toLowerCase());      
    }
    return super.put(key, value);
  }
}
