/*
 * Lets a translation channel pass interim results, final results and audio chunks with metadata to
 * one implementation, which also holds the MainThreadListener that results can go on to.
 */
package app.translation.channel;

import app.dispatch.MainThreadListener;
import co.rendania.translation.config.TmkTransChannelConfig;
import co.rendania.translation.core.AbstractChannelEngine;
import co.rendania.translation.model.Result;

import java.util.Map;

public abstract class ChannelCallback {

    public MainThreadListener callback;
    /**
     * Called with the engine and config that produced the result, so one callback can serve
     * several channels.
     */
    public abstract void onResult(AbstractChannelEngine channelEngine, TmkTransChannelConfig channelConfig, Result<?> result);
    public abstract void onFinalResult(AbstractChannelEngine channelEngine, TmkTransChannelConfig channelConfig, Result<?> result);
    public abstract void onAudioData(AbstractChannelEngine channelEngine, byte[] data, int channels, Map<String, ?> metaMap);
}
