package com.nordanix.platform.android;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import javax.microedition.khronos.egl.EGL10;

/**
 * Platform services the rest of the game calls into. Implemented by the activity side.
 */
interface GluCallback
{
	public boolean APKExistsDir( String path );
	public void AddLocalNotification( long interval, long elapsedTime, String title, String text );
	public void CancelAllLocalNotifications( );
	public EGL10 CreateEGL( );
	public void DestroySoundEngine( );
	public void DestroyVibrationEngine( );
	public void EnableMultipleTouch( boolean enable );
	public void EnablePushNotifications( boolean enable );
	public boolean EnumInit( String directory, boolean folders );
	public EnumResult EnumNext( );
	public void FinishApp( );
	public int GetAndroidMinBufferSize( int sampleRate, int channels, int bitsPerSample );
	public long GetDeviceAvailableMemory( );
	public int GetDeviceOrientation( );
	public boolean InitialiseSoundEngine( boolean recreate, int sampleRate, int channels, int bitsPerSample, int bufferSize, int maxCachedAudio );
	public MediaPlayer InitialiseSoundEvent( String filename, long offset );
	public boolean InitialiseVibrationEngine( );
	public boolean LaunchURL( String javaString );
	public AssetFileDescriptor OpenAPKFile( String path );
	public boolean PlayVibration( long pattern );
	public void SetAutoRotationValues( long minValueForPortraitMode, long maxValueForPortraitMode, long minValueForLandscapeMode, long maxValueForLandscapeMode );
	public boolean SetDeviceOrientation( int orientation );
	public void SetTickRate( int ticks );
	public void SetVolume( byte volume );
	public boolean StartAudioStream( );
	public boolean StartAutoRotation( long ticks );
	public void StartLocalNotificationService( );
	public boolean StartMovieActivity( String filename, long offset );
	public void StopAudioStream( );
	public void StopAutoRotation( );
	public boolean StopVibration( );
	public void SystemMessageBox( String title, String message );
};
