// Stand-in for the VIM binding data object vim.vm.FileLayoutEx (data only).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileLayoutEx {
   private FileInfo[] file;
   private DiskLayout[] disk;
   private SnapshotLayout[] snapshot;

   @Getter
   @Setter
   public static class FileInfo {
      private int key;
      private String name;
      private long size;
   }

   @Getter
   @Setter
   public static class DiskLayout {
      private int key;
      private DiskUnit[] chain;
   }

   @Getter
   @Setter
   public static class DiskUnit {
      private int[] fileKey;
   }

   /**
    * Unlike the API type, this SnapshotLayout has no dataKey, memoryKey or disk.
    */
   @Getter
   @Setter
   public static class SnapshotLayout {
      private ManagedObjectReference key;
   }
}
