package app.flow;

import q1.g_2;

import y1.p_2;

abstract class ChannelBase extends k2.a_2 {
    private final p_2 channel;

    public ChannelBase(p_2 channel, g_2 context, int capacity, i2.a_2 onBufferOverflow) {
        super(context, capacity, onBufferOverflow);
        this.channel = channel;
    }

    @Override
    public String toString() {
        // Shows the wrapped block first, then the description from k2.a_2.
        return "block[" + this.channel + "] -> " + super.toString();
    }
}
