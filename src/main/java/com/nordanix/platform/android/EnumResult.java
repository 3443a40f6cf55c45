/*
 * Pairs a filename with a length as one enumeration result.
 */
package com.nordanix.platform.android;

public class EnumResult
{
	public long		m_Length;
	public String	m_Filename;
}
