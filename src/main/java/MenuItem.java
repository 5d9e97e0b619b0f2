import javax.microedition.lcdui.Graphics;

public final class MenuItem 
{
    public int spriteId;
    public boolean selectable = true;
    public int width;
    public int height;
    public int frame;

    public MenuItem(int id, int spacing, int itemHeight)
    {
        spriteId = id;
        // Width comes from frame 0, while draw uses the frame field and centres it on 176 pixels.
        width = Assets.measureSprite(spriteId, 0);
        height = itemHeight + spacing;
    }

    public final void draw(Graphics g)
    {        
        Assets.drawSprite(spriteId, frame, (176 - width) / 2, 0, g);
    }    
}
