package com.obmelia.drm.android.reference.loaders;

import com.obmelia.drmagent.DRMContent;

/**
 * Defines the contract for objects interested in receiving a
 * {@link DRMContent} instance once it has been created.
 * 
 */
public interface DRMContentLoaderListener {

    /**
     * <p>
     * Called when a {@link DRMContent} instance is created.
     * 
     * @param drmContent
     *        the {@link DRMContent} instance.
     */
    public void onDRMContentInstanceCreated(final DRMContent drmContent);
}
