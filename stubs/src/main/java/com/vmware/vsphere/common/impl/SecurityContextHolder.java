// Stand-in for vSphere's holder of the signed-in user of the current call. Nobody signs in to the
// stand-in host, so there is no user name.
package com.vmware.vsphere.common.impl;

public final class SecurityContextHolder {
   private SecurityContextHolder() {
   }

   public static String getUsername() {
      return null;
   }
}
