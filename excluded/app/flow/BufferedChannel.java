/*
 * Final ChannelBase subclass that is given the producer block, context, capacity and overflow
 * policy, and keeps its own reference to the block. The second constructor follows Kotlin's
 * default-argument form: it swaps in EmptyCoroutineContext, Channel.BUFFERED and
 * BufferOverflow.SUSPEND as the mask asks, then calls the first.
 */
package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;

final class BufferedChannel extends ChannelBase {
    private final Function2 block;

    public BufferedChannel(Function2 block, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        super(block, context, capacity, onBufferOverflow);
        this.block = block;
    }

    // Bits 2, 4 and 8 of defaultsMask replace context, capacity and onBufferOverflow with their defaults.
    public BufferedChannel(Function2 block, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow, int defaultsMask, DefaultConstructorMarker marker) {
        this(block, (defaultsMask & 2) != 0 ? EmptyCoroutineContext.INSTANCE : context, (defaultsMask & 4) != 0 ? Channel.BUFFERED : capacity, (defaultsMask & 8) != 0 ? BufferOverflow.SUSPEND : onBufferOverflow);
    }
}
