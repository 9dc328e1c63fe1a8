/*
 * Computes a 32-bit MurmurHash2 over a byte range. Bytes are mixed four at a time in little-endian
 * order, the last one to three bytes are folded in separately, and a final shift-multiply
 * avalanche follows. The same bytes and seed always give the same int.
 */
package com.mitabex.ebookengine.utils;

public class MurmurHash2 {
  public static int hash(byte[] data, int seed) {
    return hash(data, 0, data.length, seed);
  }
  
  private final static int m = 1540483477;
  private final static int r = 24;

  /**
   * Here sign extension of negative bytes removed.
   */
  public static int hash(byte[] data, int offset, int length, int seed) {
    int h = seed ^ length;
    int len_4 = length >> 2;
    
    for (int i = 0; i < len_4; i++) {
      int i_4 = offset + i * 4;
      // Masking with 0xff stops negative bytes from sign-extending into the higher bits.
      int k = (data[i_4 + 0] & 0xff);  
      k |= (data[i_4 + 1] & 0xff) << 8;
      k |= (data[i_4 + 2] & 0xff) << 16;
      k |= (data[i_4 + 3] & 0xff) << 24;
      k *= m;  
      k ^= k >>> r;  
      k *= m;  
      h *= m;  
      h ^= k;
    }
    
    // avoid calculating modulo  
    int len_m = len_4 << 2;
    // left is 0 to 3. For example, length 7 gives len_4 = 1, len_m = 4 and left = 3.
    int left = length - len_m;
    
    if (left != 0) {  
      if (left >= 3) {  
        h ^= (data[offset + len_m + 2] & 0xff) << 16;
      }  
      if (left >= 2) {  
        h ^= (data[offset + len_m + 1] & 0xff) << 8;
      }  
      if (left >= 1) {  
        h ^= (data[offset + len_m] & 0xff);
      }  
  
      h *= m;  
    }  
  
    // The final mix spreads the high bits into the low bits, so nearby inputs diverge.
    h ^= h >>> 13;  
    h *= m;  
    h ^= h >>> 15;  
  
    return h;  
  }

}
