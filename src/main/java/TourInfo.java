/*
 * Holds one tournament's details and moves them through data streams in two layouts. readFrom and
 * writeTo use the same field order, so a written record reads back unchanged; readFromLegacy reads
 * a different ordering with byte flags, byte strings and a relative expiry.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public final class TourInfo
{
    private int id = -1;
    private int category = -1;
    private long expiryTime = 0L;
    private int entries = 0;
    private String name = null;
    private boolean enabled = true;
    private boolean premium = false;
    private int score = 0;
    private int rank = -1;
    private String description = "";

    public final void readFromLegacy(DataInputStream in)
        throws IOException
    {
        this.id = in.readInt();

        // The legacy record stores seconds remaining; adding the current time in seconds makes it
        // absolute, e.g. 3600 read at time T gives expiry T + 3600.
        int relativeTime = in.readInt();
        long currentTime = new Date().getTime() / 1000L;

        this.expiryTime = (currentTime + relativeTime);
        this.category = in.readInt();
        this.enabled = (in.readByte() != 0);
        this.premium = (in.readByte() != 0);

        this.name = GameState.readByteString(in);

        this.entries = in.readInt();
        this.score = in.readInt();
        this.rank = in.readInt();
        this.description = GameState.readByteString(in);
    }

    public final void readFrom(DataInputStream in)
        throws IOException
    {
        this.id = in.readInt();
        this.category = in.readInt();
        this.expiryTime = in.readLong();
        this.entries = in.readInt();
        this.name = in.readUTF();
        this.enabled = in.readBoolean();
        this.premium = in.readBoolean();
        this.score = in.readInt();
        this.rank = in.readInt();
        this.description = in.readUTF();
    }

    public final void writeTo(DataOutputStream out)
        throws IOException
    {
        out.writeInt(this.id);
        out.writeInt(this.category);
        out.writeLong(this.expiryTime);
        out.writeInt(this.entries);
        // writeUTF needs a non-null name, and name stays null until one of the reads sets it.
        out.writeUTF(this.name);
        out.writeBoolean(this.enabled);
        out.writeBoolean(this.premium);
        out.writeInt(this.score);
        out.writeInt(this.rank);
        out.writeUTF(this.description);
    }

    public final int getId()
    {
        return this.id;
    }

    public final String toString()
    {
        // Premium tours show a fixed title instead of the name.
        if (this.premium)
            return "PREMIUM TOUR";
        return this.name + " tour";
    }

    public final int getSecondsLeft()
    {
        // Seconds from now until expiry, negative once it has passed; expiry 1000 at time 940
        // gives 60.
        return (int)(this.expiryTime - new Date().getTime() / 1000L);
    }

    public final int getEntries()
    {
        return this.entries;
    }

    public final int getScore()
    {
        return this.score;
    }

    public final int getRank()
    {
        return this.rank;
    }

    public final String getDescription()
    {
        return this.description;
    }
}
