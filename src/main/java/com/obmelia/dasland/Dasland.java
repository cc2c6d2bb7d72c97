/*
 * Reports a device security state by combining a bit mask from a native library with a SafetyNet
 * attestation. The constructor loads the native library, so the native methods are only reachable
 * on an instance that was constructed successfully. getSecurityState decodes the native bits into
 * SecureDeviceResult2 flags, then calls checkCompatibility. checkCompatibility lazily creates one
 * SafetyNetClient per instance, on a Handler backed by a HandlerThread that all instances share
 * through a static field, and asks the client to attest. A SafetyNet setup failure leaves the
 * status UNKNOWN, while a failure during attestation becomes ERROR.
 */
package com.obmelia.dasland;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.obmelia.dasland.SecureDeviceResult2.SafetyNetCheckStatus;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class Dasland {

    /**
     * Stays null until client creation succeeds, so a failed setup is attempted again on the next
     * check.
     */
    private SafetyNetClient client;
    private Context context;
    /**
     * Static, so every instance reuses the first HandlerThread's Handler once one has been
     * created.
     */
    private static Handler handler;

    /**
     * @param c context
     * @throws java.lang.RuntimeException if native library is not available
     */
    public Dasland(Context c) throws RuntimeException{
        if (c == null) {
            throw new NullPointerException("Dasland: Context is null!");
        }
        // Throws RuntimeException if the library cannot load, before the context is stored.
        NativeLoader.loadNative();
        context = c;
    }

    /**
     * Devices whose Build.MODEL is listed never create a client, so their SafetyNet status is
     * always UNKNOWN.
     */
    private final static List<String> excludedModels = Arrays.asList("SHIELD Android TV");

    private SafetyNetCheckStatus checkCompatibility() throws CheckFailedException {

        long begin = System.currentTimeMillis();
        if(!excludedModels.contains(Build.MODEL)) {
            try {
                if (client == null){
                    try {
                        // Fails with ClassNotFoundException when the Play services classes are
                        // absent from the app.
                        Class.forName("com.google.android.gms.common.GoogleApiAvailability");
                        Class.forName("com.google.android.gms.safetynet.SafetyNet");
                        try {
                            Handler h;
                            if(handler != null) {
                                h = handler;
                            } else {
                                // Run the client's callbacks on a new HandlerThread instead of
                                // the calling thread's looper; later checks reuse it
                                final CountDownLatch latch = new CountDownLatch(1);

                                final HandlerThread ht = new HandlerThread("NonMainThread") {
                                    @Override
                                    protected final void onLooperPrepared() {
                                        super.onLooperPrepared();
                                        latch.countDown();
                                    }
                                };
                                ht.start();
                                // Blocks until onLooperPrepared runs, so the looper exists before
                                // the Handler is built on it.
                                latch.await();
                                h = handler = new Handler(ht.getLooper());
                            }

                            client = new SafetyNetClient(context, h);
                        } catch(SafetyNetClient.PlayServicesException e) {
                            throw new InitFailedException(e.getErrorCode());
                        }
                    } catch (NoClassDefFoundError ex) {
                        // Every failure in the setup block, including the InitFailedException
                        // thrown just above, is rethrown as MissingClassesException and then
                        // absorbed by the outer DaslandException catch.
                        throw new MissingClassesException();
                    } catch (ClassNotFoundException ex) {
                        throw new MissingClassesException();
                    } catch (Exception ex) {
                        throw new MissingClassesException();
                    } catch (Error ex){
                        throw new MissingClassesException();
                    }
                }
            } catch(DaslandException ex) {
                // SafetyNet is unavailable; the status stays UNKNOWN
            }
        }
        // UNKNOWN is returned when no client exists, for example on a listed model or after a
        // failed setup.
        SafetyNetCheckStatus result = SafetyNetCheckStatus.UNKNOWN;
        if (client != null) {
            try {
                // May block the caller for up to about a minute, since attest waits both for the
                // connection and for the result callback.
                result = client.attest();
            } catch (Exception ex) {
                // Exceptions and errors from attest become CheckFailedException, which
                // getSecurityState reports as ERROR.
                throw new CheckFailedException("Exception while checking device compatability", ex);
            } catch (Error ex) {
                throw new CheckFailedException("Error while checking device compatability", ex);
            }
        }
        return result;
    }

    /**
     * @return Security State containing the result of device verification.
     */
    public final SecureDeviceResult2 getSecurityState() {
        // Each set bit marks one failed native check. For example, a result of 5 (1 | 4) sets
        // propertyCheckFailed and executableCheckFailed and leaves the other four flags as
        // constructed.
        int nativeResult = nativeIsSecureDevice();

        SecureDeviceResult2 result = new SecureDeviceResult2();

        if ((nativeResult & 1) != 0) {
            result.propertyCheckFailed = true;
        }
        if ((nativeResult & 2) != 0) {
            result.fileSystemCheckFailed = true;
        }
        if ((nativeResult & 4) != 0) {
            result.executableCheckFailed = true;
        }
        if ((nativeResult & 8) != 0) {
            result.directoryPermissionCheckFailed = true;
        }
        if ((nativeResult & 16) != 0) {
            result.packagesAndApksCheckFailed = true;
        }
        if ((nativeResult & 32) != 0) {
            result.memoryCheckFailed = true;
        }

        try {
            // Runs after the native flags are filled in, and only CheckFailedException can reach
            // the catch below.
            result.safetyNetCheckStatus = checkCompatibility();
        } catch (DaslandException ignored) {
            result.safetyNetCheckStatus = SafetyNetCheckStatus.ERROR;
        }

        return result;
    }

    /**
     *
     * @return device check report
     */
    public final byte[] getReport() {
        // Returns the native library's report bytes unchanged.
        return nativeReport();
    }

    public final class MissingClassesException extends DaslandException {
        MissingClassesException(){
            super("Google Safety Net classes missing");
        }
    }

    public final class InitFailedException extends DaslandException {

        /**
         * Holds the Play services code from PlayServicesException, or -1 when the availability
         * check itself threw.
         */
        private int errorCode;
        InitFailedException(int errorCode){
            super("Google Safety Net initialization failed: " + errorCode);
            this.errorCode = errorCode;
        }
    }

    public final class CheckFailedException extends DaslandException {

        public CheckFailedException(String msg, Throwable t){
            super(msg, t);
        }
    }

    /**
     * Implemented in the library loaded by NativeLoader in the constructor.
     */
    private native int nativeIsSecureDevice();
    private native byte[] nativeReport();
}
