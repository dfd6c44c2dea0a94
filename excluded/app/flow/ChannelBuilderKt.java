/*
 * Public entry point that turns a producer block into a flow with default channel settings.
 */
package app.flow;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.flow.Flow;

public abstract class ChannelBuilderKt {

    public static final Flow createChannel(Function2 block) {
        return DefaultChannelFactory.createDefaultChannel(block);
    }
}
