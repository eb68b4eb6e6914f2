/*
 * A plain Android View that passes drawing, touch and window-focus callbacks to the Screen it was
 * built with. Each Screen supplies its own behaviour without subclassing View.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public class GameView extends View{
	private Screen screen;
	
	public GameView(Context context, Screen screen2) {
		super(context);
		screen=screen2;
	}
	
	/**
	 * Schedules a redraw of the given view from any thread; a null view does nothing.
	 */
	public static void requestRedraw(GameCanvasView view)
	{
    	if(view!=null){
    		view.postInvalidate();
    	}else if(AppContext.debug){}
    }
	
	protected void onDraw(Canvas canvas) {
    	screen.onDraw(canvas);
    }

    public boolean onTouchEvent(MotionEvent event) {
    	return screen.onTouchEvent(event);
    }
    
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    	screen.onWindowFocusChanged(hasWindowFocus);
    }

}
