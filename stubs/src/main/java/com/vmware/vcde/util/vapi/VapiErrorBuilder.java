// Stand-in for vcde's builder of vAPI standard errors carrying a localizable message.
package com.vmware.vcde.util.vapi;

import com.vmware.vapi.std.errors.Error;
import com.vmware.vcde.localization.BaseMessageKeys;

import java.util.Collections;

public final class VapiErrorBuilder {
   private VapiErrorBuilder() {
   }

   public static <T extends Error> T build(Class<T> errorClass, BaseMessageKeys key,
         Object... args) {
      try {
         T error = errorClass.getDeclaredConstructor().newInstance();
         error.setMessages(Collections.singletonList(key.getLocalizable(args)));
         return error;
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot build " + errorClass, e);
      }
   }
}
