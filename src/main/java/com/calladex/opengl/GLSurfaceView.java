/*
 * This code is a surface view that lends its drawing surface to a video player through the
 * listener interface, using GL. The surface callbacks record the size and whether a surface
 * exists. requestGLEnvironment takes a process-wide one-permit semaphore and builds an EGL surface
 * with a static EglHelper shared by all instances. newFrameAvailable swaps buffers and posts a
 * redraw message. endGLEnvironment tears the helper down and gives the permit back. The expected
 * order is surfaceChanged, then requestGLEnvironment, then newFrameAvailable for each frame, and
 * finally endGLEnvironment, so at most one view in the process draws with GL at a time.
 */
package com.calladex.opengl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calladex.mplayerdroid.IMPlayerAndroidInterfaceListener;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

// Class that gets data from the mplayer android interface, that requests
// a GL environment and that is being provided with a render surface by instances
// of the surface
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
											IMPlayerAndroidInterfaceListener.IMPlayerAndroidVideoListener 
{	
	/**
	 * Message codes: RESIZE is posted from surfaceChanged, and REDRAW is posted after each
	 * successful buffer swap.
	 */
	final public static int HANDLER_NOTIFICATION_REDRAW = 100;
	final public static int HANDLER_NOTIFICATION_RESIZE = 101;
	/**
	 * The shown code only reads this flag, never writes it; it gates whether the shared helper is
	 * started at all.
	 */
	private static boolean START_FINISH_HELPER = true;
	/**
	 * Static, so it is shared by every instance: init and endGLEnvironment set it, and the first
	 * surface creation after that starts the helper and clears it.
	 */
	private static boolean mEGLNeedStart = false;
	
	/**
	 * One permit, so only one view in the process can hold the GL environment; a second
	 * requestGLEnvironment blocks until the holder releases it.
	 */
	private static final Semaphore sEglSemaphore = new Semaphore(1);
	// Whether this view holds the semaphore's permit, which it alone may release
	private final AtomicBoolean mHoldsEgl = new AtomicBoolean(false);
    /**
     * Created by the first view constructed and then reused by every later view.
     */
    private static EglHelper mEglHelper = null;
    private SurfaceHolder    mHolder;
    /**
     * True from surfaceChanged until surfaceDestroyed; without it requestGLEnvironment returns 0
     * and frames are rejected.
     */
    private boolean 		 mSYSHasSurface = false;
    /**
     * Set on every surfaceChanged so that the next frame rebuilds the EGL surface at the new size.
     */
    private boolean			 mNeedRestartSurface = false;
    private boolean 		 mHasFocus = true;
    private boolean			 mVisibility = true;
	/**
	 * -1 means no size is known; newFrameAvailable drops frames while either dimension is not
	 * positive.
	 */
	private int				 mWidth = -1;
	private int				 mHeight = -1;
	/**
	 * Non-null only after an EGL surface was created; hasGLEnvironment reports exactly this.
	 */
	GL10					 gl = null;
	
	// Handler that receives the resize notifications, if set
	private Handler			handler;
	/**
	 * When true, endGLEnvironment paints black frames before tearing GL down.
	 */
	private boolean			autoReset;

	    
    public GLSurfaceView(Context context, AttributeSet attrs) 
    {
    	super(context,attrs);
        // Initialize the members of this class
	    init();
    }
    
    public GLSurfaceView(Context context) 
    {
    	super(context);
    	// Initialize the members of this class
	    init();
    }
    
    /**
     * Resets the per-view state and registers this view for surface callbacks; the shared helper
     * is created only if no earlier view made it.
     */
    private void init()
    {
        // Initialize the egl helper
    	if (mEglHelper == null)
	    	mEglHelper = new EglHelper();
	    
    	if (START_FINISH_HELPER)
	    	mEGLNeedStart = true;
    	
    	mSYSHasSurface = false;
    	mNeedRestartSurface = false;
    	mVisibility = true;
    	mWidth = -1;
		mHeight = -1;
		gl = null;
    	
        // Initialize the surface holder
        mHolder = this.getHolder();

        // Add a listener for the surface
        mHolder.addCallback(this);
        
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    }
    
    // Method to request set up the surface
	@Override
	public int requestGLEnvironment()
	{
    	synchronized (this)
    	{
		    // Check if there is a surface availlable
		    if (mSYSHasSurface == false)
		    	return 0;
		    
		    // Acquire the egl resource
		    try {
		    	sEglSemaphore.acquire();
		    	// Marks the permit as owned by this view, so that the release paths give it back
		    	// exactly once.
		    	mHoldsEgl.set(true);
			} catch (InterruptedException e) {
				// Interrupted while waiting: no permit was taken, so failure is reported without
				// releasing anything.
				return 0;
			}
	    	
			// Lets call the function that creates the surface using the helper
			// function
		    try
		    {
				return createSurfaceUsingHelper (mHolder);
		    }
		    catch (Exception ex)
		    {
		    	ex.printStackTrace();
		    	// On any failure the permit is given back so another view can try, and the method
		    	// falls through to return 0.
		    	containingActivityToBackground();
		    }
    	}
		
		return 0;
	}
	
	// An auxiliar function that uses the egl helper to properly create GL surfaces
	private int createSurfaceUsingHelper (SurfaceHolder holder)
	{
		// Start the egl helper
	    if (mEGLNeedStart && START_FINISH_HELPER)
	    {
		    // Asks for a 16-bit depth buffer.
		    int configSpec[] = getConfigSpec();
	    	mEglHelper.start(configSpec);
		    mEGLNeedStart = false;
	    }
	    
	    // Obtain gl
	    gl = (GL10)mEglHelper.createSurface(mHolder);
	    
	    System.out.println("Vendor:" + gl.glGetString(GL10.GL_VENDOR));
	    System.out.println("Renderer:" + gl.glGetString(GL10.GL_RENDERER));
	    System.out.println("Version:" + gl.glGetString(GL10.GL_VERSION));
	    
	    // Set the viewport size
	    gl.glViewport(0, 0, Math.max(mWidth, 50), Math.max(mHeight, 50));
	    
	    // Return the result
	    mNeedRestartSurface = false;
	    return 1;
	}
    
	// Called when the surface is created
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Only clears the size; the surface counts as available once surfaceChanged delivers real
		// dimensions.
		mWidth = -1;
		mHeight = -1;
	}
	
	// Called when the surface is destroyed
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// Marks the surface as gone so frames are rejected; the EGL permit is not released here.
		mSYSHasSurface = false;
		mWidth = -1;
		mHeight = -1;
	}
	
	// Called when a change happens to the surface
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		synchronized (this)
		{
			// Size and flags are written under the lock that requestGLEnvironment and
			// newFrameAvailable also take.
			mWidth = w;
			mHeight = h;
			mSYSHasSurface = true;
			mNeedRestartSurface = true;
		}
		
		synchronized (this)
		{
			// A handler given to setHandler wins; otherwise the view's own handler is used, and if
			// neither exists no resize message is sent.
			Handler auxHandler = this.handler;
			if (auxHandler == null)
				auxHandler = this.getHandler();
			
			if (auxHandler != null)
			{
				Message msg = auxHandler.obtainMessage (HANDLER_NOTIFICATION_RESIZE);
				auxHandler.sendMessage(msg);
			}
		}
		
		
	}

	
	/**
	 * False makes newFrameAvailable drop frames without swapping.
	 */
	public void setSurfaceVisibility (boolean visibility)
	{
		mVisibility = visibility;
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		containingActivityToBackground();
	}
	
	// Releases the egl resource, if this view holds it
	public void containingActivityToBackground()
	{
        // getAndSet makes release happen at most once per acquire, even though detach, failure and
        // endGLEnvironment all call it.
        if (GLSurfaceView.sEglSemaphore != null && mHoldsEgl.getAndSet(false))
        	GLSurfaceView.sEglSemaphore.release();
	}
	
	//------------------------------
	// Interface IMPlayerAndroidVideoListener
	
	@Override
	public int newFrameAvailable()
	{
		// After a size change the EGL surface is rebuilt before presenting; this check runs
		// outside the lock.
		if (mNeedRestartSurface)
			createSurfaceUsingHelper(mHolder);
		mNeedRestartSurface = false;
		
		if (!mSYSHasSurface || gl == null)
		{
			System.out.println("GLSurfaceView::newFrameAvailable rejected frame");
			return 0;
		}
			
		// mHasFocus is never changed in the shown code, so in practice only the size and
		// visibility gate frames here.
		if (mWidth <= 0 || mHeight <= 0 || !mHasFocus || !mVisibility)
			return 0;
			
		synchronized (this)
		{
			// If the gl environment is available, present the renderbuffer
			if (!mEglHelper.swap())
			{
				Log.w ("GLThread", "Swap failed in glhelper");
				return 0;
			}

			// Redraw messages go to the view's own handler, not to the one given to setHandler.
			Handler auxHandler = getHandler ();
			Message msg = auxHandler.obtainMessage (HANDLER_NOTIFICATION_REDRAW);
			auxHandler.sendMessage (msg);
		}
		// Returns 1 only when a frame was actually swapped.
		return 1;
	}

	// Method to end the gl environments
	@Override
	public int endGLEnvironment()
	{
		// Put the last frame black
		if (autoReset)
		{
			try
			{
				// Clears and presents black twice, 50 ms apart; each clear reaches the screen only
				// if newFrameAvailable accepts the frame.
				blackScreen();
				Thread.sleep(50);
				blackScreen();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		// Cleared before teardown so hasGLEnvironment turns false and later frames are rejected.
		gl = null;
		
		// Destroy the gl only if it has been created
		if (mEglHelper != null)
			mEglHelper.finish();
		
		// Makes the next requestGLEnvironment start the shared helper again.
		mEGLNeedStart = true;
		
		if (GLSurfaceView.sEglSemaphore != null && mHoldsEgl.getAndSet(false))
			GLSurfaceView.sEglSemaphore.release();
		
		System.out.println("Destroyed all gl stuff");
		
		return 1;
	}

	/**
	 * Clears colour and depth to opaque black and presents the result; does nothing when no GL
	 * surface exists.
	 */
	private void blackScreen()
	{
		if (gl != null)
		{
			gl.glClearColor(0.0f, 0.0f, 0.0f, 1);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			newFrameAvailable();
		}
	}

	// Method to obtain the needed config spec
	private int [] getConfigSpec() 
	{
                // We want a 16 bit depth buffer
                int[] configSpec =  {
					  EGL10.EGL_DEPTH_SIZE, 16,
					  EGL10.EGL_NONE };

                // Attribute and value pairs ended by EGL_NONE.
                return configSpec;
	}

	@Override
	public int getRenderBufferHeight() {
		// The height is -1 while no surface size is known; the width behaves the same way.
		return mHeight;
	}

	@Override
	public int getRenderBufferWidth() {
		return mWidth;
	}
	
	public void setHandler (Handler h)
	{
		this.handler = h;
	}
	
	public void enableAutoReset (boolean enable)
	{
		this.autoReset = enable;
	}
	
	public boolean hasGLEnvironment()
	{
		return this.gl != null;
	}
}
