/*
 * XORs x, y and NOISE.hashCode(), so swapping the arguments gives the same result; ping8 appends
 * the id and the current nanoTime between decoded strings.
 */
package com.elnonix.pro.app.idn.internal.nhRelease;

import decoding.StringDecoder2;

public class Noise3c915ab1 {
  public static final String NOISE = StringDecoder2.decode(new byte[]{}, new byte[]{});

  public int mix8(int x, int y) {
    return x ^ y ^ NOISE.hashCode();
  }

  public String ping8(int id) {
    return StringDecoder2.decode(new byte[]{}, new byte[]{}) + id + StringDecoder2.decode(new byte[]{}, new byte[]{}) + System.nanoTime();
  }
}
