/*
 * Checks that the download-and-play data source stores a fetched HLS chunk in the configured
 * cache, and that later reads of that chunk, whole or as a byte range, are served from the store
 * once the server answers 500. read() opens a new source for each call, drains it in 100-byte
 * reads until -1, and closes it, so the only thing shared between reads is the store. The test
 * sets the static AgentUtils.configuration and tearDown clears it.
 */
package com.obmelia.drmagent.internal.exoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.drmagent.DRMAgentConfiguration;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.DRMContentImpl;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadAndPlayDataSourceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        AgentUtils.configuration = null;
    }

    private static byte[] read(DRMContentImpl content, DataSpec spec) throws Exception {
        DownloadAndPlayDataSource source = new DownloadAndPlayDataSource(content, "test", null, 5000, 5000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        source.open(spec);
        byte[] buffer = new byte[100];
        // -1 marks the end of the data; every read appends only the n bytes it returned.
        for (int n; (n = source.read(buffer, 0, buffer.length)) != -1;) {
            out.write(buffer, 0, n);
        }
        source.close();
        return out.toByteArray();
    }

    @Test
    public void fetchedChunkIsStoredAndThenServedFromTheStore() throws Exception {
        DRMAgentConfiguration configuration = new DRMAgentConfiguration();
        configuration.setContentCachePath(folder.newFolder("cache").getPath());
        AgentUtils.configuration = configuration;
        HlsTestStream stream = new HlsTestStream();
        try {
            DRMContentImpl content = stream.content();
            Uri chunk = Uri.parse(stream.masterUri().resolve("low_0.ts").toString());
            byte[] fetched = read(content, new DataSpec(chunk));
            // The segment is four 188-byte transport stream packets, 752 bytes.
            assertEquals(188 * 4, fetched.length);

            // The server now fails: the chunk comes from the store, whole or as a range
            stream.status.put("/hls/low_0.ts", 500);
            assertArrayEquals(fetched, read(content, new DataSpec(chunk)));
            // Position 188 with length 200 starts at the second packet; its first byte, 0x47, is
            // the MPEG-TS sync byte that begins every packet.
            byte[] range = read(content, new DataSpec(chunk, 188, 188, 200, null, 0));
            assertEquals(200, range.length);
            assertEquals(0x47, range[0]);
            // A single hit in total shows that both later reads came from the store, not from the
            // server.
            assertEquals(1, (int) stream.hits.get("/hls/low_0.ts"));
        } finally {
            stream.close();
        }
    }
}
