// Stand-in for the VIM managed object vim.OpaqueNetwork.
package com.vmware.vim.binding.vim;

import lombok.Getter;
import lombok.Setter;

public interface OpaqueNetwork extends Network {

   @Getter
   @Setter
   class Summary extends Network.Summary {
      private String opaqueNetworkId;
      private String opaqueNetworkType;
   }
}
