import javax.microedition.lcdui.Graphics;

public final class MenuItem 
{
    public int spriteId;
    public boolean selectable = true;
    public int width;
    public int height;
    public int y;

    public MenuItem(int id, int xPos, int yPos)
    {
        RacingCanvas.uiImages[5].getWidth();

        spriteId = id;
        // Width comes from frame 0, while draw uses y as the frame and centres it on 176 pixels.
        width = Assets.measureSprite(spriteId, 0);
        height = yPos + xPos;
    }

    public final void draw(Graphics g)
    {        
        Assets.drawSprite(spriteId, y, (176 - width) / 2, 0, g);
    }    
}
