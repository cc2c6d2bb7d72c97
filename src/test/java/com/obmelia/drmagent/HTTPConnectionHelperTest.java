package com.obmelia.drmagent;

import static org.junit.Assert.assertEquals;

import com.obmelia.drmagent.HTTPConnectionHelper.RequestType;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class HTTPConnectionHelperTest {

    @Test
    public void nativeRequestTypeNumbersResolve() {
        assertEquals(RequestType.PLAYREADY_LICENSE_ACQUISITION, RequestType.getRequestTypeByInteger(1));
        assertEquals(RequestType.CLOCK_SYNCH, RequestType.getRequestTypeByInteger(7));
        // Each known number names a different type.
        Set<RequestType> seen = new HashSet<RequestType>();
        for (int i = 0; i < RequestType.values().length; i++) {
            seen.add(RequestType.getRequestTypeByInteger(i));
        }
        assertEquals(RequestType.values().length, seen.size());
    }

    @Test
    public void unknownNumberIsUnknownType() {
        assertEquals(RequestType.UNKNOWN, RequestType.getRequestTypeByInteger(-1));
        assertEquals(RequestType.UNKNOWN, RequestType.getRequestTypeByInteger(RequestType.values().length));
    }
}
