package com.nordanix.platform.android;

// Debug tracing is switched off; all of these are no-ops.
public final class GluDebug
{
	/**
	 * The methods are kept so call sites compile, even though they do nothing.
	 */
	public synchronized static final void trace( )
	{
	}

	public synchronized static final void trace( String message )
	{
	}

	public synchronized static final void traceEnd( )
	{
	}

	public synchronized static final void OpenFile( )
	{
	}

	public synchronized static final void CloseFile( )
	{
	}

	public synchronized static final void DDD( )
	{
	}

	public synchronized static final void DDD( String message )
	{
	}
}
