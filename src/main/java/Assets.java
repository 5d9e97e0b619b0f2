/*
 * Reads one packed resource and then draws text and sprites from it with bitmap fonts. The
 * resource holds, in order: the images, then for each image a glyph height, a table of glyph
 * offsets and a table of characters, then named sections of string lists and sprite definitions.
 * load must run with a non-null name before any draw or measure call, because those calls read the
 * glyph and sprite tables it fills. Each glyph is a run of pixels along the rows of its sheet,
 * with its width given by the gap to the next offset. Drawing clips to that run and shifts the
 * whole sheet so the glyph lands at the pen position.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Assets
{
    // image index for each sprite
    private static int[] imageIndices;
    
    // all strings    
    public static String[][] strings;      

    // unicode table as char array
    private static char[][] glyphChars;       
    
    // offset of the unicode char in the unicode page
    private static int[][] glyphOffsets;
    
    // spacing for each sprite
    private static int[] spacings;
    
    // all images used in the game
    public static Image[] images;
    
    // height of the glyphs in each image
    public static int[] imageHeights;
    
    // the index of the images in the frame
    public static int[][][] frameIndices;

    public static void load(MIDlet midlet, String name, boolean loadImages)
    {
        Image image = null;
        
        try
        {
        	DataInputStream reader = new DataInputStream(midlet.getClass().getResourceAsStream("s"));
        	
        	// read in the images
        	final int totalImages = reader.readInt();
        	
        	// When loadImages is false, each image is still decoded and then dropped, and its
        	// bytes must be read anyway to reach the tables that follow.
        	if (loadImages)
        		images = new Image[totalImages];
        	
        	for (int i = 0; i < totalImages; ++i)
        	{
        		final byte[] imageData = new byte[reader.readInt()];
        		
        		for (int j = 0; j < imageData.length; ++j)
        			imageData[j] = reader.readByte();
        		
        		image = Image.createImage(imageData, 0, imageData.length);
        		
        		if (loadImages)
        			images[i] = image;
        	}
        	
        	// With a null name only the images are read, and the glyph and sprite tables keep
        	// whatever they held before.
        	if (name == null)
        	{
        		reader.close();
        		return;
        	}
        	
        	imageHeights = new int[totalImages];
        	
        	glyphChars = new char[totalImages][];
        	glyphOffsets = new int[totalImages][];
        	
        	// read in the unicode pages
        	for (int i = 0; i < totalImages; ++i)
        	{
        		// The height is the row height of the sheet, so the sheet is cut into rows of this
        		// many pixels.
        		imageHeights[i] = reader.readInt();
        		
        		// glyph offsets
        		final int glyphOffsetLength = reader.readInt();
        		// drawText and drawSprite read entry k + 1 for glyph k, so this table needs one
        		// more entry than there are glyphs.
        		glyphOffsets[i] = new int[glyphOffsetLength]; 
        		for (int j = 0; j<glyphOffsetLength;++j)
        			glyphOffsets[i][j] = reader.readInt();
        		
        		// glyph chars
        		final int glyphCharsLength = reader.readInt();
        		glyphChars[i] = new char[glyphCharsLength];
                for (int j = 0; j < glyphCharsLength; ++j)
                    glyphChars[i][j] = (char) (reader.readChar() ^ j);
        	}
        	
        	int totalSections = reader.readInt();
        	
        	for (int a = 0; a < totalSections; ++a)
        	{
	        	// read strings in
	        	String sectionName = reader.readUTF();
	        	int totalStrings = reader.readInt();
	        	// Every section replaces these arrays, so after the loop they hold the section
	        	// that matched, or the last section if none did.
	        	strings = new String[totalStrings][];
	        	
	        	// sprite image index for each sprite
	        	imageIndices = new int[totalStrings];
	        	// sprite spacing for each sprite
	        	spacings = new int[totalStrings];
	        	// sprites
	        	frameIndices = new int[totalStrings][][];
	        	
	        	// 0 or 1 for strings, (other) for sprite
	        	int listType;
	        	
	        	for (int i = 0; i < totalStrings; ++i)
	        	{
	        		// string/sprite
	        		listType = reader.readInt();
	        		
	        		// Any other type is a sprite whose image is listType - 2, so type 3 uses image
	        		// 1.
	        		if ((listType == 0) || (listType == 1))
	        		{
		        		final int length = reader.readInt();
		        		
		        		strings[i] = new String[length];
		        		
		        		for (int j = 0; j < length; ++j)	        			
		    				strings[i][j] = new String(decodeString(reader.readUTF()));	        		
	        		}	        		
	        		else
	        		{
	        			imageIndices[i] = listType - 2;
	        			spacings[i] = reader.readInt();
	                    final int framesLength = reader.readInt();
	                    // Each frame is a list of glyph indices drawn left to right from the
	                    // sprite's image.
	                    frameIndices[i] = new int[framesLength][];
	                    
	        			for (int j = 0; j < framesLength; ++j)
	        			{
	                        final int intIndicesLength = reader.readInt();
	                        frameIndices[i][j] = new int[intIndicesLength];
	
	                        for (int k = 0; k < intIndicesLength; ++k)
	                            frameIndices[i][j][k] = reader.readInt();
	        			}   
	        		}        		
	        	}
	        	        	
	        	// Stopping here leaves later sections unread.
	        	if (sectionName.equals(name))
	        		break;
        	}        	

        	reader.close();  
        }
        catch (Exception e)
        {
        }
        
        // Asks for garbage collection so the per-image byte buffers can be reclaimed.
        System.gc();
    }
    
    private static char[] decodeString(String encodedString)
    {
        final char[] chars = new char[encodedString.length()];
        
        for (int i = 0; i < encodedString.length(); ++i)
            chars[i] = (char) (encodedString.charAt(i) ^ i);
        
        return chars;        
    }

    /**
     * Frame glyphs advance by their own width plus the sprite's spacing, less one pixel per glyph,
     * which is the same layout measureSprite adds up.
     */
    public static void drawSprite(int index, int frame, int x, int y, Graphics g)
    {
        try
        {
            // get the frame indices
            final int[] imgIndices = frameIndices[index][frame];
            final int imgIndex = imageIndices[index];
            // Offsets run along sheet rows, so width 128
            // and offset 300 give row 2, column 44.
            final int sheetWidth = images[imgIndex].getWidth();
            
            for (int i = 0; i < imgIndices.length; ++i)
            {
                final int offset = glyphOffsets[imgIndex][imgIndices[i]];
                final int advance = glyphOffsets[imgIndex][imgIndices[i] + 1] - offset;
                final int row = offset / sheetWidth;
                final int col = offset - row * sheetWidth;
                                
                // The clip is one glyph wide and one row high, so only that glyph of the sheet
                // shows.
                g.setClip(x - i, y, advance, imageHeights[imgIndex]);
                g.drawImage(images[imgIndex], x - i - col, y - row * imageHeights[imgIndex], 20);
                              
                x += advance + spacings[index];
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        // Negating the translation puts the clip back on the full 176 by 208 screen in device
        // coordinates. This runs even after a caught exception.
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), 176, 208);
    }

    /**
     * Each character is found by a linear search of glyphChars for that image.
     */
    public static void drawText(String text, int x, int y, int glyphIndex, int spacing, Graphics g)
    {
        final int sheetWidth = images[glyphIndex].getWidth();
        
        for (int i = 0; i < text.length(); ++i)
        {
            int c;
            final char ch = text.charAt(i);
            
            // A character missing from the table leaves c equal to the table length, and the
            // offsets at that position are used.
            for (c = 0; (c < glyphChars[glyphIndex].length) && (glyphChars[glyphIndex][c] != ch); ++c)
                ;
            
            final int offset = glyphOffsets[glyphIndex][c];
            final int advance = glyphOffsets[glyphIndex][c + 1] - offset;
            final int row = offset / sheetWidth;
            final int col = offset - row * sheetWidth;
            
            g.setClip(x - i, y, advance, imageHeights[glyphIndex]);
            g.drawImage(images[glyphIndex], x - col - i, y - row * imageHeights[glyphIndex], 20);
            
            x += (advance + spacing);
        }
        
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), 176, 208);        
    }

    public static int measureText(String text, int glyphIndex, int spacing)
    {
        // glyphs are drawn one pixel closer per character
        final int gap = spacing - 1;
        // For glyph widths 5 and 6 with spacing 2, gap is 1 and the result is (5 + 1) + (6 + 1) -
        // 1 = 12, which matches where drawText ends the second glyph.
        int width = 0;
        
        for (int i = 0; i < text.length(); ++i)
        {
            int c;
            final char ch = text.charAt(i);
            
            for (c = 0; (c < glyphChars[glyphIndex].length) &&
            			(glyphChars[glyphIndex][c] != ch); ++c)
            { }                
            
            width += (glyphOffsets[glyphIndex][c + 1] - glyphOffsets[glyphIndex][c]) + gap;
        }

        // The gap after the last glyph is taken off, so an empty string gives 1 - spacing.
        return width - gap;
    }

    /**
     * This uses the same layout as drawSprite: glyph widths plus spacing less one, with the gap
     * after the last glyph taken off.
     */
    public static int measureSprite(int index, int frame)
    {
        int width = 0;        
        
        final int imgIndex = imageIndices[index];
        final int[] spriteFrame = frameIndices[index][frame];
        
        for (int i = 0; i < spriteFrame.length; ++i)
        {
            width += (glyphOffsets[imgIndex][spriteFrame[i] + 1] - glyphOffsets[imgIndex][spriteFrame[i]] + spacings[index] - 1); 
        }
       
        return (width - spacings[index] + 1);        
    }
}
