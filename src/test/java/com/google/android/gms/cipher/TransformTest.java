/*
 * The tests check three BlockTransform implementations, each built over one CipherState, by using
 * reflection to fill every declared long field of the state from a fixed seed, running
 * transformBlock, and comparing words. FIELDS sets the order in which filled writes and words
 * reads, so arrays from two states line up index by index. Some tests pin particular closing
 * results of one transform and fields it leaves unchanged. Others run each transform in TRANSFORMS
 * to check bit independence, repeated passes, a null state, and that byte arrays don't change the
 * words.
 */
package com.google.android.gms.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Function;
import org.junit.Test;

public class TransformTest {
    private static final Field[] FIELDS = CipherState.class.getDeclaredFields();
    private static final List<Function<CipherState, BlockTransform>> TRANSFORMS =
            List.of(CipherRoundFunction::new, CipherStateTransform::new, RoundTransform::new);

    /** A state whose words come from one fixed seed, each ANDed with the mask. */
    private static CipherState filled(long mask) throws IllegalAccessException {
        // The fixed seed makes every call draw the same sequence, so states built with different
        // masks start from the same longs and differ only in which bits survive.
        Random random = new Random(42);
        CipherState state = new CipherState();
        for (Field field : FIELDS) {
            // A mask of -1L keeps every bit, while 1L << 5 leaves each word either 0 or 32.
            field.setLong(state, random.nextLong() & mask);
        }
        return state;
    }

    private static long[] words(CipherState state) throws IllegalAccessException {
        long[] words = new long[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            words[i] = FIELDS[i].getLong(state);
        }
        return words;
    }

    @Test
    public void cipherStateTransformLeavesW2AsXorOfIncomingW1W2W3() throws Exception {
        CipherState state = filled(-1L);
        long w1 = state.w1, w2 = state.w2, w3 = state.w3, w4 = state.w4;
        BlockTransform transform = new CipherStateTransform(state);
        transform.transformBlock(null, null);
        // After the pass, w2 must equal the XOR of the incoming w1, w2 and w3, and w4 must be left
        // as it was.
        assertEquals(w1 ^ w2 ^ w3, state.w2);
        assertEquals(w4, state.w4);
    }

    @Test
    public void roundTransformClosingStepsSplitX144AndX159() throws Exception {
        CipherState state = filled(-1L);
        long x3 = state.x3, x7 = state.x7;
        BlockTransform transform = new RoundTransform(state);
        transform.transformBlock(null, null);
        // The expected values use the words after the pass, so this checks the relation among the
        // final x144, x159 and x109, not their incoming values.
        assertEquals((state.x144 | state.x159) & ~state.x109, state.x153);
        assertEquals(state.x144 & ~state.x159, state.x29);
        assertEquals(state.x159 & ~state.x144, state.x45);
        assertEquals(x3, state.x3);
        assertEquals(x7, state.x7);
    }

    @Test
    public void cipherRoundFunctionClosingStepsBuildV102() throws Exception {
        CipherState state = filled(-1L);
        long v9 = state.v9, v10 = state.v10;
        BlockTransform transform = new CipherRoundFunction(state);
        transform.transformBlock(null, null);
        assertEquals(state.v153 ^ (state.v42 | (state.v93 ^ (state.v28 & ~state.v30))), state.v102);
        assertEquals(v9, state.v9);
        assertEquals(v10, state.v10);
    }

    @Test
    public void eachBitPositionIsMixedOnItsOwn() throws Exception {
        for (Function<CipherState, BlockTransform> transform : TRANSFORMS) {
            CipherState full = filled(-1L);
            transform.apply(full).transformBlock(null, null);
            long[] expected = words(full);
            for (int bit : new int[] {5, 47}) {
                // A masked state keeps only this bit of each seeded word, so its result at this
                // bit must match the full-state result if each output bit depends only on input
                // bits at the same position.
                CipherState masked = filled(1L << bit);
                transform.apply(masked).transformBlock(null, null);
                long[] actual = words(masked);
                for (int i = 0; i < FIELDS.length; i++) {
                    // The XOR marks positions where the two runs differ, and the mask limits the
                    // check to the one bit under test.
                    assertEquals(FIELDS[i].getName() + " bit " + bit, 0L, (expected[i] ^ actual[i]) & (1L << bit));
                }
            }
        }
    }

    @Test
    public void secondPassStartsFromTheFirstPassWords() throws Exception {
        for (Function<CipherState, BlockTransform> transform : TRANSFORMS) {
            CipherState state = filled(-1L);
            BlockTransform pass = transform.apply(state);
            pass.transformBlock(null, null);
            long[] once = words(state);
            // The same pass object runs again and reads the words the first call wrote, so at
            // least one word must change.
            pass.transformBlock(null, null);
            assertFalse(Arrays.equals(once, words(state)));
        }
    }

    @Test
    public void nullStateFailsOnlyInTransformBlockAndArraysAreIgnored() throws Exception {
        for (Function<CipherState, BlockTransform> transform : TRANSFORMS) {
            BlockTransform unset = transform.apply(null);
            // Building with a null state does not throw; the failure appears only when
            // transformBlock runs.
            assertThrows(NullPointerException.class, () -> unset.transformBlock(null, null));
            CipherState withNulls = filled(-1L), withArrays = filled(-1L);
            transform.apply(withNulls).transformBlock(null, null);
            // An empty input and a 16-byte output must give the same words as two nulls.
            transform.apply(withArrays).transformBlock(new byte[0], new byte[16]);
            assertArrayEquals(words(withNulls), words(withArrays));
        }
    }
}
