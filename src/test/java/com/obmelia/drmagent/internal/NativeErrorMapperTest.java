package com.obmelia.drmagent.internal;

import static org.junit.Assert.assertEquals;

import com.obmelia.drmagent.DRMError;

import org.junit.Test;

public class NativeErrorMapperTest {

    @Test
    public void nativeCodesMapToTheirErrors() {
        assertEquals(DRMError.SUCCESS, NativeErrorMapper.fromNativeCode(0));
        assertEquals(DRMError.NO_RIGHTS, NativeErrorMapper.fromNativeCode(-14));
        assertEquals(DRMError.IO_NETWORK_ERROR, NativeErrorMapper.fromNativeCode(-44));
        assertEquals(DRMError.IO_HTTP_ERROR, NativeErrorMapper.fromNativeCode(-49));
        // Both entitlement processing codes give the same error.
        assertEquals(DRMError.ENTITLEMENT_PROCESSING_ERROR, NativeErrorMapper.fromNativeCode(-45));
        assertEquals(DRMError.ENTITLEMENT_PROCESSING_ERROR, NativeErrorMapper.fromNativeCode(-50));
    }

    @Test
    public void unknownCodeIsAGeneralError() {
        assertEquals(DRMError.GENERAL_DRM_ERROR, NativeErrorMapper.fromNativeCode(-999));
        assertEquals(DRMError.GENERAL_DRM_ERROR, NativeErrorMapper.fromNativeCode(7));
    }

    @Test
    public void everyNativeCodeMapsBackToItsOwnError() {
        for (DRMError error : DRMError.values()) {
            if (error.getNativeCode() != DRMError.NO_NATIVE_CODE) {
                assertEquals(error, NativeErrorMapper.fromNativeCode(error.getNativeCode()));
            }
        }
    }
}
