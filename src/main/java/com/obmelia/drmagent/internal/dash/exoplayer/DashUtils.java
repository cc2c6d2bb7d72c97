package com.obmelia.drmagent.internal.dash.exoplayer;

import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.exoplayer.DownloadAndPlayDataSource;
import com.obmelia.drmagent.internal.exoplayer.datasource.AgentHttpDataSource;

/**
 * Helpers of the MPEG-DASH playback.
 */
public final class DashUtils {

    private DashUtils() {
    }

    /**
     * Creates the factory of the data sources reading a DASH content: download-and-play content
     * reads through {@link DownloadAndPlayDataSource}, other content over HTTP, both with the
     * agent's user agent and timeouts (configured in seconds).
     *
     * @param contentImpl the content
     * @param bandwidthMeter receives the transfers
     * @return the factory
     */
    public static DataSource.Factory createDataSourceFactory(final DRMContentImpl contentImpl,
                                                             final DefaultBandwidthMeter bandwidthMeter) {
        return new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                if (contentImpl.isDownloadAndPlay()) {
                    return new DownloadAndPlayDataSource(contentImpl, AgentUtils.getUserAgent(), bandwidthMeter,
                            AgentUtils.connectTimeout * 1000, AgentUtils.readTimeout * 1000);
                }
                return new AgentHttpDataSource(AgentUtils.getUserAgent(), bandwidthMeter,
                        AgentUtils.connectTimeout * 1000, AgentUtils.readTimeout * 1000);
            }
        };
    }
}
