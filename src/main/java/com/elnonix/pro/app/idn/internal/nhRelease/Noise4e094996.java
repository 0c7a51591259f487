/*
 * Combines two ints by XOR with the hash code of the decoded NOISE constant, and builds a ping
 * string ending in the current System.nanoTime() value.
 */
package com.elnonix.pro.app.idn.internal.nhRelease;

import decoding.StringDecoder2;

public class Noise4e094996 {
  public static final String NOISE = StringDecoder2.decode(new byte[]{}, new byte[]{});

  public int mix3(int x, int y) {
    return x ^ y ^ NOISE.hashCode();
  }

  public String ping3(int id) {
    return StringDecoder2.decode(new byte[]{}, new byte[]{}) + id + StringDecoder2.decode(new byte[]{}, new byte[]{}) + System.nanoTime();
  }
}
