package com.solsatra.android.GAND.GloftAVAT_EN;

import android.content.Context;
import android.os.Vibrator;

public class DeviceManager
{
    private static Vibrator vibrator;
    public static boolean ready=false;
    /**
     * Singleton instance.
     */
    private static DeviceManager instance = null;

    GameScreen activity;

    /**
      Gets the global instance.
     */
    public static DeviceManager getInstance(GameScreen game)
    {
        if (instance==null) instance=new DeviceManager();
        instance.activity = game;
        return instance;
    }

    static Screen currentScreen=null;
    /**
     * A null screen leaves the current one in place; the options menu is closed whenever a screen
     * was already set, even if s is null.
     */
    public void setScreen(Screen s)
    {
    	Screen tmp = currentScreen;
        if(s!=null){
            currentScreen = s;
            // Views must be swapped on the UI thread.
            activity.runOnUiThread(new ScreenSwitcher(this));
        }
        if(tmp != null)
        {
        	((GameScreen)AppContext.getContext()).closeOptionsMenu();
        }
    }
    
    /**
     * Posts the task to the current screen once ready, otherwise keeps it as the pending task.
     */
    public static Runnable pendingTask=null;
    /**
     * Before ready, only the last queued task is kept; an earlier one is replaced. When ready but
     * no screen exists, the task is dropped.
     */
    public void runOrQueue(Runnable r){
    	if(ready){
        	if(currentScreen!=null)
        		currentScreen.post(r);
    	}else
    		pendingTask = r;
    }
    
    /**
      Emits vibrations for the specified number of milliseconds.
      @return always true
     */
    public boolean vibrate(int millis)
    {
        // The vibrator service is looked up once and reused.
        if (vibrator==null) vibrator=(Vibrator)AppContext.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(millis);
        return true;
    }

    public Screen getScreen(){
    	return currentScreen;
    }
}
