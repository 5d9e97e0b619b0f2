/*
 * Menu that keeps a list of items and draws only the selected one. handleKey moves the selection
 * up or down with wraparound, or toggles sound when the sound item is chosen. The constructor
 * ignores its arguments.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuScreen
{
    public Vector items = new Vector();
    public int selectedIndex = 0;
    public int maxWidth = 0;
    public int totalHeight = 0;
    public MenuScreen backMenu;    
    public int itemCount = 0;
    
    public MenuScreen(int x, int y, int itemSpacing)
    {
    }

    public final void addItem(MenuItem item)
    {
    	itemCount++;
        // maxWidth and totalHeight grow with each added item and are never reduced.
        maxWidth = Math.max(item.width, maxWidth);
        totalHeight += item.height;
        items.addElement(item);
    }
    
    public void drawItems(Graphics g, int x, int y)
    {
    	MenuItem item = (MenuItem) items.elementAt(selectedIndex);
    	
    	// The translate is undone afterwards so later drawing keeps the caller's origin.
    	g.translate(x, y);
    	item.draw(g);
    	g.translate(-x, -y);
    }
    
    public final void toggleSound()
    {
    	MenuItem item;
		
	    if (GameMidlet.playSound)
	    {
	    	GameMidlet.playSound = false;
	    	MusicPlayer.stopTrack();
	    	item = getSelectedItem();
	    	// The item shows sprite 6 while sound is off and sprite 5 while it is on.
	    	item.spriteId = 6;
	    }
	    else
	    {
	    	GameMidlet.playSound = true;
	    	MusicPlayer.stopTrack(); 
	    	MusicPlayer.playTrack(0);
	    	item = getSelectedItem();
	    	item.spriteId = 5;
	    }	    
    }
    
    public void handleKey(int keyCode)
    {
    	switch (keyCode)
    	{
    		// Codes 50 and 56 are the Canvas codes for the 2 and 8 keys. Moving past either end
    		// wraps to the other end.
    		case -1:
    		case 50:
    			selectedIndex--;
    			
    			if (selectedIndex < 0)
    				selectedIndex = items.size() - 1;
    			break;
    		case -2:
    		case 56:
    			selectedIndex++;
    			
    			if (selectedIndex > (items.size() - 1))
    				selectedIndex = 0;
    			break;
    		// All of these keys pick the selected item, but only the sound item reacts.
    		case -3:
    		case -4:
    		case -5:
    		case -6:
    		case 53:
    		case 52:
    		case 54:
    			MenuItem item = getSelectedItem();
    			
    			if (item == RacingCanvas.soundItem)
    				toggleSound();
    			
    			break;    	
    	}
    	
    	// Repeating the same key moves past runs of unselectable items, and the repetition ends
    	// only when the selection lands on a selectable one.
    	MenuItem item = (MenuItem) items.elementAt(selectedIndex);
    	
    	// skip over items that cannot be selected
    	if (!item.selectable)
    		handleKey(keyCode);
    }
    
    public final MenuItem getSelectedItem()
    {
        if (items.size() > 0)
            return (MenuItem) items.elementAt(selectedIndex);
        else
            return null;
    }
}
