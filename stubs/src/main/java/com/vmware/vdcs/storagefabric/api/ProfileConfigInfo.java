// Stand-in for vdcs' storage policy assignment of a VM: the VM home policy and one entry per disk.
package com.vmware.vdcs.storagefabric.api;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ProfileConfigInfo {
   private String[] profile;
   private boolean defaultPolicy;
   private DeviceProfileInfo[] deviceProfile;

   @Getter
   @Setter
   @ToString
   public static class DeviceProfileInfo {
      private int key;
      private String[] profile;
      private boolean defaultPolicy;
   }
}
