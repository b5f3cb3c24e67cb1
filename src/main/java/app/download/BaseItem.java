/*
 * Carries a download's key and source as an immutable, serializable event, with an optional flag
 * that is fixed at construction.
 */
package app.download;

/**
 * A download request or event: the key is the sura's three-digit number, the source the sura's name.
 */
public class BaseItem implements DownloadEvent {
    /**
     * Fixes the stream version for Java serialization, which DownloadEvent requires through
     * Serializable.
     */
    private static final long serialVersionUID = 1L;
    private final String key;
    private final String source;
    private final boolean flag;
    protected String dbDate;

    /**
     * The flag defaults to false, so an item built this way never asks for a cancel.
     */
    public BaseItem(String key, String source) {
        this(key, source, false);
    }

    public BaseItem(String key, String source, boolean flag) {
        this.key = key;
        this.source = source;
        this.flag = flag;
    }

    public String getKey() {
        return key;
    }

    public String getSource() {
        return source;
    }

    /** The sura's name. */
    public String getName() {
        return source;
    }

    /**
     * Returns the key, so an item for key "001" reports the suffix "001".
     */
    @Override
    public String getSuffix() {
        return key;
    }

    /** On a request: true asks to cancel the download of this key. */
    public boolean isFlag() {
        return flag;
    }
}
