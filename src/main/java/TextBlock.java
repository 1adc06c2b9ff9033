/*
 * Wraps text into lines of glyph codes for a TextRenderer, taking it from a UTF-8 resource or from
 * a string. Both sources split at newlines and pass each piece through layoutString to wrapBytes,
 * which measures codes with the renderer's codeAdvance and breaks at spaces; advanceLine then
 * storeLine put each line into the lines array at lineCount - 1. A new layout must reset lineCount
 * first, as setText, loadFromResource and refresh do, and callers read the result through getLine
 * and getLineCount.
 */
import java.io.IOException;
import java.io.InputStreamReader;

public class TextBlock
{
    /**
     * One glyph-code array per wrapped line; a new layout only overwrites the slots it fills, so
     * slots at or past lineCount may still hold lines from an earlier layout.
     */
    protected byte[][] lines;
    /**
     * Number of lines begun; the line being written sits at index lineCount - 1.
     */
    protected short lineCount;
    protected int maxWidth;
    protected TextRenderer renderer;
    private String resourceName;
    private String text;
    
    public TextBlock(final int maxWidth, final TextRenderer renderer) {
        this.lines = null;
        this.lineCount = 0;
        this.maxWidth = 0;
        this.renderer = null;
        this.resourceName = null;
        this.text = null;
        this.renderer = renderer;
        this.maxWidth = maxWidth;
        this.lines = new byte[127][];
    }
    
    public TextBlock(final String resourceName, final int maxWidth) {
        this(resourceName, maxWidth, Display2.font);
    }
    
    public TextBlock(final String resourceName, final int maxWidth, final TextRenderer renderer) {
        this(maxWidth, renderer);
        this.resourceName = resourceName;
        this.loadFromResource(resourceName);
    }
    
    public TextBlock(final int maxWidth, final String text) {
        this(maxWidth, Display2.font);
        this.text = text;
        this.setText(text);
    }
    
    /**
     * Lays the source out again after maxWidth is reset from the screen height; a resource name
     * wins over stored text when both are set.
     */
    public void refresh() {
        this.lineCount = 0;
        this.maxWidth = Display2.screenHeight - 60;
        if (this.resourceName != null) {
            this.loadFromResource(this.resourceName);
        }
        else if (this.text != null) {
            this.setText(this.text);
        }
    }
    
    public boolean loadFromResource(final String resourceName) {
        try {
            this.lineCount = 0;
            final InputStreamReader inputStreamReader = new InputStreamReader(ResourceArchive.open(resourceName), "UTF-8");
            int read = 0;
            String line = "";
            int i = 0;
            // Reading stops after ten newlines; anything after the tenth is never read, and the
            // final layoutString call then gets an empty string.
            while (read != -1 && i < 10) {
                if ((read = inputStreamReader.read()) != -1) {
                    if ((char)read == '\n') {
                        this.layoutString(line);
                        line = "";
                        ++i;
                    }
                    else {
                        line = new StringBuffer().append(line).append((char)read).toString();
                    }
                }
            }
            this.layoutString(line);
        }
        catch (IOException ex) {
            return false;
        }
        // Every layoutString call begins a line, even for an empty string, so any read that gets
        // this far gives true.
        if (this.lineCount > 0) {
            return true;
        }
        return false;
    }
    
    protected final void advanceLine() {
        if (this.lineCount >= 127) {
            return;
        }
        ++this.lineCount;
    }
    
    /**
     * Copies length bytes from start into slot lineCount - 1; a zero length or a count already at
     * 127 leaves the slot as it was.
     */
    protected final void storeLine(final byte[] array, final int start, final int length) {
        if (this.lineCount >= 0 && this.lineCount < 127 && length > 0) {
            this.lines[this.lineCount - 1] = new byte[length];
            for (int i = 0; i < length; ++i) {
                this.lines[this.lineCount - 1][i] = array[i + start];
            }
            return;
        }
    }
    
    protected void layoutString(final String s) {
        this.wrapBytes(this.renderer.encode(s), true);
    }
    
    protected final void layoutBytes(final byte[] array) {
        this.wrapBytes(array, true);
    }
    
    protected final void setText(final String text) {
        this.text = text;
        this.lineCount = 0;
        char c = '\0';
        String line = "";
        for (int i = 0; i < text.length(); ++i) {
            if ((c = text.charAt(i)) != -1) {
                // '}' and '~' stand for the one-quarter and one-half signs
                if (c == '}') {
                    line = new StringBuffer().append(line).append('\u00bc').toString();
                }
                else if (c == '~') {
                    line = new StringBuffer().append(line).append('\u00bd').toString();
                }
                else if (c == '\n') {
                    this.layoutString(line);
                    line = "";
                }
                else {
                    line = new StringBuffer().append(line).append(c).toString();
                }
            }
        }
        this.layoutString(line);
    }
    
    // Breaks the encoded text into lines at spaces so that no line is wider than maxWidth.
    protected void wrapBytes(final byte[] array, final boolean newLine) {
        // lineWidth is the width since lineStart and widthAtSpace the width up to the last space.
        // Example with maxWidth 20 and every code advancing 5: in "aaa bbb ccc" the second space
        // finds lineWidth 35, so "aaa" is stored, lineWidth drops to 20 and lineStart moves to the
        // "b"s; after the loop 35 is again over 20, so "bbb" is stored and "ccc" becomes the last
        // line.
        int lineStart = 0;
        int lastSpace = 0;
        int lineWidth = 0;
        int widthAtSpace = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == this.renderer.encodeChar(' ')) {
                // Breaks are made only at a space, so a line can run past maxWidth until the next
                // space and then ends at the previous one.
                if (lineWidth > this.maxWidth) {
                    this.advanceLine();
                    if (this.lineCount < 127) {
                        this.storeLine(array, lineStart, lastSpace - lineStart);
                        // The stored text's width is removed, and this space's own width is not
                        // added.
                        widthAtSpace = (lineWidth -= widthAtSpace);
                        lineStart = lastSpace + 1;
                        lastSpace = i;
                        continue;
                    }
                    break;
                }
                lastSpace = i;
                widthAtSpace = lineWidth;
            }
            lineWidth += this.renderer.codeAdvance(array[i]);
        }
        if (lineWidth > this.maxWidth) {
            this.advanceLine();
            this.storeLine(array, lineStart, lastSpace - lineStart);
            lineStart = lastSpace + 1;
        }
        if (newLine) {
            this.advanceLine();
        }
        // The remainder forms the last line; with newLine false it overwrites the current line
        // rather than starting a new one.
        this.storeLine(array, lineStart, array.length - lineStart);
    }
    
    public byte[] getLine(final int index) {
        if (index >= this.lines.length) {
            return null;
        }
        return this.lines[index];
    }
    
    public final byte getLineCount() {
        return (byte)this.lineCount;
    }
}
