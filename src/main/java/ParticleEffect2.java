/*
 * Produces full-screen transition masks. reset fills a square tile of ARGB pixels, cellSize on a
 * side, with opaque black; each update call changes it by one step according to the mode, and
 * render draws it tiled across the screen. After frames steps the effect reports finished, and
 * update stops changing pixels until the next reset. All state is static, and initialize runs
 * lazily on first use or after release.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleEffect2
{
    private static int pixels[];
    private static int size;
    private static int rows;
    private static int frames;
    private static int step = 0;
    private static boolean finished;
    private static int stepCount;
    private static byte mode = -1;
    private static boolean initialized = false;
    private static int cellSize = 20;

    private static void initialize()
    {
        // With cellSize 20 the tile holds 400 pixels, and initialization starts in mode 1.
        frames = 20;
        size = cellSize;
        rows = cellSize;
        pixels = new int[size * rows];
        mode = 1;
        reset((byte)1);
        initialized = true;
    }

    public static void update()
    {
        if(!initialized)
            initialize();
        if(finished)
            return;
        switch(mode)
        {
        case 0:
            // clear random pixels, giving up after too many misses
            int attempts = 0;
            for(int j = 0; j < stepCount; j++)
            {
                attempts++;
                if(attempts == stepCount * 5)
                    break;
                int index = Math.abs(DR.rand.nextInt() % pixels.length);
                if(pixels[index] != 0)
                    pixels[index] = 0;
                else
                    j--;
            }
            break;

        case 1:
            // Every pixel loses stepCount of alpha per step, floored at 0: 255 / 20 + 1 = 13, so
            // 20 steps remove 260 and leave every pixel transparent.
            for(int i = 0; i < pixels.length; i++)
            {
                int alpha = pixels[i] >>> 24;
                int rgb = pixels[i] & 0xffffff;
                if((alpha -= stepCount) < 0)
                    alpha = 0;
                pixels[i] = rgb += alpha << 24;
            }

            break;

        case 2:
            // Pixels already at zero alpha stay transparent, and the others gain stepCount, capped
            // at 255.
            for(int i = 0; i < pixels.length; i++)
            {
                int alpha = pixels[i] >>> 24;
                if(alpha != 0)
                {
                    int rgb = pixels[i] & 0xffffff;
                    if((alpha += stepCount) > 255)
                        alpha = 255;
                    pixels[i] = rgb += alpha << 24;
                }
            }

            break;

        case 3:
            // Clears stepCount whole rows per step, starting at row step times stepCount; with 20
            // rows and 20 frames, that is one row per step.
            int rowStart = step * size * stepCount;
            for(int i = rowStart; i < rowStart + size * stepCount && i < pixels.length; i++)
                pixels[i] = 0;

            break;
        }
        // Any other mode, such as 4, only advances the step counter, and finished is set when step
        // equals frames.
        step++;
        if(step == frames)
            finished = true;
    }

    public static void render(Graphics g, int x, int y)
    {
        if(!initialized)
            initialize();
        // The bound includes the division result, so one extra tile covers any remainder: a width
        // of 240 draws 13 columns, or 260 pixels.
        for(int k = 0; k <= Display2.screenWidth / cellSize; k++)
        {
            for(int l = 0; l <= Display2.screenHeight / cellSize; l++)
                g.drawRGB(pixels, 0, size, x + k * cellSize, y + l * cellSize, size, rows, true);

        }

    }

    public static boolean isFinished()
    {
        return finished;
    }

    public static void reset(byte newMode)
    {
        if(pixels == null)
            initialize();
        finished = false;
        frames = 20;
        step = 0;
        mode = newMode;
        // Every reset starts from opaque black, whatever the mode.
        for(int i = 0; i < pixels.length; i++)
            pixels[i] = 0xff000000;

        switch(mode)
        {
        case 0:
            stepCount = pixels.length / frames;
            break;

        case 1:
            stepCount = 255 / frames + 1;
            break;

        case 2:
            for(int i = 0; i < pixels.length; i++)
            {
                int alpha = pixels[i] >>> 24;
                if(alpha != 0)
                {
                    int rgb = pixels[i] & 0xffffff;
                    pixels[i] = rgb += 0x1000000;
                }
            }

            stepCount = 255 / frames + 1;
            // A fade in takes 5 frames more than the other modes.
            frames += 5;
            break;

        case 3:
            // Rows per step are rounded up so that all rows clear within frames steps; 20 rows
            // over 20 frames give 1.
            stepCount = rows / frames;
            if(stepCount * frames < rows)
                stepCount++;
            break;

        case 4:
            for(int i = 0; i < pixels.length; i++)
            {
                int alpha = pixels[i] >>> 24;
                if(alpha != 0)
                {
                    int rgb = pixels[i] & 0xffffff;
                    pixels[i] = rgb += frames << 24;
                }
            }

            break;
        }
    }

    public static void release()
    {
        // After release, the next update, render or reset initializes again, and the garbage
        // collection call is skipped when hasPurchased is set.
        pixels = null;
        if(!GameState.hasPurchased)
            System.gc();
        initialized = false;
    }

}
