/*
 * Simulates a field of particles in screen space and draws each with one of five shared images
 * chosen by its vertical speed. Every particle has a float x,y and four ints; advance and
 * advanceWithRespawn move them by wind, speed and heading change and respawn any that leave the
 * area or pass their own lowest y. Positions stay in unrotated coordinates, with width and height
 * swapped when the orientation's parity changes, and paint rotates them for orientations 1 and 3.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParticleField
{
	private static Image[] particleImg = null;

	protected int[][] particleData      = null;
	protected float[][] particlePos     = null;
	protected int   numParticle    = 0;
	protected int   displayWidth   = 0;
	protected int   displayHeight  = 0;
	protected Random rand           = null;

	public static int maxDistance  =  200;
	public static int speedY       =  100;
	private float windSmoothed = 0;
	private float prevHeading = 0;


	private int orientation =0;

	public ParticleField(int density, int sizeX, int sizeY)
	{
		rand =  new Random();
		// Example: 240 by 320 at density 20 gives 1,536,000 / 450,000, truncated to 3 particles.
		numParticle = (sizeX * sizeY * density) / 450000;
		// particleData: [0] = distance, [1] = vertical speed, [2] = horizontal direction, [3] = lowest y before respawn

		particleData = new int[numParticle][];
		particlePos  = new float[numParticle][];
		displayWidth   = sizeX;
		displayHeight  = sizeY;

		resetParticles();
	}

	public ParticleField(String imagePrefix, int density, int displayWidth, int displayHeight)
		throws IOException
	{
		// A density of 20 is always used. The density argument is ignored.
		this(20,displayWidth,displayHeight);


		// The images are static and loaded only by the first instance that finds them unset; later
		// instances reuse them whatever prefix they get.
		if (particleImg == null)
		{
			particleImg = new Image[5];
			for (int i=0; i<5; i++)
			{
				InputStream is = ResourceArchive.open(imagePrefix + i + ".png");
				particleImg[i] = Image.createImage(is);
			}
		}
	}

	public void resetParticles()
	{
		// reset particles
		for(int i = 0; i < numParticle; i++)
		{
			particleData[i] = new int[4];
			particlePos[i]  = new float[2];

			initParticle(i);
		}
	}

	private void initParticle(int particle)
	{
		// New particles start anywhere across the width but only in the top two thirds of the
		// height.
		particlePos[particle][0] = rand.nextInt(displayWidth);
		particlePos[particle][1] = rand.nextInt(2 * displayHeight/3);

		//random speed directions
		particleData[particle][0] = rand.nextInt ( maxDistance );
		particleData[particle][1] = rand.nextInt(speedY);
		particleData[particle][2] = 100-rand.nextInt(200);
		// Example: a screen height of 320 puts the respawn limit between 190 and 349.
		particleData[particle][3] = Display2.screenHeight/2 + rand.nextInt(Display2.screenHeight/2) + 30;

	}

	protected final void checkOrientation()
	{
		if (GameState.getOrientationIfReady() != orientation)
		{
			// Only a change between odd and even orientation swaps width and height, e.g. 0 to 1
			// but not 1 to 3.
			if (GameState.getOrientationIfReady()%2 != orientation%2)
			{
				int tmp = displayHeight;
				displayHeight = displayWidth;
				displayWidth = tmp;
			}
			orientation = GameState.getOrientationIfReady();
		}
	}

	public void advance(float delta, float wind, float heading)
	{
		checkOrientation();

		// fdelta counts elapsed 60 Hz frames, truncated, and is added to each particle's distance.
		int fdelta =  (int)(60 * delta);

		if (wind>1)
			wind = 1;

		// With a steady wind of 1 this average settles at one third.
		windSmoothed = (windSmoothed+wind/3)/2;

		// Only the change in heading since the last call pushes particles sideways.
		float turn = heading - prevHeading;
		prevHeading = heading;

		for(int i = 0; i != particlePos.length; i++)
		{
			float rx = particlePos[i][0] - displayWidth/2.0f;
			float ry = particlePos[i][1] - 2*displayHeight/4.0f;

			particleData[i][1] += wind * 10.0f;
			if (particleData[i][1] > 100)
				particleData[i][1] = 100;

			particleData[i][0] += fdelta;
			// rx and ry are offsets from the center, so wind spreads particles outward; the turn
			// push is truncated to whole pixels, e.g. windSmoothed 1/3 and a turn of 0.5 give 0.
			particlePos[i][0] += delta * (wind * rx * 2.0f * displayWidth + particleData[i][2] * 10) / 250.0f +  (int)(5.0f*windSmoothed *turn);
			// Vertical motion adds speed/6 plus 50 pixels per second, e.g. about 66.7 for a speed
			// of 100.
			particlePos[i][1] += (delta * (particleData[i][1]/6.0f + 50.0f + wind * ry * 3.0f));

			if(particlePos[i][1] > displayHeight || particlePos[i][0] > displayWidth || particlePos[i][1] < 0 || particlePos[i][0] < 0 || particlePos[i][1] >particleData[i][3])
			{
				initParticle(i);
			}

		}
	}

	// Variant of advance with fixed wind that respawns particles in the left half
	public final void advanceWithRespawn(float delta, float wind, float heading)
	{
		checkOrientation();

		int fdelta =  (int)(60 * delta);

		windSmoothed = (windSmoothed+1.0f/3)/2;

		// The heading is fixed at 60, so after the first call the change is 0 and the
		// sideways push disappears.
		heading = 60 - prevHeading;
		prevHeading = 60;

		for(int i = 0; i != particlePos.length; i++)
		{
		    float rx = particlePos[i][0];
		    float ry = (particlePos[i][1] - 2*displayHeight/4.0f)/10.0f;

            particleData[i][1] += 1 * 10.0f;
            if (particleData[i][1] > 100)
                particleData[i][1] = 100;

            particleData[i][0] += fdelta;

            // Heavily based on rx, offset tiny by ry.
            particlePos[i][0] += delta * (rx * 1.0f * 2.0f * displayWidth + particleData[i][2] * 10) / 250.0f +  (int)(5.0f*windSmoothed *heading);
            particlePos[i][1] += (delta * (particleData[i][1]/6.0f + 50.0f + ry * 1 * 3.0f));

			if(particlePos[i][1] > displayHeight || particlePos[i][0] > displayWidth || particlePos[i][1] < 0 || particlePos[i][0] < 0 || particlePos[i][1] >particleData[i][3])
			{
				// Respawns here land in the left half at any height, with a limit anywhere in the
				// screen height.
				particlePos[i][0] = rand.nextInt(displayWidth/2);
				particlePos[i][1] = rand.nextInt(displayHeight);

				//random speed directions
				particleData[i][0] = rand.nextInt ( maxDistance );
				particleData[i][1] = rand.nextInt(speedY);
				particleData[i][2] = 100-rand.nextInt(200);
				particleData[i][3] = rand.nextInt(Display2.screenHeight);
			}

		}
	}

	private static int imageIndex(int speed)
	{
		// With speedY 100 this is 21, so speeds up to 100 map to images 0 to 4.
		final int speedPerImage =  (speedY/5 + 1);
		return speed/speedPerImage;
	}

	public void paint(Graphics g)
	{
		for (int i = 0; i < particlePos.length; i++)
		{
			if (GameState.getOrientationIfReady() == 0)
	        {
				g.drawImage(particleImg[imageIndex(particleData[i][1])], (int)particlePos[i][0], (int)particlePos[i][1], Graphics.TOP | Graphics.LEFT);
	        } 
			else if (GameState.getOrientationIfReady() == 1)
			{
				// Orientation 1 turns the field: x becomes clip width minus y and y becomes x;
				// orientation 3 uses y for x and clip height minus x for y; other orientations
				// draw nothing.
				g.drawImage(particleImg[imageIndex(particleData[i][1])], g.getClipWidth() - (int)particlePos[i][1], (int)particlePos[i][0], Graphics.TOP | Graphics.LEFT);
			} 
			else if (GameState.getOrientationIfReady() == 3)
			{
				
				g.drawImage(particleImg[imageIndex(particleData[i][1])], (int)particlePos[i][1], g.getClipHeight() - (int)particlePos[i][0], Graphics.TOP | Graphics.LEFT);
			} 
		}
	}

	public final void paintMirrored(Graphics g)
	{
		for (int i = 0; i < particlePos.length; i++)
		{
			// Flips horizontally against the clip width, whatever the orientation.
			g.drawImage(particleImg[imageIndex(particleData[i][1])], g.getClipWidth() - (int)particlePos[i][0], (int)particlePos[i][1], Graphics.TOP | Graphics.LEFT);
		}
	}

}
