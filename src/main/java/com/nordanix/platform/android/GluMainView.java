/*
 * Drives a frame loop for a SurfaceView: a single-thread ScheduledThreadPoolExecutor runs
 * TickTask, which calls the activity's onDrawFrame with the uptime clock. Timing starts on surface
 * creation or resume and uses the activity's tick rate. A rate of 0 schedules nothing, -1 runs one
 * frame, and any other value repeats at that period in milliseconds. Pause, stop and destroy queue
 * a last frame, then shut the executor down and wait for it. TickRateChanged sets a flag that the
 * next tick sees; the Handler then cancels and reschedules.
 */
package com.nordanix.platform.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GluMainView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * m_Ticking is handed to onDrawFrame. It is true for scheduled frames; for the last frame
	 * queued by stopTimer it is true from onPause and false from kick.
	 */
	private final class TickTask implements Runnable
	{
		private boolean m_Ticking;

		public TickTask( boolean ticking )
		{
			m_Ticking = ticking;
		}

		@Override
		public final void run( )
		{
			long time = SystemClock.uptimeMillis( );
			m_Activity.onDrawFrame( time, m_Ticking );

			// reschedule the timer on the UI thread when the tick rate changed
			if( m_TickRateChanged )
			{
				// The flag is cleared before posting, so each change sends one message while the
				// old schedule keeps running until the Handler cancels it.
				m_TickRateChanged = false;
				m_Kicker.sendEmptyMessage( 1 );
			}
		}
	};

	private ScheduledThreadPoolExecutor	m_Executor;
	private ScheduledFuture<?>			m_TickTaskFuture;
	private boolean						m_JavaSurfaceExists;
	/**
	 * True while a periodic schedule is active; startTimer will not add a second schedule while it
	 * is set.
	 */
	private boolean						m_Ticking;
	private GluPlatformActivity			m_Activity;
	private boolean						m_TickRateChanged = false;

	public GluMainView( Context context, GluPlatformActivity activity )
	{
		super( context );

		getHolder( ).addCallback( this );
		m_Activity = activity;
	}

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that creates the view. Message 1 is therefore handled there rather than on the executor
	 * thread.
	 */
	private Handler m_Kicker = new Handler( )
	{
		@Override
		public final void handleMessage( Message msg )
		{
			switch( msg.what )
			{
				case 1:
				{
					m_Ticking = false;
					// The future is cancelled without interrupting, and get() waits for any
					// running tick. Its cancellation exception is ignored. There is no future yet
					// when the rate changed before the view ever had a surface.
					if( null != m_TickTaskFuture )
					{
						m_TickTaskFuture.cancel( false );
						try
						{
							m_TickTaskFuture.get( );
						}
						catch( Exception e )
						{
						}
					}

					// A tick rate of 0 leaves no periodic task running, and -1 runs a single frame.
					int tickRate = (null != m_Activity ? m_Activity.GetTickRate( ) : 0);
					if( (null != m_Executor) && (0 != tickRate) && (-1 != tickRate) )
					{
						m_Ticking = true;
						m_TickTaskFuture = m_Executor.scheduleAtFixedRate( new TickTask( true ), tickRate, tickRate, TimeUnit.MILLISECONDS );
					}
					else if( (null != m_Executor) && (-1 == tickRate) )
					{
						// A one-frame run leaves m_Ticking false, so a later startTimer can still
						// schedule.
						m_Executor.execute( new TickTask( true ) );
					}
					break;
				}
				default:
				{
					assert( false );
					break;
				}
			}
		}
	};

	final void TickRateChanged( )
	{
		GluDebug.trace( );
		m_TickRateChanged = true;
	}

	/**
	 * Creates an executor if none exists so that stopTimer has one to drain. The result is one
	 * final frame with ticking false, then shutdown, leaving m_Executor null.
	 */
	private void kick( )
	{
		GluDebug.trace( );
		if( null == m_Executor )
		{
			m_Executor = new ScheduledThreadPoolExecutor( 1 );
		}

		stopTimer( false );
	}

	private void startTimer( )
	{
		GluDebug.trace( );
		if( null == m_Executor )
		{
			m_Executor = new ScheduledThreadPoolExecutor( 1 );
		}

		// A schedule starts only with no active schedule and an existing surface. A resume before
		// surfaceCreated does nothing, and surfaceCreated starts it later.
		if( (null != m_Executor) && !m_Ticking && m_JavaSurfaceExists )
		{
			int tickRate = m_Activity.GetTickRate( );
			GluDebug.trace( "tickrate: " + tickRate );
			// A rate of -1 means run a single frame instead of a periodic schedule, and 0 runs none.
			// For example, a rate of 33 ticks about every 33 ms.
			if( (-1 != tickRate) && (0 != tickRate) )
			{
				m_Ticking = true;
				m_TickTaskFuture = m_Executor.scheduleAtFixedRate( new TickTask( true ), tickRate, tickRate, TimeUnit.MILLISECONDS );
			}
			else if( -1 == tickRate )
			{
				m_Executor.execute( new TickTask( true ) );
			}
		}
	}

	private void stopTimer( boolean ticking )
	{
		GluDebug.trace( "ticking: " + ticking );
		if( null != m_Executor )
		{
			// The last frame is queued before shutdown, which still runs tasks already submitted,
			// so it draws before termination. With the executor's default policy, shutdown also
			// cancels the periodic schedule.
			m_Executor.execute( new TickTask( ticking ) );

			m_Executor.shutdown( );
			try
			{
				// Waits up to 60 seconds for the queued frame and any running tick; if
				// interrupted, it forces shutdown instead.
				m_Executor.awaitTermination( 60, TimeUnit.SECONDS );
			}
			catch( InterruptedException e )
			{
				m_Executor.shutdownNow( );
			}

			// A shut-down executor accepts no new tasks, so it is dropped and the next startTimer
			// or kick creates a fresh one.
			m_Executor = null;
			m_Ticking = false;
		}
	}

	final void onDestroy( )
	{
		GluDebug.trace( );
		kick( );
	}

	final void onPause( )
	{
		GluDebug.trace( );
		// Pause passes true to the final frame, whereas stop and destroy go through kick and pass
		// false.
		stopTimer( true );
	}

	final void onResume( )
	{
		GluDebug.trace( );
		startTimer( );
	}

	final void onStop( )
	{
		GluDebug.trace( );
		kick( );
	}

	@Override
	public void onWindowFocusChanged( boolean hasWindowFocus )
	{
		GluDebug.trace( "hasWindowFocus: " + hasWindowFocus );
		if( hasWindowFocus )
		{
			m_Activity.onViewFocus( );
		}
		else
		{
			m_Activity.onViewLostFocus( );
		}

		super.onWindowFocusChanged( hasWindowFocus );
	}

	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
		GluDebug.trace( "format: " + format + " width: " + width + " height: " + height );
	}

	@Override
	public void surfaceCreated( SurfaceHolder holder )
	{
		GluDebug.trace( );
		// Set before startTimer, which refuses to schedule without it.
		m_JavaSurfaceExists = true;

		startTimer( );
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder holder )
	{
		GluDebug.trace( );
		// Only clears the flag. A running schedule is not stopped here; that is left to pause,
		// stop and destroy.
		m_JavaSurfaceExists = false;
	}

	@Override
	public void onAttachedToWindow( )
	{
		GluDebug.trace( );
		super.onAttachedToWindow( );
	}

	@Override
	protected void onDetachedFromWindow( )
	{
		GluDebug.trace( );
		super.onDetachedFromWindow( );
	}

	@Override
	public void onFinishTemporaryDetach( )
	{
		GluDebug.trace( );
		super.onFinishTemporaryDetach( );
	}

	@Override
	public void onStartTemporaryDetach( )
	{
		GluDebug.trace( );
		super.onStartTemporaryDetach( );
	}

	@Override
	public void onWindowVisibilityChanged( int visibility )
	{
		GluDebug.trace( "visibility: " + visibility );
		super.onWindowVisibilityChanged( visibility );
	}

	@Override
	protected void onVisibilityChanged( View changedView, int visibility )
	{
		GluDebug.trace( "visibility: " + visibility );
		super.onVisibilityChanged( changedView, visibility );
	}
}
