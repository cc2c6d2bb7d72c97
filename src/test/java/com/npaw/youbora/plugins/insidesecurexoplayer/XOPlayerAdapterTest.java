package com.npaw.youbora.plugins.insidesecurexoplayer;

import static com.obmelia.drmagent.internal.exoplayer.HlsTestStream.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.obmelia.drmagent.internal.exoplayer.ExoPlayerMediaPlayer;
import com.obmelia.drmagent.internal.exoplayer.HlsTestStream;
import com.obmelia.drmagent.internal.nativeplayer.NativePlayerFactory;
import com.npaw.youbora.lib6.plugin.Plugin;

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

    @Test
    public void listenersStillReceiveThePlayersCallbacksAfterAStop() throws Exception {
        HlsTestStream stream = new HlsTestStream();
        ExoPlayerMediaPlayer player = NativePlayerFactory.create(RuntimeEnvironment.getApplication(), stream.content());
        try {
            XOPlayerAdapter adapter = new XOPlayerAdapter(player);
            final AtomicBoolean prepared = new AtomicBoolean();
            adapter.setOnPreparePluginListener(mp -> prepared.set(true));
            // a view ends (as at completion or a fatal error), then the player is prepared
            adapter.fireStop();
            player.prepareAsync();
            waitFor("prepared", prepared::get);
        } finally {
            // release waits for the player's end report on a clock that Robolectric holds still
            player.stop();
            player.release();
            stream.close();
        }
    }

    @Test
    public void removingTheAdapterStopsItsTimerAndFreesThePlayer() throws Exception {
        HlsTestStream stream = new HlsTestStream();
        ExoPlayerMediaPlayer player = NativePlayerFactory.create(RuntimeEnvironment.getApplication(), stream.content());
        try {
            XOPlayerAdapter adapter = new XOPlayerAdapter(player);
            Plugin plugin = new Plugin(null);
            plugin.setAdapter(adapter);
            plugin.removeAdapter();
            // no timer tick is left on the looper (the player's own events, posted from its
            // thread without delay, may be queued for now)
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            assertTrue("a timer tick is left", next <= SystemClock.uptimeMillis());
            // and the player's callbacks no longer reach the removed adapter
            Thread preparing = new Thread(() -> {
                try {
                    player.prepare();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            preparing.start();
            waitFor("prepared", () -> !preparing.isAlive());
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(adapter.getFlags().isStarted());
        } finally {
            // release waits for the player's end report on a clock that Robolectric holds still
            player.stop();
            player.release();
            stream.close();
        }
    }
}
