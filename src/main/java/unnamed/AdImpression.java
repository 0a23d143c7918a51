package unnamed;

/**
 * How many times one ad has been shown since the counts were last sent.
 */
public class AdImpression {
    public int adId;
    /**
     * removeImpression can take this to zero or below; serializing then leaves the entry out.
     */
    public int shown;

    public AdImpression(int adId, int shown) {
        this.adId = adId;
        this.shown = shown;
    }
}
