// Stand-in for the VIM binding data object vim.vm.ConfigInfo (data only).
package com.vmware.vim.binding.vim.vm;

import lombok.Getter;
import lombok.Setter;

/**
 * Unlike the API type, this ConfigInfo has no uuid, version or extraConfig.
 */
@Getter
@Setter
public class ConfigInfo {
   private String name;
   private String annotation;
   private String guestId;
   private String guestFullName;
   private boolean template;
   private FileInfo files;
   private VirtualHardware hardware;
   private DatastoreUrlPair[] datastoreUrl;

   @Getter
   @Setter
   public static class DatastoreUrlPair {
      private String name;
      private String url;
   }
}
