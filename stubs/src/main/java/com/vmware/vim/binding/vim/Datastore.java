// Stand-in for the VIM managed object vim.Datastore.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import lombok.Getter;
import lombok.Setter;

public interface Datastore {

   @Getter
   @Setter
   class HostMount {
      private ManagedObjectReference key;
      private MountInfo mountInfo;
   }

   /**
    * Holds only datastore and url, while vSphere's DatastoreSummary also has name, capacity,
    * freeSpace and type.
    */
   @Getter
   @Setter
   class Summary {
      private ManagedObjectReference datastore;
      private String url;
   }

   ManagedObjectReference getBrowser();

   void getHost(BlockingFuture<HostMount[]> result);

   void getSummary(BlockingFuture<Summary> result);
}
