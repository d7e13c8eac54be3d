/*
 * Feeds 16-bit mono PCM at 44.1 kHz straight through ConcertHallAudioProcessor's configure, flush,
 * queueInput and getOutput calls and compares the output with what the effect should make.
 * Disabled, it passes input through unchanged; enabled, it adds a half-level echo after the delay,
 * and its bass boost lifts low tones more than high ones and saturates at the 16-bit limit. The
 * last test builds an ExoPlayer with ConcertRenderersFactory and plays a stub song to show that
 * the processor sits in the real audio path.
 */
package vodka.ru.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.exoplayer.ExoPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The concert hall effect on known signals, and in ExoPlayer's sink. */
@RunWith(RobolectricTestRunner.class)
public class ConcertHallAudioProcessorTest {
    private static final int RATE = 44_100;

    /**
     * In media3 a configured format takes effect on flush, so flush must come before any input is
     * queued.
     */
    private static ConcertHallAudioProcessor processor() throws Exception {
        ConcertHallAudioProcessor processor = new ConcertHallAudioProcessor();
        processor.configure(new AudioFormat(RATE, 1, C.ENCODING_PCM_16BIT));
        processor.flush();
        return processor;
    }

    private static short[] process(ConcertHallAudioProcessor processor, short[] samples) {
        // A direct buffer in native byte order, as ExoPlayer hands PCM to processors; each 16-bit
        // sample takes two bytes.
        ByteBuffer input = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.nativeOrder());
        for (short sample : samples) input.putShort(sample);
        input.flip();
        processor.queueInput(input);
        // All queued input is read back from one getOutput call, so these tests rely on the
        // processor returning the whole block at once.
        ByteBuffer output = processor.getOutput();
        short[] result = new short[output.remaining() / 2];
        for (int i = 0; i < result.length; i++) result[i] = output.getShort();
        return result;
    }

    private static short[] tone(double hz, int frames) {
        short[] samples = new short[frames];
        // Amplitude 4000 leaves room below 32767, so a +12 dB boost (about ×4, near 16000) can be
        // measured without clipping.
        for (int i = 0; i < frames; i++) samples[i] = (short) (4000 * Math.sin(2 * Math.PI * hz * i / RATE));
        return samples;
    }

    /**
     * Processes half a second of tone but measures only its second half, from RATE/4 on, so the
     * filter's start-up transient is left out. The result is the RMS ratio of output to input; a
     * full +12 dB boost would give about 4.
     */
    private static double gain(ConcertHallAudioProcessor processor, double hz) {
        short[] in = tone(hz, RATE / 2);
        short[] out = process(processor, in);
        double inEnergy = 0, outEnergy = 0;
        for (int i = RATE / 4; i < in.length; i++) {
            inEnergy += in[i] * (double) in[i];
            outEnergy += out[i] * (double) out[i];
        }
        return Math.sqrt(outEnergy / inEnergy);
    }

    @Test
    public void disabledPassesUnchangedAndEnablingAddsTheReflectionAfterTheDelay() throws Exception {
        ConcertHallAudioProcessor processor = processor();
        // The delay is set while the effect is off, and the output must still equal the input
        // exactly.
        processor.setDelayMilliseconds(75);
        short[] impulse = new short[RATE / 10];
        impulse[0] = 20_000;
        assertArrayEquals(impulse, process(processor, impulse));

        processor.setEnabled(true);
        short[] out = process(processor, impulse);
        // 75 ms at 44.1 kHz is 75 × 44100 / 1000 = 3307 samples, because integer division drops
        // the .5.
        int delay = 75 * RATE / 1000;
        assertEquals(20_000, out[0]);
        // The reflection is half the impulse, 20000 becoming 10000, and every other sample is
        // expected to be silent.
        assertEquals(10_000, out[delay]);
        for (int i = 1; i < out.length; i++) if (i != delay) assertEquals("sample " + i, 0, out[i]);

        // After flush, silence fed in gives silence at the delay position, and an empty buffer
        // gives no output at all.
        processor.flush();
        assertEquals(0, process(processor, new short[delay + 1])[delay]);
        assertEquals(0, process(processor, new short[0]).length);
    }

    @Test
    public void bassBoostRaisesALowToneMoreThanAHighOneAndClips() throws Exception {
        ConcertHallAudioProcessor processor = processor();
        processor.setEnabled(true);
        // The high-tone gain below 1.2 can only hold if a zero delay adds no reflection, so the
        // gains measure the boost alone.
        processor.setDelayMilliseconds(0);
        processor.setBassBoostDb(12);
        double low = gain(processor, 50);
        double high = gain(processor, 5_000);
        // 12 dB is about ×4 in amplitude. A gain above 3 at 50 Hz shows most of the boost reaching
        // the low tone, while 5 kHz stays within 20% of unity.
        assertTrue("low " + low, low > 3);
        assertTrue("high " + high, high < 1.2);

        // Boosted, 30000 goes well past 32767. By the fourth sample the output is expected to sit
        // at Short.MAX_VALUE rather than wrap to a negative value.
        short[] loud = process(processor, new short[] {30_000, 30_000, 30_000, 30_000});
        assertEquals(Short.MAX_VALUE, loud[3]);
    }

    @Test
    public void theRenderersFactoryRunsTheProcessorOnThePlayedAudio() {
        // streamUrl names a host that the stub answers for.
        Host.startStub();
        ConcertHallAudioProcessor processor = new ConcertHallAudioProcessor();
        ExoPlayer player = new ExoPlayer.Builder(RuntimeEnvironment.getApplication(),
                new ConcertRenderersFactory(RuntimeEnvironment.getApplication(), processor)).build();
        player.setMediaItem(MediaItem.fromUri(new Song("zima-na-dache", 1, "Зима на даче", 0).streamUrl()));
        player.prepare();
        player.play();
        // Plays the one-second stub tone to its end. isActive then shows that the factory's audio
        // sink configured the processor with a format it accepts.
        Host.idleUntil(() -> player.getPlaybackState() == Player.STATE_ENDED);
        assertTrue(processor.isActive());
        player.release();
    }
}
