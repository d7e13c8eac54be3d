package vodka.ru.player;

import android.content.Context;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

/**
 * Renderers whose audio sink runs the concert hall processor on the decoded PCM.
 */
public final class ConcertRenderersFactory extends DefaultRenderersFactory {
    private final ConcertHallAudioProcessor processor;

    public ConcertRenderersFactory(Context context, ConcertHallAudioProcessor processor) {
        super(context);
        this.processor = processor;
    }

    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        return new DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setAudioProcessors(new AudioProcessor[] {processor})
                .build();
    }
}
