package com.google.android.gms.cipher;

import java.lang.reflect.Field;

/**
 * Sets the words named as NAME=VALUE arguments, runs one pass of each transform over that one
 * state and prints every word as NAME=VALUE, in declaration order.
 */
public final class Example {
    public static void main(String[] args) throws ReflectiveOperationException {
        CipherState state = new CipherState();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            CipherState.class.getDeclaredField(arg.substring(0, eq))
                    .setLong(state, Long.parseLong(arg.substring(eq + 1)));
        }
        BlockTransform[] passes = {
            new CipherRoundFunction(state), new CipherStateTransform(state), new RoundTransform(state)
        };
        for (BlockTransform pass : passes) {
            pass.transformBlock(null, null);
        }
        for (Field field : CipherState.class.getDeclaredFields()) {
            System.out.println(field.getName() + "=" + field.getLong(state));
        }
    }
}
