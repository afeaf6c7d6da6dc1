package ads.admob;

/**
 * The ad kinds the managers request and report; getValue() gives each kind's fixed numeric code.
 */
public enum AdPlacement {
    /**
     * The codes have gaps, so getValue() and ordinal() differ; VIDEO is 16 but has ordinal 4.
     */
    BANNER(1),
    BANNER_NATIVE(2),
    FULL(4),
    NATIVE(15),
    VIDEO(16),
    NATIVE_FULL(18),
    NATIVE_BANNER(19);

    private final int value;

    AdPlacement(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
