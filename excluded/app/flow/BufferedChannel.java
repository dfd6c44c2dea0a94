package app.flow;

import q1.g_2;
import q1.h_2;

import y1.p_2;

final class BufferedChannel extends ChannelBase {
    private final p_2 source;

    public BufferedChannel(p_2 source, g_2 context, int capacity, i2.a_2 onBufferOverflow) {
        super(source, context, capacity, onBufferOverflow);
        this.source = source;
    }

    // Bits 2, 4 and 8 of defaultsMask replace context, capacity and onBufferOverflow with their defaults.
    public BufferedChannel(p_2 source, g_2 context, int capacity, i2.a_2 onBufferOverflow, int defaultsMask, z1.g_2 marker) {
        // Only the masked arguments are replaced and the rest pass through as given, e.g. mask 4
        // keeps a null context.
        this(source, (defaultsMask & 2) != 0 ? h_2.e : context, (defaultsMask & 4) != 0 ? -2 : capacity, (defaultsMask & 8) != 0 ? i2.a_2.SUSPEND : onBufferOverflow);
    }
}
