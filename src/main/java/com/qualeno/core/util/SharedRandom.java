/*
 * Holds one process-wide java.util.Random created at class load, reachable statically or through
 * the getter.
 */
package com.qualeno.core.util;

import java.util.Random;

public final class SharedRandom {
   public static final SharedRandom INSTANCE;
   public static final Random RANDOM;

   private SharedRandom() {
   }

   public final Random getRANDOM() {
      return RANDOM;
   }

   static {
      INSTANCE = new SharedRandom();
      RANDOM = new Random();
   }
}
