package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.internal.ChannelFlow;

abstract class ChannelBase extends ChannelFlow {
    private final Function2 channel;

    public ChannelBase(Function2 channel, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        super(context, capacity, onBufferOverflow);
        this.channel = channel;
    }

    @Override
    public String toString() {
        // Shows the wrapped block first, then the description from ChannelFlow.
        return "block[" + this.channel + "] -> " + super.toString();
    }
}
