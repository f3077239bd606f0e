// Stand-in for the VIM managed object vim.host.DatastoreBrowser.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import lombok.Getter;
import lombok.Setter;

public interface DatastoreBrowser {

   @Getter
   @Setter
   class SearchSpec {
      private FileInfo.Details details;
      private String[] matchPattern;
   }

   @Getter
   @Setter
   class SearchResults {
      private FileInfo[] file;
   }

   @Getter
   @Setter
   class FileInfo {
      private String path;

      @Getter
      @Setter
      public static class Details {
         private boolean fileType;
         private boolean fileSize;
         private boolean fileOwner;
      }
   }

   ManagedObjectReference search(String datastorePath, SearchSpec spec);
}
