// Part of the vCenter stand-in: deep copies of VIM data objects, as a real vCenter hands out
// fresh copies over the wire, so that callers changing what they read leave the inventory alone.
package standin;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.objenesis.ObjenesisStd;

final class Copies {
   private static final ObjenesisStd objenesis = new ObjenesisStd(true);

   private Copies() {
   }

   @SuppressWarnings("unchecked")
   static <T> T deepCopy(T value) {
      if (value == null || value instanceof String || value instanceof Number
            || value instanceof Boolean || value instanceof Enum || value instanceof java.net.URI) {
         return value;
      }
      Class<?> type = value.getClass();
      if (type.isArray()) {
         int length = Array.getLength(value);
         Object copy = Array.newInstance(type.getComponentType(), length);
         for (int i = 0; i < length; i++) {
            Array.set(copy, i, deepCopy(Array.get(value, i)));
         }
         return (T) copy;
      }
      if (value instanceof Collection) {
         List<Object> copy = new ArrayList<>();
         for (Object element : (Collection<?>) value) {
            copy.add(deepCopy(element));
         }
         return (T) copy;
      }
      if (value instanceof Map) {
         Map<Object, Object> copy = new LinkedHashMap<>();
         ((Map<?, ?>) value).forEach((k, v) -> copy.put(k, deepCopy(v)));
         return (T) copy;
      }
      // Objects outside com.vmware and all Throwables are returned shared, unlike a real vCenter,
      // whose every result arrives as a freshly deserialized copy.
      if (!type.getName().startsWith("com.vmware.") || value instanceof Throwable) {
         return value;
      }
      Object copy = objenesis.newInstance(type);
      for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
         for (Field field : c.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
               continue;
            }
            field.setAccessible(true);
            try {
               field.set(copy, deepCopy(field.get(value)));
            } catch (IllegalAccessException e) {
               throw new IllegalStateException(e);
            }
         }
      }
      return (T) copy;
   }
}
