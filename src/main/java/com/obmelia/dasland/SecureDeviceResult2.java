/*
 * A mutable result record that holds six failure flags and one status value. The flags start false
 * and the status starts UNKNOWN, so an untouched instance reports no failures and an undecided
 * status. Callers set the public fields directly. equals and hashCode compare the same seven
 * fields, so two results are equal exactly when every flag and the status match. toString renders
 * all seven fields for logging.
 */
package com.obmelia.dasland;

public final class SecureDeviceResult2
{
    public boolean propertyCheckFailed = false;
    public boolean fileSystemCheckFailed = false;
    public boolean executableCheckFailed = false;
    public boolean directoryPermissionCheckFailed = false;
    public boolean packagesAndApksCheckFailed = false;
    public boolean memoryCheckFailed = false;
    /**
     * Because this field is public it can be set to null. equals still works through ==, and
     * hashCode maps null to 0.
     */
    public SafetyNetCheckStatus safetyNetCheckStatus = SafetyNetCheckStatus.UNKNOWN;

    //region public enums...
    /**
     * Outcome of the SafetyNet check.
     */
    public enum SafetyNetCheckStatus
    {
        UNKNOWN,
        SECURE,
        INSECURE,
        ERROR
    }
    //endregion

    //region hash code and equals and toString...
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        // The instanceof test also returns false for null. Because the class is final, no subclass
        // can make this comparison asymmetric.
        if (!(o instanceof SecureDeviceResult2))
        {
            return false;
        }

        SecureDeviceResult2 that = (SecureDeviceResult2) o;

        if (propertyCheckFailed != that.propertyCheckFailed)
        {
            return false;
        }
        if (fileSystemCheckFailed != that.fileSystemCheckFailed)
        {
            return false;
        }
        if (executableCheckFailed != that.executableCheckFailed)
        {
            return false;
        }
        if (directoryPermissionCheckFailed != that.directoryPermissionCheckFailed)
        {
            return false;
        }
        if (memoryCheckFailed != that.memoryCheckFailed)
        {
            return false;
        }
        if (packagesAndApksCheckFailed != that.packagesAndApksCheckFailed)
        {
            return false;
        }
        // Enum constants are singletons, so reference comparison is enough here.
        return safetyNetCheckStatus == that.safetyNetCheckStatus;
    }

    @Override
    public int hashCode()
    {
        // The fields are folded in a different order than equals checks them. Both cover the same
        // seven fields, so equal objects still hash alike. For example, with only
        // propertyCheckFailed true and a null status, the 1 is multiplied by 31 six times, giving
        // 887503681.
        int result = (propertyCheckFailed ? 1 : 0);
        result = 31 * result + (fileSystemCheckFailed ? 1 : 0);
        result = 31 * result + (executableCheckFailed ? 1 : 0);
        result = 31 * result + (directoryPermissionCheckFailed ? 1 : 0);
        result = 31 * result + (packagesAndApksCheckFailed ? 1 : 0);
        // Enum hashCode is identity-based, so this value can differ between runs and should not be
        // stored or compared across processes.
        result = 31 * result + (safetyNetCheckStatus != null ? safetyNetCheckStatus.hashCode() : 0);
        result = 31 * result + (memoryCheckFailed ? 1 : 0);
        return result;
    }

    @Override
    public String toString()
    {
        // The printed labels ("SecureDeviceResult", and the "m" prefixes) differ from the class
        // and field names, so any code reading this text must match these strings, not the Java
        // names.
        final StringBuilder sb = new StringBuilder("SecureDeviceResult{");
        sb.append("mPropertyCheckFailed=").append(propertyCheckFailed);
        sb.append(", mFileSystemCheckFailed=").append(fileSystemCheckFailed);
        sb.append(", mExecutableCheckFailed=").append(executableCheckFailed);
        sb.append(", mDirectoryPermissionCheckFailed=").append(directoryPermissionCheckFailed);
        sb.append(", mPackagesAndApksCheckFailed=").append(packagesAndApksCheckFailed);
        sb.append(", mMemoryCheckFailed=").append(memoryCheckFailed);
        sb.append(", mSafetyNetCheckStatus=").append(safetyNetCheckStatus);
        sb.append('}');
        return sb.toString();
    }
    //endregion
}
