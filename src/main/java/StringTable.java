/*
 * Loads translated text from a resource in which each line is an index, a colon and the text. Each
 * text is encoded with the given font and stored as a byte array at its index. Entries can later
 * be read by index or replaced with text encoded by mainFont.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class StringTable
{
  private byte[][] strings = null;

  public StringTable(String fileName, TextRenderer font)
  {
    // Indices in the file must be below Display2.textCount.
    this.strings = new byte[Display2.textCount][];
    load(fileName, font);
  }

  public final void load(String fileName, TextRenderer font)
  {
    try
    {
      InputStream inputStream = ResourceArchive.open(fileName);
      InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");

      int c = 0;
      String buffer = "";
      int entryIndex = 0;
      boolean readingIndex = true;

      while (c != -1) {
        // Code 58 is ':', and only the first colon on a line ends the index, so later colons stay
        // in the text: "12:A:B" stores "A:B" at 12.
        if (((c = reader.read()) == 58) && (readingIndex))
        {
          entryIndex = Integer.valueOf(buffer).intValue();
          readingIndex = false;
          buffer = "";
        }
        else if ((c == 10) || ((c == -1) && (!readingIndex)))
        {
          // Entry 231 also sets GameState.languageCode.
          if (entryIndex == 231) {
            GameState.languageCode = buffer;
          }
          this.strings[entryIndex] = font.encode(buffer);
          buffer = "";
          readingIndex = true;
        } else {
          // Only code 10 ends a line, so a carriage return before it stays in the text.
          buffer = buffer + (char)c;
        }
      }
    }
    catch (IOException e)
    {
    }
  }

  public final byte[] getEntry(int index)
  {
    return this.strings[index];
  }

  public final void setEntry(int index, String value)
  {
    this.strings[index] = Display2.mainFont.encode(value);
  }
}
