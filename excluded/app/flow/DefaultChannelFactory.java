package app.flow;

import app.flow.c_2;

import y1.p_2;

abstract class DefaultChannelFactory {

    public static final c_2 createDefaultChannel(p_2 scope) {
        // Mask 14 sets bits 2, 4 and 8, so the null and 0 arguments are all replaced.
        return new BufferedChannel(scope, null, 0, null, 14, null);
    }
}
