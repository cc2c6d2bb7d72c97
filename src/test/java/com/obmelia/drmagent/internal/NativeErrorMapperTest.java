package com.obmelia.drmagent.internal;

import static org.junit.Assert.assertEquals;

import com.obmelia.drmagent.DRMError;

import org.junit.Test;

/**
 * The codes the native core stand-in never gives (DRMAgentInitTest maps the one it gives).
 */
public class NativeErrorMapperTest {

    @Test
    public void secondEntitlementCodeAndUnknownCodes() {
        assertEquals(DRMError.ENTITLEMENT_PROCESSING_ERROR, NativeErrorMapper.fromNativeCode(-50));
        assertEquals(DRMError.GENERAL_DRM_ERROR, NativeErrorMapper.fromNativeCode(-999));
    }
}
