package com.nordanix.platform.android.resdl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DummyGLView extends GLSurfaceView
{
  /**
   * Read and written only in renderer callbacks, which run on the GL thread.
   */
  private boolean m_switchedAlready = false;
  
  public DummyGLView()
  {
    // ResDL's context must already exist when this view is constructed.
    super(ResDL.getContext());
    
    super.setRenderer(new DummyRenderer());

    super.setFocusable(true);
    super.setFocusableInTouchMode(true);
  }
  
  private class DummyRenderer implements GLSurfaceView.Renderer
  {    
    public final void onSurfaceChanged(GL10 gl, int width, int height)
    {
      gl.glViewport(0, 0, width, height);
      Debug.log("dummy onSurfaceChanged(" + width + ", " + height + ")");
      // A zero-sized surface keeps the last stored dimensions instead of overwriting them with 0.
      if ( width != 0 && height != 0 )
      {
        ResDL.sm_actualWidth = width;
        ResDL.sm_actualHeight = height;
      }
      // Runs on every surface change, after the new size has been stored.
      GameLet.instance.setBuildVariant();
      
      // Only switch to the resource view on the first surface change
      if (!m_switchedAlready)
      {
        GameLet.instance.handlerSwitchToResView();
        m_switchedAlready = true;
      }
    }

    public final void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
      String glString = gl.glGetString(GL10.GL_VENDOR);
      Debug.log("GL Vendor: " + glString);
      glString = gl.glGetString(GL10.GL_RENDERER);
      Debug.log("GL Renderer: " + glString);
      glString = gl.glGetString(GL10.GL_VERSION);
      Debug.log("GL Version: " + glString);
      glString = gl.glGetString(GL10.GL_EXTENSIONS);
      Debug.log("GL Extensions: " + glString);

      // Plain substring matches against the extension list returned just above.
      GameLet.instance.m_supportsDXTCCompression = glString.contains("GL_EXT_texture_compression_dxt1");
      GameLet.instance.m_supportsPVRTCCompression = glString.contains("GL_IMG_texture_compression_pvrtc");

      GameLet.instance.m_supportsATITCCompression = glString.contains("GL_ATI_texture_compression_atitc");
      
      Debug.log("This device " + (GameLet.instance.m_supportsATITCCompression ? "supports" : "doesn't support") + " ATITC texture compression");
      Debug.log("This device " + (GameLet.instance.m_supportsDXTCCompression ? "supports" : "doesn't support") + " DXTC texture compression");
      Debug.log("This device " + (GameLet.instance.m_supportsPVRTCCompression ? "supports" : "doesn't support") + " PVRTC texture compression");
    }
    
    public final void onDrawFrame(GL10 gl)
    {
      gl.glClearColor(0, 0, 0, 1.0f);
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    }
  }
}
