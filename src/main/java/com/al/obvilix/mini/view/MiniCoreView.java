package com.al.obvilix.mini.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.al.obvilix.settings.AppPreferences;
import com.al.obvilix.settings.GameConstants;
import com.al.obvilix.settings.InputEvent;

import java.util.concurrent.ArrayBlockingQueue;

public class MiniCoreView extends SurfaceView implements SurfaceHolder.Callback
{
    //the core rendering thread
    private GameThread renderThread;
    //eventpool for storing input events
    private ArrayBlockingQueue eventPool;

    private long lastFrameTime = 0;

    //bundle containing information about the current state
    private Bundle savedState;

    private Context context;
    private SurfaceHolder surfaceHolder;
    private Handler handler;
    private int surfaceWidth;
    private int surfaceHeight;
    public boolean surfaceReady;

    public MiniCoreView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        //pick up the surface holder
        surfaceHolder = getHolder();
        //register this as a callback
        surfaceHolder.addCallback(this);
        //can't render before this has been run at least once
        surfaceReady = false;
        //initialise the fixed event pool
        initEventPool();
        this.context = context;
        //make sure we get key events
        setFocusable(true);
    }

    /**
     * Initialise & fill the input pool
     */
    public void initEventPool()
    {
        // The pool holds exactly targetFps events, all created up front, and each event is given
        // the pool it is drawn from.
        eventPool = new ArrayBlockingQueue(GameConstants.targetFps);
        for (int i = 0; i < GameConstants.targetFps; i++)
        {
            eventPool.add(new InputEvent(eventPool));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        // Only back is the game's; other keys, such as the volume, are left to the system.
        if (keyCode != KeyEvent.KEYCODE_BACK)
        {
            return super.onKeyDown(keyCode, msg);
        }
        try
        {
            InputEvent event = (InputEvent)eventPool.take();
            event.onKeyEvent(msg);
            //hand over the event to the game thread, which returns it to the pool
            renderThread.queueTouch(event);
            Log.d("MiniCoreView", "onKeyDown");
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg)
    {
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyUp(keyCode, msg);
    }



    @Override
    public boolean onTouchEvent(MotionEvent anEvent)
    {
        //input events go on the game thread's queue
        try
        {
            //get historical batch sizes - events are buffered between processors
            int historySize = anEvent.getHistorySize();
            if (historySize > 0)
            {
                // Each batched historical sample uses its own pooled event, oldest first, before
                // the current sample.
                for (int i = 0; i < historySize; i++)
                {
                    // take() blocks until a pooled event is available; the game thread returns
                    // each queued event to the pool.
                    InputEvent event = (InputEvent)eventPool.take();
                    event.onHistoricalMotion(anEvent, i);
                    //queue
                    renderThread.queueTouch(event);
                }
            }
            //process latest event
            InputEvent event = (InputEvent)eventPool.take();
            event.onMotionEvent(anEvent);
            //queue
            renderThread.queueTouch(event);
        }
        catch (InterruptedException e)
        {
            Log.e(GameConstants.gameTag, e.getMessage(), e);
        }

        //throttle touch input
        try
        {
            // Sleeping 16 ms on the UI thread after every touch event caps touch handling at about
            // 1000 / 16 ≈ 62 events per second.
            Thread.sleep(16);
        }
        catch (InterruptedException e)
        {
            Log.e(GameConstants.gameTag, e.getMessage(), e);
        }

        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {

    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // The size is kept so a thread created later in startThread can still be given it.
        surfaceWidth = width;
        surfaceHeight = height;
        if (renderThread != null)
        {
            renderThread.onSizeChanged(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        //this flag tells us we can render
        surfaceReady = true;
        // The running check means the thread is started only once. This branch covers startThread
        // having been called before the surface existed.
        if (renderThread != null && !renderThread.running)
        {
            renderThread.setRunning(true);
            renderThread.start();
            // savedState stays null unless setSavedState was called.
            renderThread.onSaveState(savedState);
        }
    }


    //returns the thread, i.e. the renderer
    public GameThread getThread()
    {
        return renderThread;
    }

    public void startThread()
    {
        // A new thread is built on each call, using whatever handler was set beforehand.
        renderThread = new GameThread(surfaceHolder, context, handler);

        //only start the thread if the surface is initialised
        if (surfaceReady)
        {
            //call the thread size callback explicitly
            renderThread.onSizeChanged(surfaceWidth, surfaceHeight);
            //restore state
            renderThread.onSaveState(savedState);
            //start render thread
            renderThread.setRunning(true);
            renderThread.start();
        }
    }

    @Override
    public Handler getHandler()
    {
        return handler;
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        //can't render now
        surfaceReady = false;
    }

    public void stopThread()
    {
        // This requires startThread to have run first. Interrupts are ignored, so this keeps
        // waiting until the thread has ended.
        boolean retry = true;
        //stop the executive thread
        renderThread.setRunning(false);
        while (retry)
        {
            try
            {
                renderThread.join();
                retry = false;
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void shutdown()
    {
        AppPreferences.firstRun = false;
        stopThread();
    }

    public Bundle getSavedState()
    {
        return savedState;
    }

    public void setSavedState(Bundle savedState)
    {
        this.savedState = savedState;
    }
}
