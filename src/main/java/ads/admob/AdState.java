package ads.admob;

/**
 * Request state of one ad kind: the cursor into its ids, the in-flight request, the loaded count
 * and the number of passes in which every id failed.
 */
public class AdState {
    /**
     * All fields start at 0 or false: first id, nothing in flight, no failed passes.
     */
    public int index;
    public long roundEndTime;
    public boolean requesting;
    public long requestTime;
    public int loadedCount;
    public int failedRounds;
}
