package com.npaw.youbora.plugins.insidesecurexoplayer;

import static com.obmelia.drmagent.internal.exoplayer.HlsTestStream.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obmelia.drmagent.internal.exoplayer.ExoPlayerMediaPlayer;
import com.obmelia.drmagent.internal.exoplayer.HlsTestStream;
import com.obmelia.drmagent.internal.nativeplayer.NativePlayerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class XOPlayerAdapterTest {

    @Test
    public void flagsFollowPlayPauseResumeAndStop() throws Exception {
        HlsTestStream stream = new HlsTestStream();
        ExoPlayerMediaPlayer player = NativePlayerFactory.create(RuntimeEnvironment.getApplication(), stream.content());
        try {
            final XOPlayerAdapter adapter = new XOPlayerAdapter(player);
            final AtomicBoolean prepared = new AtomicBoolean();
            final AtomicBoolean completed = new AtomicBoolean();
            adapter.setOnPreparePluginListener(mp -> prepared.set(true));
            adapter.setOnCompletionPluginListener(mp -> completed.set(true));

            player.prepareAsync();
            waitFor("prepared", prepared::get);
            assertTrue(adapter.getFlags().isStarted());
            assertFalse(adapter.getFlags().isJoined());

            player.start();
            waitFor("joined", () -> adapter.getFlags().isJoined());

            player.pause();
            waitFor("paused", () -> adapter.getFlags().isPaused());

            player.start();
            waitFor("resumed", () -> !adapter.getFlags().isPaused());

            // Playing to the end stops the view: the flags are reset
            player.seekTo(7800);
            waitFor("completed", completed::get);
            assertFalse(adapter.getFlags().isStarted());
            assertFalse(adapter.getFlags().isJoined());
        } finally {
            player.release();
            stream.close();
        }
    }
}
