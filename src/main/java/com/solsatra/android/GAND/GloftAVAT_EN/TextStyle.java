/*
 * Styles text on one shared Paint from a static table of eight typefaces: the default and
 * monospace families, each in four styles. styleFlags records which bold or italic parts each
 * typeface lacks, so applyTo can fake them. getInstance lazily builds one style-0 instance and
 * measures its line height and ascent.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import android.graphics.Paint;
import android.graphics.Typeface;

public class TextStyle
{
	private static float[] textSizes ={14.0f,11.0f,18.0f};
	private static TextStyle instance=null;
	private static Typeface[] typefaces = new Typeface[8];
	private static byte[] styleFlags = new byte[8];
	static Paint paint;
	private byte fontBits;
	private byte styleIndex;
	private byte lineHeight;
	private byte ascent;
	private byte sizeBits;

	static {
		// Create the typefaces and style flags   
		String fontName = null;
		for (int i = 0; i < 8; ++i) {
			// fontName is never reset, so indices 4-7 use monospace and 0-3 the default family.
			if ((i & 4) != 0) fontName = "monospace";
			typefaces[i] = Typeface.create(fontName, i & 0x03);// if fontName==null--> default typeface font
			// Example: if style 3 comes back only bold, 3 & ~1 leaves flag 2, so italics are faked
			// with skew.
			styleFlags[i] = (byte) ((i & 3) & ~typefaces[i].getStyle());
		}
		// Create the paint object
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	private TextStyle(int fontBits, int styleIndex, int sizeBits){
		this.fontBits = (byte)fontBits;
		this.styleIndex = (byte)styleIndex;
		this.sizeBits = (byte)sizeBits;
		synchronized (paint) {	
			Paint paint = getPaint();
				// ascent() is negative, so lineHeight is descent minus ascent; ascent -13 and
				// descent 4 give 17 and store 13.
				int descent = Math.round(paint.ascent());
				lineHeight = (byte) (Math.round(paint.descent()) - descent);
				ascent = (byte) -descent;
		}
	}


	public static TextStyle getInstance(){
		return createInstance();
	}

	private static TextStyle createInstance(){
		if (instance == null) {
			instance = new TextStyle(0,0,0);
		}
		return instance;
	}

	private  Paint getPaint(){
		return applyTo(paint);
	}

	public Paint applyTo(Paint paint)
	{
		// Bit 0x20 shifted right by 3 becomes 4 and picks the monospace half; fontBits 0x20 with
		// styleIndex 1 gives index 5.
		int index = ((fontBits & 0x20) >> 3) | (styleIndex & 3);
		byte styleFlags = TextStyle.styleFlags[index];

		paint.setTypeface(typefaces[index]);
		// sizeBits 0-7 pick 14, 8-15 pick 11 and 16-23 pick 18.
		paint.setTextSize(textSizes[sizeBits >> 3]);
		paint.setFakeBoldText((styleFlags & 1) != 0);
		paint.setTextSkewX((styleFlags & 2) == 0 ? 0f : 0.25f);
		
		return paint;
	}

}
