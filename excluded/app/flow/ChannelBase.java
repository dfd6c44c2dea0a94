/*
 * Keeps a block beside the context, capacity and overflow policy handed to ChannelFlow, so
 * subclasses share ChannelFlow's buffering and toString can name the block.
 */
package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.internal.ChannelFlow;

abstract class ChannelBase extends ChannelFlow {
    private final Function2 block;

    public ChannelBase(Function2 block, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        // Settings arrive already defaulted, as BufferedChannel substitutes masked arguments
        // first.
        super(context, capacity, onBufferOverflow);
        this.block = block;
    }

    @Override
    public String toString() {
        // Shows the wrapped block first, then the description from ChannelFlow.
        return "block[" + this.block + "] -> " + super.toString();
    }
}
