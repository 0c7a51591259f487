/*
 * mix6 returns x ^ y ^ NOISE.hashCode(), so applying it again with the same y recovers x; ping6
 * joins decoded text, the id and nanoTime.
 */
package com.elnonix.pro.app.idn.internal.nhRelease;

import decoding.StringDecoder2;

public class Noise93af1765 {
  public static final String NOISE = StringDecoder2.decode(new byte[]{}, new byte[]{});

  public int mix6(int x, int y) {
    return x ^ y ^ NOISE.hashCode();
  }

  public String ping6(int id) {
    return StringDecoder2.decode(new byte[]{}, new byte[]{}) + id + StringDecoder2.decode(new byte[]{}, new byte[]{}) + System.nanoTime();
  }
}
