// Stand-in for the VIM binding implementation class impl.vim.host.DatastoreBrowser_Impl (data only).
package com.vmware.vim.binding.impl.vim.host;

import com.vmware.vim.binding.vim.host.DatastoreBrowser;

public class DatastoreBrowser_Impl {

   public static class SearchSpecImpl extends DatastoreBrowser.SearchSpec {
   }

   public static class FileInfoImpl extends DatastoreBrowser.FileInfo {

      public static class DetailsImpl extends DatastoreBrowser.FileInfo.Details {
      }
   }
}
