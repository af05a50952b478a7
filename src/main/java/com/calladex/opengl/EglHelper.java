/*
 * Manages one EGL setup for rendering into a SurfaceHolder. start must run first: it initializes
 * the default display, keeps the first config matching the spec and creates a context that shares
 * with no other. createSurface then binds a window surface for the holder to that context,
 * releasing any earlier surface first. swap presents each frame, and finish releases the surface,
 * context and display in that order.
 */
package com.calladex.opengl;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

// Sets up EGL for GLSurfaceView: display, config and context once, then a window surface per holder
class EglHelper
{
	private EGL10      mEgl;
	private EGLDisplay mEglDisplay;
	private EGLConfig  mEglConfig;
	private EGLContext mEglContext;
	private EGLSurface mEglSurface;

	// Initializes the display and creates a context for the first config matching the spec
	public void start(int[] configSpec)
	{
		mEgl = (EGL10) EGLContext.getEGL();
		mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		// The version numbers written into the array are discarded.
		mEgl.eglInitialize(mEglDisplay, new int[2]);

		EGLConfig[] configs = new EGLConfig[1];
		// Only one config is asked for, so only the first match is used.
		mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, new int[1]);
		mEglConfig = configs[0];

		mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
		mEglSurface = null;
	}

	// Makes the window surface of the holder current, replacing the previous one, and returns its GL
	public GL createSurface(SurfaceHolder holder)
	{
		// The previous surface is unbound and destroyed before the new one is created, so at most
		// one window surface is held.
		destroySurface();
		mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);
		mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
		return mEglContext.getGL();
	}

	// Presents the rendered frame; false when it could not be shown
	public boolean swap()
	{
		// Before start or after finish, mEgl is null and this returns false without calling EGL.
		return mEgl != null && mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
	}

	// Releases the surface, the context and the display
	public void finish()
	{
		if (mEgl == null)
			return;
		destroySurface();
		if (mEglContext != null)
			mEgl.eglDestroyContext(mEglDisplay, mEglContext);
		// Termination comes after the surface and context are destroyed, because both belong to
		// this display.
		mEgl.eglTerminate(mEglDisplay);
		mEglContext = null;
		mEglDisplay = null;
		mEgl = null;
	}

	/**
	 * Unbinds the current surface and context before destroying the surface, since EGL defers
	 * destroying a surface that is still current. The field is cleared in every case, so a second
	 * call does nothing.
	 */
	private void destroySurface()
	{
		if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE)
		{
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
		}
		mEglSurface = null;
	}
}
