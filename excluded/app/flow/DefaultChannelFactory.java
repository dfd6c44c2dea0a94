/*
 * Builds the default flow. Mask 14 sets bits 2, 4 and 8, so the null context, 0 capacity and null
 * policy are all replaced by their defaults.
 */
package app.flow;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.flow.Flow;

abstract class DefaultChannelFactory {

    public static final Flow createDefaultChannel(Function2 block) {
        return new BufferedChannel(block, null, 0, null, 14, null);
    }
}
