/*
 * mix1 XORs its arguments with the decoded constant's hash code; ping1 builds a string from
 * decoded text, the id and System.nanoTime(), so repeated calls usually differ.
 */
package com.elnonix.pro.app.idn.internal.nhRelease;

import decoding.StringDecoder2;

public class Noise46c28753 {
  public static final String NOISE = StringDecoder2.decode(new byte[]{}, new byte[]{});

  public int mix1(int x, int y) {
    return x ^ y ^ NOISE.hashCode();
  }

  public String ping1(int id) {
    return StringDecoder2.decode(new byte[]{}, new byte[]{}) + id + StringDecoder2.decode(new byte[]{}, new byte[]{}) + System.nanoTime();
  }
}
