// Stand-in for the VIM managed object vim.Network.
package com.vmware.vim.binding.vim;

import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import lombok.Getter;
import lombok.Setter;

public interface Network {

   @Getter
   @Setter
   class Summary {
      private String name;
   }

   void getSummary(BlockingFuture<Summary> result);
}
