public final class LocalizedTextBlock extends TextBlock
{
    private String cachedSource;
    
    public LocalizedTextBlock(final int maxWidth) {
        super(maxWidth, ScoreClient.statusMessage);
        this.cachedSource = ScoreClient.statusMessage;
    }
    
    public final byte[] getLine(final int index) {
        // A change of the status message triggers a re-layout, done when line 0 is asked for; that
        // call returns null for one frame.
        if (!this.cachedSource.equals(ScoreClient.statusMessage) && index == 0) {
            this.setText(ScoreClient.statusMessage);
            this.cachedSource = ScoreClient.statusMessage;
            return null;
        }
        if (index >= this.lines.length) {
            return null;
        }
        return this.lines[index];
    }
}
