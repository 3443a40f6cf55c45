/*
 * Package-private interface listing the calls a host class supplies for sound, vibration,
 * orientation and auto-rotation, EGL creation, APK file access, directory enumeration, local and
 * push notifications, URLs, message boxes and the tick rate. It holds no state and no
 * implementations.
 */
package com.nordanix.platform.android;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import javax.microedition.khronos.egl.EGL10;

interface GluCallback
{
	public boolean APKExistsDir( String path );
	public void AddLocalNotification( long when, long badge, String title, String message );
	public void CancelAllLocalNotifications( );
	public EGL10 CreateEGL( );
	public void DestroySoundEngine( );
	public void DestroyVibrationEngine( );
	public void EnableMultipleTouch( boolean enable );
	public void EnablePushNotifications( boolean enable );
	public boolean EnumInit( String directory, boolean folders );
	/**
	 * Returns an EnumResult, which carries one filename and one length.
	 */
	public EnumResult EnumNext( );
	public void FinishApp( );
	public int GetAndroidMinBufferSize( int sampleRate, int channels, int bitsPerSample );
	public long GetDeviceAvailableMemory( );
	public int GetDeviceOrientation( );
	/**
	 * Takes the PCM mixing flag, sample rate, channel count, bits per sample, buffer size in bytes
	 * and samples per buffer together.
	 */
	public boolean InitialiseSoundEngine( boolean usePCMMixing, int sampleRate, int channels, int bitsPerSample, int bufferSizeInBytes, int samplesPerBuffer );
	public MediaPlayer InitialiseSoundEvent( String filename, long event );
	public boolean InitialiseVibrationEngine( );
	public boolean LaunchURL( String url );
	public AssetFileDescriptor OpenAPKFile( String path );
	public boolean PlayVibration( long duration );
	public void SetAutoRotationValues( long orientation0, long orientation90, long orientation180, long orientation270 );
	public boolean SetDeviceOrientation( int orientation );
	public void SetTickRate( int tickRateMS );
	public void SetVolume( byte volume );
	public boolean StartAudioStream( );
	public boolean StartAutoRotation( long allowedRotations );
	public void StartLocalNotificationService( );
	public boolean StartMovieActivity( String filename, long event );
	public void StopAudioStream( );
	public void StopAutoRotation( );
	public boolean StopVibration( );
	public void SystemMessageBox( String title, String message );
};
