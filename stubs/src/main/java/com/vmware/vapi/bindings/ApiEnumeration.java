// Stand-in for the vAPI bindings' base of "enumerations": a named constant that may also carry a
// value this client does not know.
package com.vmware.vapi.bindings;

import java.util.function.Function;

public abstract class ApiEnumeration<E extends ApiEnumeration<E>> {
   private final String name;

   protected ApiEnumeration(String name) {
      this.name = name;
   }

   protected static <E extends ApiEnumeration<E>> E valueOf(String name, E[] constants,
         Function<String, E> unknown) {
      for (E constant : constants) {
         if (constant.name().equals(name)) {
            return constant;
         }
      }
      return unknown.apply(name);
   }

   public String name() {
      return name;
   }

   @Override
   public boolean equals(Object other) {
      return other != null && other.getClass() == getClass()
            && ((ApiEnumeration<?>) other).name.equals(name);
   }

   @Override
   public int hashCode() {
      return name.hashCode();
   }

   @Override
   public String toString() {
      return name;
   }
}
