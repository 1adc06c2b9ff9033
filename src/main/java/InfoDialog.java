/*
 * Sets up a race from a level resource and shows its settings. readOptions reads the option fields
 * and picks opponent indices at random. createRenderer builds a Compression renderer that holds
 * every car, and drawScoreDialog draws a box with the score and the chosen options. Bonus, penalty
 * and the starting time given to the renderer all come from the bonus count of a car on the board.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InfoDialog extends GameView
{

    public InfoDialog()
    {
        // Both constructors switch the shared turbo flag off; this one also sets title text 56,
        // which drawScoreDialog shows in its header.
        titleId = 56;
        SantaPlayer.turboEnabled = false;
    }

    public InfoDialog(MainGameCanvas canvas)
    {
        super(canvas);
        progressMax = 45;
        SantaPlayer.turboEnabled = false;
    }

    public void readOptions()
        throws IOException
    {
        // After headerSize bytes the fields come in a fixed order: loaded, variant, bonus flag,
        // player index, mode and opponent count. Each int is read even when unused so that later
        // fields stay in position.
        InputStream inputstream = ResourceArchive.open(levelFile);
        inputstream.skip(headerSize);
        loaded = StreamReader.readInt(inputstream);
        variant = StreamReader.readInt(inputstream);
        bonusEnabled = StreamReader.readInt(inputstream) > 0;
        // A playerIndex of -10 takes the value from the file; any other value is kept, and the
        // stored one is read and dropped.
        if(playerIndex == -10)
            playerIndex = StreamReader.readInt(inputstream);
        else
            StreamReader.readInt(inputstream);
        mode = StreamReader.readInt(inputstream);
        // Assigns opponentCount and sizes the array in one step; a negative count throws here.
        opponents = new int[opponentCount = StreamReader.readInt(inputstream)];
        // With more than three, indices 0 to 2 get values from 0 to 3 that differ from each other
        // and from the player, index 3 is the player, and index 4 is any value except the player,
        // which may match an earlier one; indices from 5 up keep the array default of 0.
        if(opponentCount > 3)
        {
            // three random opponents differing from each other and from the player, then the player itself
            for(int i = 0; i < 3; i++)
            {
                boolean unique;
                do
                {
                    unique = true;
                    opponents[i] = DR.rand.nextInt(4);
                    if(opponents[i] == playerIndex)
                    {
                        unique = false;
                    } else
                    {
                        for(int k = 0; k < i; k++)
                            if(opponents[i] == opponents[k])
                                unique = false;
                    }
                } while(!unique);
            }

            opponents[3] = playerIndex;
            if(opponentCount > 4)
                do
                    opponents[4] = DR.rand.nextInt(4);
                while(opponents[4] == playerIndex);
        } else
        {
            // With three or fewer opponents, values come from a window of four chosen by mode and
            // are then remapped.
            for(int j = 0; j < opponentCount; j++)
            {
                boolean unique;
                do
                {
                    unique = true;
                    int base = mode;
                    if(base == 3)
                        base = 4;
                    // Picks from base - 1 to base + 2, then maps 2, 3, 4 and 5 to 5, 2, 3 and 4;
                    // for example, mode 1 gives 0, 1, 5 or 2, and mode 3, raised to base 4, gives
                    // 2, 3, 4 or 6.
                    int option = DR.rand.nextInt(4) + base - 1;
                    if(option == 3)
                        option = 2;
                    else
                    if(option == 4)
                        option = 3;
                    else
                    if(option == 5)
                        option = 4;
                    else
                    if(option == 2)
                        option = 5;
                    opponents[j] = option;
                    // If fewer distinct values than opponentCount remain after excluding the player,
                    // this loop never ends.
                    if(opponents[j] == playerIndex)
                    {
                        unique = false;
                    } else
                    {
                        for(int i1 = 0; i1 < j; i1++)
                            if(opponents[j] == opponents[i1])
                                unique = false;
                    }
                } while(!unique);
            }

        }
        inputstream.close();
    }

    protected void createRenderer()
    {
        // The renderer fills the owner's full size, and each of the getCount cars is added in
        // board order before the countdown is cleared and the time is set to pad.
        renderer = new Compression(owner.getWidth(), owner.getHeight());
        renderer.setTime(0L);
        renderer.setImage(null);
        for(int i = 0; i < getCount(); i++)
            renderer.addCar(board.getCar(i));

        renderer.setCountdown((byte)0);
        renderer.setTime(pad);
    }

    public void drawScoreDialog(Graphics g, Image image)
    {
        // The height is the image height plus 19, but never below 130: an 80-pixel image gives 130
        // and a 150-pixel one gives 169. The 228-pixel-wide box is centred in the clip.
        int boxHeight = 14 + image.getHeight() + 5;
        if(boxHeight < 130)
            boxHeight = 130;
        int x = (g.getClipWidth() - 228) / 2;
        int y = (g.getClipHeight() - boxHeight) / 2;
        g.setColor(0);
        // A black copy 2 pixels down and to the right forms the shadow, then the body and a
        // 20-pixel title bar are painted over it.
        g.fillRect(x + 2, y + 2, 228, boxHeight);
        g.setColor(14540253);
        g.fillRect(x, y, 228, boxHeight);
        g.setColor(4473924);
        g.fillRect(x, y, 228, 20);
        y += 3;
        byte text[] = Display2.getText(titleId);
        // The title is right-aligned 5 pixels from the box edge, and the image is placed 10 pixels
        // in and 25 below the top.
        Display2.font.drawBytes(g, text, (x + 228) - Display2.font.bytesWidth(text) - 5, y - 1);
        g.drawImage(image, ((x + 228) - image.getWidth()) - 5 - 5, y + 25, Graphics.TOP | Graphics.LEFT);
        y += 21;
        x += 10;
        text = Display2.getText(58);
        // Every row places its value at the width of label 58 plus 10, which keeps the values in
        // one column.
        int labelWidth = Display2.font.bytesWidth(text);
        int scoreWidth = 1 + Display2.font.numberWidth(score);
        Display2.font.drawBytes(g, text, x, y);
        Display2.font.drawInt(g, score, x + labelWidth + 10, y);
        // Text 59 follows the score after the score's width plus one pixel.
        Display2.font.drawBytes(g, Display2.getText(59), x + labelWidth + scoreWidth + 10, y);
        y += Display2.font.advance() + 5;
        Display2.font.drawBytes(g, Display2.getText(57), x, y);
        Display2.font.drawInt(g, loaded, x + labelWidth + 10, y);
        y += Display2.font.advance() + 5;
        Display2.font.drawBytes(g, Display2.getText(60), x, y);
        Display2.font.drawInt(g, opponentCount, x + labelWidth + 10, y);
        y += Display2.font.advance() + 5;
        Display2.font.drawBytes(g, Display2.getText(165), x, y);
        // Variant and mode select texts counted from 76 and from 133.
        Display2.font.drawBytes(g, Display2.getText(76 + variant), x + labelWidth + 10, y);
        y += Display2.font.advance() + 5;
        Display2.font.drawBytes(g, Display2.getText(138), x, y);
        Display2.font.drawBytes(g, Display2.getText(133 + mode), x + labelWidth + 10, y);
    }

    public int getBonus()
    {
        return board.getCar(0).getBonusCount();
    }

    public int getPenalty(int score)
    {
        // Returns score when it is positive and covered by the bonus, otherwise the bonus; for
        // example, score 5 with bonus 8 gives 5, score 5 with bonus 3 gives 3, and score 0 gives
        // the bonus.
        if(score > 0 && getBonus() >= score)
            return score;
        else
            return getBonus();
    }

    protected void onLevelReady()
    {
        // The player's bonus count is kept as the start time when it is non-zero and either no
        // greater than pad or pad is 0; otherwise pad is used. Example: pad 60000 with a count of
        // 45000 keeps 45000, and a count of 0 gives 60000.
        long time = board.getCar(getPlayerSlot()).getBonusCount();
        if(time != 0L && (time <= pad || pad == 0))
            ;
        else
        {
            time = pad;
        }

        renderer.setTime(time);
    }
}
