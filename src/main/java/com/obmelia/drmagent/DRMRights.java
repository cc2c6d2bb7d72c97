package com.obmelia.drmagent;

import java.util.Date;

/**
 * The rights status of a content, with the period the rights cover. A date not known is null.
 */
public class DRMRights {

	/**
	 * Rights states. The first six follow the native rights status values 1 to 6.
	 */
	public enum DRMRightsType {
		NO_RIGHTS,
		VALID,
		RIGHTS_IN_FUTURE,
		EXPIRED,
		UNTRUSTED_TIME,
		RIGHTS_ON_DEMAND,
		UNKNOWN
	}

	private final DRMRightsType mDRMRightsType;
	private final Date mStartDate;
	private final Date mEndDate;

	public DRMRights(DRMRightsType drmRightsType, Date startDate, Date endDate) {
		this.mDRMRightsType = drmRightsType;
		this.mStartDate = startDate;
		this.mEndDate = endDate;
	}

	public DRMRightsType getDRMRightsType() {
		return mDRMRightsType;
	}

	public Date getEndDate() {
		return mEndDate;
	}

	@Override
	public String toString() {
		return "DRMRights{" +
				"mDRMRightsType=" + mDRMRightsType +
				", mStartDate=" + mStartDate +
				", mEndDate=" + mEndDate +
				'}';
	}
}
