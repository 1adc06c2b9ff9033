/*
 * A race screen whose options come from the track resource. readOptions reads the variant, bonus
 * flag, loaded value and player index, then turns a stored time into timeLimit scaled by chapter.
 * Progress comes from the first car on the board: its distance count is the bonus, and counter
 * keeps its highest turn count.
 */
import java.io.IOException;
import java.io.InputStream;

public final class TrackLoader extends RaceScreen3
{

    public TrackLoader()
    {
    }

    public TrackLoader(MainGameCanvas canvas)
    {
        super(canvas);
    }

    public final int getBonus()
    {
        return board.getCar(0).getDistanceCount();
    }

    protected final void checkRaceEnd()
    {
        // This method only ever raises counter to a higher turn count.
        if(board.getCar(0).getTurnCount() > counter)
            counter = board.getCar(0).getTurnCount();
    }

    public final void readOptions()
        throws IOException
    {
        InputStream inputstream = ResourceArchive.open(levelFile);
        // Options block starts at headerSize within the track resource; fields are read in fixed
        // order.
        inputstream.skip(headerSize);
        variant = StreamReader.readInt(inputstream);
        bonusEnabled = StreamReader.readInt(inputstream) > 0;
        loaded = StreamReader.readInt(inputstream);
        if(loaded > 1)
            fastMode = true;
        if(playerIndex == -10)
            playerIndex = StreamReader.readInt(inputstream);
        else
            StreamReader.readInt(inputstream);
        float factor = 1.0F;
        // From player index 50 up, the time is divided by 0.9 in chapter 0 or 0.85 in chapter 2,
        // then 5000 is added: 45000 in chapter 1 gives 50000. Below 50 the factors are 0.85 or
        // 0.6, and the result is rounded down to whole thousands: 42500 in chapter 1 gives 42000.
        if(playerIndex >= 50)
        {
            if(GameState.getChapterIndex() == 0)
                factor = 0.9F;
            if(GameState.getChapterIndex() == 2)
                factor = 0.85F;
            fastMode = false;
            timeLimit = (int)(StreamReader.readFloat(inputstream) / factor) + 5000;
        } else
        {
            if(GameState.getChapterIndex() == 0)
                factor = 0.85F;
            if(GameState.getChapterIndex() == 2)
                factor = 0.6F;
            timeLimit = (int)(StreamReader.readFloat(inputstream) / factor / 1000F) * 1000;
        }
        // This mode uses no opponents, and the turn counter starts at 0.
        opponentCount = 0;
        counter = 0;
        inputstream.close();
    }
}
