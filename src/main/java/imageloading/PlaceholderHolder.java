package imageloading;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * How account pictures are cached.
 */
public final class PlaceholderHolder {
    public static final DiskCacheStrategy DEFAULT = DiskCacheStrategy.AUTOMATIC;
}
