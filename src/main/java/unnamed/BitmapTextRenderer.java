/*
 * Draws text pixel by pixel from a bitmap font read from the /Test.kar resource when the object is
 * built. The font has 16 bytes per character, one byte per row, and the most significant bit is
 * the leftmost pixel. setFontMetrics sets the pixel scale and a per-row sideways shift, which
 * drawText applies while plotting each set bit as a block of single-pixel lines.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapTextRenderer {

	public int scaleX = 1;
	public int scaleY = 1;
	public int spacing = 0;
	/**
	 * 4097 slots hold 256 character codes at 16 rows each.
	 */
	public int[] fontData = new int[4097];

	public BitmapTextRenderer() {
		int kIterator = 0;
		InputStream in = this.getClass().getResourceAsStream("/Test.kar");
		try {
			int data;
			// Each byte (0–255) is stored in file order, so glyph c starts at index c*16.
			while((data = in.read()) != -1)
			{
				fontData[kIterator] = data;
				kIterator++;
			}
			in.close();
		}catch(IOException ex)
		{}
	}
	

	public final void setFontMetrics(int nScaleY, int nScaleX, int nSpacing) {
		scaleY = nScaleY;
		scaleX = nScaleX;
		spacing = nSpacing;
	}
	
	private static char[] toBits(int value)
	{
		byte bitIterator = 0;
		int[] bitMasks = new int[]{128,64,32,16,8,4,2,1};
		char[] output = new char[8];
		while(bitIterator < 8)
		{
			// For example, 160 (0xA0) gives "10100000".
			output[bitIterator] = (value & bitMasks[bitIterator]) == bitMasks[bitIterator]? '1':'0';
			bitIterator++;
		}
		return output;
	}

	private static void drawPixel(Graphics g, int x, int y) {
		g.drawLine(x, y, x, y);
	}

	
	public final void drawText(Graphics g, int textStartX, int textStartY, String text) {
		if (text.equals("")) return ;
		byte charIndex = 0;
		while (charIndex < text.length())
		{
			byte row = 0;
			// The shift grows by spacing on every row. With spacing 1, row 0 is offset 0 and row 3
			// is offset 3, which slants the glyph to the right as it goes down.
			int offsetPixel = -1* spacing;
			while (row < 16)
			{
				char[] value;
				value = toBits(fontData[(text.charAt(charIndex)) * 16+ row]);
				offsetPixel += spacing;
				
				byte i=0;
				while (i < 8)
				{
					boolean pixelSet = value[i] =='1';
					if (pixelSet)
					{
						byte x = 0;
						while (x  < scaleX)
						{
							// With scaleX 2 and textStart 10, character 1, bit 3, x 1, spacing 0
							// lands at 10+16+6+1 = 33.
							int posPixelX = textStartX + (charIndex  * 8 * scaleX) + (i * scaleX) +x +offsetPixel;
							int posPixelY = textStartY - 1 + (row * scaleY);
							drawPixel(g, posPixelX, posPixelY);
						    byte y = 0;
							// This fills the scaleY-pixel vertical run for this column; its first
							// pixel repeats the one drawn just above.
							while (y < this.scaleY ) {
								drawPixel(g, posPixelX, posPixelY + y);
						    	y++;
						    }
						    x++;
						}
					}
					i++;
				}

				row++;
			}
			charIndex++;
		}
	}
}
