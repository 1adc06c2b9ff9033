/*
 * Draws a scrolling two-layer backdrop. The constructor sets a sky color on the M3G Background,
 * turns off its color and depth clearing, and loads two strip images. drawSky scrolls the mountain
 * strip with the scene node's heading and pitch, while drawHills moves the hill strip by an offset
 * it stores between calls. Each strip is drawn twice, one image width apart, so it wraps without a
 * gap.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Transform;

public final class BackgroundLayer extends BackgroundBase
{
	private Image		mountainsImage;
	private Image		hillsImage;
	
	private float		hillOffset;

	private float		tilt;
	private float		phase;
	private int			direction;

	public BackgroundLayer()
	{
		super();
		this.mountainsImage = null;
		this.hillsImage = null;
		this.hillOffset = 90.0F;
		this.tilt = 0.0F;
		this.phase = 0.0F;
		this.direction = 1;
		
		new Transform();

		int m3gBgColor = 0x00A3CBE6;
		this.background.setColor(m3gBgColor);
		this.background.setColorClearEnable(false);
		this.background.setDepthClearEnable(false);
		
		try
		{
			this.mountainsImage = Image.createImage(ResourceArchive.open("/images/mountains.png"));

			
			this.hillsImage = Image.createImage(ResourceArchive.open("/images/mountains2.png"));		
		}
		catch (IOException e) { }
	}

	public final Background getBackground()
	{
		return this.background;
	}
	
	public final void drawSky(final Graphics graphics, final SceneNode sceneNode)
	{
		final float skyX = 2.0F * sceneNode.getHeading();
		
		// Java's % keeps the sign of the left operand, so adding 20 widths keeps the result
		// non-negative while skyX stays above minus 20 widths. Example: width 240 and heading 30
		// give skyX 60 and (60 + 4800) % 240 = 60.
		final int wrappedOffset = (int)((skyX + 20 * this.mountainsImage.getWidth()) % this.mountainsImage.getWidth());
		
		// blue background
		graphics.setColor(0x00A3CBE6);
		graphics.fillRect(0, 0, graphics.getClipWidth(), 100);
	
		int skyY = (int)(3.5f * sceneNode.getPitch());
		
		// draw it
		graphics.drawImage(this.mountainsImage, wrappedOffset, 102 + skyY, Graphics.TOP | Graphics.LEFT);
		// This copy sits one width to the left and fills the space the first copy leaves; at
		// offset 60 with width 240 it starts at -180.
		graphics.drawImage(this.mountainsImage, wrappedOffset - this.mountainsImage.getWidth(), 102 + skyY, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawHills(final Graphics graphics)
	{
		// Adding the width before the modulo keeps the offset non-negative as it scrolls left by 6
		// times the frame step per call.
		this.hillOffset = (hillsImage.getWidth() + this.hillOffset - 6.0F * this.frameStep) % this.hillsImage.getWidth();
		graphics.drawImage(this.hillsImage, (int)this.hillOffset, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(this.hillsImage, (int)this.hillOffset - this.mountainsImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
	}

	public final void setFrameStep(final float frameStep)
	{
		super.setFrameStep(frameStep);
		// Uses this.frameStep after the superclass call. With frameStep 1, tilt goes 5, 10, 15 and
		// then the direction flips, so it swings slightly past ±10.
		this.tilt += this.direction * this.frameStep * 5.0f;
		this.phase += this.frameStep * 2.0f;
		
		if (this.tilt > 10.0f || this.tilt < -10.0f)
		{
			this.direction = -this.direction;
		}
	}
}
