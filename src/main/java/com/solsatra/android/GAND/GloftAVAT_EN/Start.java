/*
 * On construction, sets the canvas scale to 1 and starts a background thread that reads the
 * display's pixel size and scaled density. The thread checks once a second until width and height
 * are both positive. It then picks a scale for three exact size and density combinations and keeps
 * 1 for any other. Any exception during this work resets the scale to 1.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class Start extends MainScreen implements Runnable
{
	boolean sizeKnown=false;
	public Start() {
		GameCanvasView.setScale(1f, 1f);
		GameScreen.creatingView = false;
		new Thread(this).start();
	}
	@Override
	public void run() {
		try {
			int w=0,h=0; float s=1;
			// poll once a second until the display reports a usable size
			while(!sizeKnown)
			{
				Thread.sleep(1000);
				Context context = AppContext.getContext();
				DisplayMetrics metrics = new DisplayMetrics();
				if(context != null)
				{
					// "window" is the system service name for the WindowManager.
					WindowManager wm = (WindowManager) context.getSystemService("window");
					if(wm != null)
					{
						Display display = wm.getDefaultDisplay();
						if(display != null)
						{
							display.getMetrics(metrics);
							w = metrics.widthPixels;
							h = metrics.heightPixels;
							s = metrics.scaledDensity;
						}
					}
				}
				if(w > 0 && h > 0){
					sizeKnown = true;
				}
				String str1 = "$$$$$$$ get current display " + w + ":" + h;
			}
			float scale=1;
			// Example: 854x480 at scaledDensity 1.5 gives 1.5, while 800x480 at 1.5 matches
			// nothing and stays 1.
			if((w==320 && h==240 && s==1f))
				scale = 0.75f;
			else if(w==854 && h==480 && s==1.5f)
				scale = 1.5f;
			else if(w==640 && h==360 && s==1f)
				scale = 1.125f;

			String str = "################# "+scale+", "+ scale;
			GameCanvasView.setScale(scale,scale);
		} catch (Exception e) {
			String str = "error setScale "+e;
			GameCanvasView.setScale(1,1);
		}
	}
}
