/*
 * Scrolling pane that shows either one section of Assets.strings in the system font or a
 * high-score table. It shows visibleLines rows starting at scrollOffset. handleKey keeps the
 * offset between 0 and lineCount - visibleLines and switches to backMenu on a select or back key.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableMenu extends MenuScreen
{	
	public int titleId;
	public int textColor;
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public int scrollOffset;
	public int itemSpace;
	public int lineCount;
    public int sectionIndex;
    public int lineHeight;
    public int areaHeight;
    public int visibleLines;
    
    public ScrollableMenu(int x, int y, int titleId, int itemSpace, int areaHeight)
    {
    	super(x, y, itemSpace);
    	
    	this.titleId = titleId;
    	this.itemSpace = itemSpace;
    	this.areaHeight = areaHeight;
    	
    	scrollOffset = 0;
    	lineHeight = Assets.imageHeights[0];
    	// A results row holds one glyph line plus one font line. With areaHeight 150, glyph height
    	// 12, font height 14 and itemSpace 4, that gives 150 / 30 = 5 rows.
    	visibleLines = areaHeight / (lineHeight + font.getHeight() + itemSpace);
    }
    
    public ScrollableMenu(int x, int y, int sectionIndex, int titleId, int itemSpace, int areaHeight, int textColor)
    {
    	super(x, y, itemSpace);
    	
    	this.textColor = textColor;
    	this.sectionIndex = sectionIndex;
    	this.titleId = titleId;
    	this.itemSpace = itemSpace;
    	this.areaHeight = areaHeight;
    	    	
    	lineCount = Assets.strings[this.sectionIndex].length;
    	scrollOffset = 0;
    	// Text rows are one font line each, so with font height 14 and itemSpace 4 a 150-pixel
    	// area gives 8 rows.
    	visibleLines = areaHeight / (font.getHeight() + itemSpace);
    	lineHeight = font.getHeight();
    }
    
    /**
     * Recomputes the row count with the text-only formula. scrollOffset goes back to 0 when the
     * section changes.
     */
    public final void setSection(int sectionIndex)
    {
    	if (this.sectionIndex != sectionIndex)
    		scrollOffset = 0;
    	this.sectionIndex = sectionIndex;
    	lineCount = Assets.strings[this.sectionIndex].length;
    	visibleLines = areaHeight / (font.getHeight() + itemSpace);
    }

	/**
	 * Each name needs ';' followed by at least five characters. The characters 1, 3 and 5 places
	 * after it are the launch, dodging and collecting grades, so "Ann;3,2,7" gives 3, 2 and 7.
	 * Scores are hundredths shown as metres, so 1205 becomes "12.05m", right-aligned at x 158.
	 */
	public final void drawResults(Graphics g, int x, int y, String[] names, int[] scores)
	{
		String launch = null;
		String dodging = null;
		String collecting = null;
		
		String statsLine = null;
		int delim;
		
		// Scroll limits then follow the number of names shown.
		lineCount = names.length;
		
    	g.translate(x, y);
    	
    	for (int i = 0; i < visibleLines; i++)
    	{
    		// Only the first lineCount visible rows are drawn, so a short list leaves the rest of
    		// the area empty.
    		if (i <= lineCount - 1)
    		{
    			delim = names[i + scrollOffset].indexOf(";");
    			launch = names[i + scrollOffset].substring(delim + 1, delim + 2);
    			dodging = names[i + scrollOffset].substring(delim + 3, delim + 4);
    			collecting = names[i + scrollOffset].substring(delim + 5, delim + 6);
    			// The three labels come from the first string of sections 32, 33 and 34.
    			statsLine = Assets.strings[32][0] + " " +
    						 launch + ", " + //launch
	   						 Assets.strings[33][0] + " " +
	   						 dodging + ", " + //dodging
	   						 Assets.strings[34][0] + " " +
	   						 collecting; //collecting
    			
    			//draw index and name
    			Assets.drawText(
    					(i + 1 + scrollOffset) + " " + names[i + scrollOffset].substring(0, delim),
    					17, 
    					i * (lineHeight + font.getHeight() + itemSpace), 
    					0, 0, g);
    			
    			//draw score
    			Assets.drawText(
    					Integer.toString(scores[i + scrollOffset] / 100) + "." +
    						(scores[i + scrollOffset] % 100 < 10 ? "0" : "") +
    						Integer.toString(scores[i + scrollOffset] % 100) + "m",
    					158 -
    						Assets.measureText(Integer.toString(scores[i + scrollOffset] / 100) + "." +
    							(scores[i + scrollOffset] % 100 < 10 ? "0" : "") +
    							Integer.toString(scores[i + scrollOffset] % 100) + "m", 0, 0),
    					i * (lineHeight + font.getHeight() + itemSpace),     					 
    					0, 0, g);
    			
    			// The stats line is centred on the 176-pixel width and drawn in white, below the
    			// glyph line at the glyph image's height.
    			int xPos = (176 - font.stringWidth(statsLine)) / 2;
    			
    			//draw stats    			
            	g.setFont(font);
            	g.setColor(0xffffff);
            	g.drawString(statsLine, xPos, 
            			i * (lineHeight + font.getHeight() + itemSpace) + Assets.imageHeights[0], 20);
    		}    		
    	}
    	
    	g.translate(-x, -y);
	}
    
	public final void drawItems(Graphics g, int x, int y)
	{
    	g.setFont(font);
    	g.setColor(this.textColor);
    	
    	g.translate(x, y);
    	
    	for (int i = 0; i < visibleLines; i++)
    	{
    		if (i <= lineCount - 1)
    		{
    			int xPos = (176 - font.stringWidth(Assets.strings[this.sectionIndex][i + scrollOffset])) / 2;
    			
    			// The row y is i times the font height plus one itemSpace, so itemSpace acts as a
    			// top margin here, while visibleLines counts it once per row.
    			g.drawString(Assets.strings[this.sectionIndex][i + scrollOffset], xPos, 
    					i * lineHeight + itemSpace, 20);
    		}    		
    	}
    	
    	g.translate(-x, -y);
	}

    public final void handleKey(int keyCode)
    {   
    	switch (keyCode)
    	{
    		case -5:
    		case -6:
    		case 53:
    		case -7:
    			if (RacingCanvas.currentScreen.backMenu != null)
    			{
    				// The offset is reset so the pane opens at the top next time.
    				scrollOffset = 0;
    				RacingCanvas.currentScreen = backMenu;
    			}                
    			break;
    		
    		case -2:
    		case 56:
    			scrollDown();
    			break;
    		case -1:
    		case 50:
    			scrollUp();
    			break;
    	}
    }
    
    /**
     * Scrolling is only possible when there are more lines than rows. With 12 lines and 5 rows,
     * the offset stops at 7.
     */
    private void scrollDown()
    {
    	if (lineCount > visibleLines)
    	{
    		scrollOffset++;
    		
    		if (scrollOffset > lineCount - visibleLines)
    			scrollOffset = lineCount - visibleLines;
    	}
    }
    
    private void scrollUp()
    {
    	if (lineCount > visibleLines)
    	{
    		scrollOffset--;
    		
    		// The top stops at offset 0.
    		if (scrollOffset < 0)
    			scrollOffset = 0;
    	}
    }
}
