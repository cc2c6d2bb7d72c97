package com.obmelia.drm.agent.downloadable.android;

public final class R
{
	private R()
	{
	}
}
