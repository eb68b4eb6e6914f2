/*
 * Base class for a game screen that creates its GameView in the constructor and answers that
 * view's drawing, touch and focus callbacks, whose defaults do nothing. Size queries, posted tasks
 * and redraw requests all go through the view.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public abstract class Screen implements ScreenSize {

	protected GameView view;
	public SceneListener listener;

	public Screen(){
		createView();
	}

	protected void onSizeChanged(int w,int h){}

	public void onResize(int w,int h){}

	public void post(Runnable r){
		view.post(r);
	}

	public int getHeight(){
		// A View reports height and width as 0 until it has been laid out.
		return view.getHeight();
	}

	public int getWidth(){
		return view.getWidth();
	}

	public ArrayList children = new ArrayList();

	public View createView(){
		view=new GameView(AppContext.getContext(), this);
		return view;
	}

	protected void onDraw(Canvas canvas) {

	}

	public boolean onTouchEvent(MotionEvent event) { 
		return false;  
	}

	public void onWindowFocusChanged(boolean hasWindowFocus) {
	}

	public void postInvalidate() {
		view.postInvalidate();
	}
}
