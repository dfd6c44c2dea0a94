package app.flow;

import app.flow.c_2;

import y1.p_2;

public abstract class ChannelBuilderKt {

    /**
     * Gives callers the channel with every default applied.
     */
    public static final c_2  createChannel(p_2 scope) {
        return DefaultChannelFactory.createDefaultChannel(scope);
    }
}
