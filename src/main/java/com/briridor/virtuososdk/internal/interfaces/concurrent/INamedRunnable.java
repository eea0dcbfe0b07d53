package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * A runnable which carries a name and a descriptor of the asset it works on, used when logging its execution.
 * @param <T> the type of the wrapped implementation
 */
public interface INamedRunnable<T>
{
    /**
     * The name of this runnable.
     */
    String Name();

    /**
     * The descriptor of the asset this runnable works on.
     */
    AssetDescriptor AssetDescriptor();

    /**
     * The wrapped implementation of this runnable.
     */
    Object Runnable();

    /**
     * Identifies the asset (or segment) a runnable works on and its parent.
     */
    final class AssetDescriptor
    {
        public final int Asset_Id;
        public final int Parent_Id;

        public AssetDescriptor(int assetId, int parentId)
        {
            Asset_Id = assetId;
            Parent_Id = parentId;
        }

        @Override
        public String toString() {
            return "AssetDescriptor{Asset_Id=" + Asset_Id + ", Parent_Id=" + Parent_Id + "}";
        }
    }
}
