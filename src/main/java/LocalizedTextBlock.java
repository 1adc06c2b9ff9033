public final class LocalizedTextBlock extends TextBlock
{
    private String cachedSource;
    
    public LocalizedTextBlock(final int n) {
        super(n, ScoreClient.statusMessage);
        this.cachedSource = ScoreClient.statusMessage;
    }
    
    public final byte[] getLine(final int n) {
        // A change of the status message triggers a re-layout, done when line 0 is asked for; that
        // call returns null for one frame.
        if (!this.cachedSource.equals(ScoreClient.statusMessage) && n == 0) {
            this.setText(ScoreClient.statusMessage);
            this.cachedSource = ScoreClient.statusMessage;
            return null;
        }
        if (n >= this.lines.length) {
            return null;
        }
        return this.lines[n];
    }
}
