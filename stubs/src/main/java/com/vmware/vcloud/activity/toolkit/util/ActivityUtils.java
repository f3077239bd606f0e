// Stand-in for the activity toolkit id helpers.
package com.vmware.vcloud.activity.toolkit.util;

import java.net.URI;
import java.util.UUID;

public final class ActivityUtils {
   private ActivityUtils() {
   }

   public static URI generateId() {
      return URI.create("urn:activity:" + UUID.randomUUID());
   }

   public static String newClientToken() {
      return UUID.randomUUID().toString();
   }
}
