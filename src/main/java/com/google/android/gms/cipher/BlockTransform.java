package com.google.android.gms.cipher;

// One pass of a round transform over the CipherState it holds.
interface BlockTransform {
    void transformBlock(byte[] input, byte[] output);
}
