/*
 * Loads one line of a bundled UTF-8 text resource, fills in game values for single placeholder
 * characters, and word-wraps the result. The constructor reads the resource straight away.
 * loadFromResource collects the characters of the chosen line, and layoutString strips a
 * four-character prefix before handing the text to the parent's layout. wrapBytes breaks encoded
 * text into stored lines at spaces.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class TextResourceLoader extends TextBlock
{
    private int targetLine;

    public TextResourceLoader(int lineWidth, int line)
    {
        super("/ui/bob.txt", lineWidth, Display2.font);
        targetLine = -1;
        targetLine = line;
        loadFromResource("/ui/bob.txt");
    }

    public final void refresh()
    {
        // Text is loaded once in the constructor.
    }

    public final boolean loadFromResource(String path)
    {
        try
        {
            lineCount = 0;
            InputStream stream = getClass().getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            int code = 0;
            String text = "";
            int lineNumber = 0;
            // Special characters in the resource are replaced by game values
            while (code != -1)
            {
                // Each placeholder character is replaced by its value instead of being copied, so
                // these characters never appear literally in the shown text.
                if ((code = reader.read()) != -1)
                {
                    if ((char) code == '%')
                    {
                        text = (new StringBuffer()).append(text).append(GameState.getPlayerId()).toString();
                        continue;
                    }
                    if ((char) code == '&')
                    {
                        text = (new StringBuffer()).append(text).append(GameState.retryCount).toString();
                        continue;
                    }
                    if ((char) code == '*')
                    {
                        text = (new StringBuffer()).append(text).append(Display2.mapSlotValue(GameState.getKeyBinding(0))).toString();
                        continue;
                    }
                    if ((char) code == '+')
                    {
                        text = (new StringBuffer()).append(text).append(Display2.mapSlotValue(GameState.getKeyBinding(1))).toString();
                        continue;
                    }
                    if ((char) code == '#')
                    {
                        text = (new StringBuffer()).append(text).append(Display2.mapSlotValue(GameState.getKeyBinding(2))).toString();
                        continue;
                    }
                    if ((char) code == '~')
                    {
                        text = (new StringBuffer()).append(text).append(TourManager.userName).toString();
                        continue;
                    }
                    if ((char) code == '^')
                    {
                        text = (new StringBuffer()).append(text).append(Display2.mapSlotValue(GameState.getKeyBinding(3))).toString();
                        continue;
                    }
                    if ((char) code == '\n')
                    {
                        // At the newline that ends the target line, the reader is closed and the
                        // line is laid out. The result is true only if the layout produced at
                        // least one line.
                        if (lineNumber == targetLine)
                        {
                            reader.close();
                            layoutString(text);
                            if (lineCount > 0)
                                return true;
                            else
                                return false;
                        }
                        text = "";
                        lineNumber++;
                    }
                    else
                    {
                        text = (new StringBuffer()).append(text).append((char) code).toString();
                    }
                }
            }
            // Reaching the end without the target line's newline lays out the text after the last
            // newline and returns false. This happens even when that final line is the target.
            reader.close();
            layoutString(text);
            return false;
        }
        catch (IOException exception)
        {
            return false;
        }
    }

    protected final void layoutString(String text)
    {
        lineCount = 0;
        // Drops the first four characters, so "abcdHello" lays out "Hello". Shorter text makes
        // substring throw, and the IOException handler in loadFromResource does not catch that.
        super.layoutString(text.substring(4));
    }

    /**
     * Greedy wrap over encoded bytes, where an overflow is only noticed at the next space or at
     * the end. With maxWidth 50, letters 10 wide and spaces 5, "aaaa bbbb cccc" stores "aaaa" at
     * the second space and carries 45 for " bbbb". "bbbb" and "cccc" are stored after the loop.
     */
    protected final void wrapBytes(byte[] data, boolean forceEndOfLine)
    {
        int lineStart = 0;
        int lastSpace = 0;
        int currentWidth = 0;
        int lineWidth = 0;

        TextRenderer activeFont = renderer;

        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == renderer.encodeChar(' '))
            {
                if (currentWidth > maxWidth)
                {
                    advanceLine();
                    // Once lineCount reaches 127 the scan stops early, and only the code after the
                    // loop stores what remains.
                    if (lineCount < 127)
                    {
                        storeLine(data, lineStart, lastSpace - lineStart);
                        currentWidth -= lineWidth;
                        lineWidth = currentWidth;
                        lineStart = lastSpace + 1;
                        // The space that caused the break becomes the next break point, and
                        // continue leaves its own width out of the total.
                        lastSpace = i;
                        continue;
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    lastSpace = i;
                    lineWidth = currentWidth;
                }
            }
            currentWidth += activeFont.codeAdvance(data[i]);
        }

        if (currentWidth > maxWidth)
        {
            advanceLine();
            storeLine(data, lineStart, lastSpace - lineStart);
            lineStart = lastSpace + 1;
        }

        if (forceEndOfLine)
        {
            advanceLine();
        }
        storeLine(data, lineStart, data.length - lineStart);
    }
}
