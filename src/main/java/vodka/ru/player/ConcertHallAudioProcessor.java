package vodka.ru.player;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The concert hall effect over 16-bit PCM: the lows raised by the bass boost, plus the hall's
 * reflection, a copy of the signal at half level after the set delay. Settings are read for each
 * buffer, so a change is heard in the audio that is already playing. Disabled, samples pass
 * unchanged.
 */
public final class ConcertHallAudioProcessor extends BaseAudioProcessor {
    /** Corner of the one-pole low-pass whose output the bass boost adds back. */
    private static final double BASS_CORNER_HZ = 150;
    private static final float REFLECTION_GAIN = 0.5f;

    private volatile boolean enabled;
    private volatile int delayMilliseconds;
    private volatile int bassBoostDb;

    /** Interleaved ring of past output samples, delay frames times channels long. */
    private short[] delayLine = new short[0];
    private int delayPosition;
    private float[] lowPass = new float[0];

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setDelayMilliseconds(int delayMilliseconds) { this.delayMilliseconds = Math.max(0, delayMilliseconds); }
    public int getDelayMilliseconds() { return delayMilliseconds; }
    public void setBassBoostDb(int bassBoostDb) { this.bassBoostDb = Math.max(0, bassBoostDb); }
    public int getBassBoostDb() { return bassBoostDb; }

    @Override
    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) throw new UnhandledAudioFormatException(inputAudioFormat);
        return inputAudioFormat;
    }

    @Override
    public void queueInput(ByteBuffer input) {
        int size = input.remaining();
        // The sink sometimes queues an empty shared buffer.
        if (size == 0) return;
        ByteBuffer output = replaceOutputBuffer(size);
        if (!enabled) {
            output.put(input);
            output.flip();
            return;
        }
        int channels = inputAudioFormat.channelCount;
        int delayLength = (int) ((long) delayMilliseconds * inputAudioFormat.sampleRate / 1000) * channels;
        if (delayLine.length != delayLength) {
            delayLine = new short[delayLength];
            delayPosition = 0;
        }
        if (lowPass.length != channels) lowPass = new float[channels];
        float alpha = (float) (1 - Math.exp(-2 * Math.PI * BASS_CORNER_HZ / inputAudioFormat.sampleRate));
        float bassGain = (float) Math.pow(10, bassBoostDb / 20.0) - 1;
        int channel = 0;
        while (input.remaining() >= 2) {
            float sample = input.getShort();
            lowPass[channel] += alpha * (sample - lowPass[channel]);
            float value = sample + bassGain * lowPass[channel];
            if (delayLength > 0) {
                short reflected = delayLine[delayPosition];
                delayLine[delayPosition] = clip(value);
                delayPosition = (delayPosition + 1) % delayLength;
                value += REFLECTION_GAIN * reflected;
            }
            output.putShort(clip(value));
            channel = (channel + 1) % channels;
        }
        output.flip();
    }

    @Override
    protected void onFlush() {
        Arrays.fill(delayLine, (short) 0);
        delayPosition = 0;
        Arrays.fill(lowPass, 0);
    }

    @Override
    protected void onReset() {
        delayLine = new short[0];
        delayPosition = 0;
        lowPass = new float[0];
    }

    private static short clip(float value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }
}
