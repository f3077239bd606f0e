// Stand-in for the VIM binding data object vim.vm.device.VirtualDeviceSpec (data only).
package com.vmware.vim.binding.vim.vm.device;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VirtualDeviceSpec {
   private Operation operation;
   private FileOperation fileOperation;
   private VirtualDevice device;

   public enum Operation {
      add, remove, edit
   }

   public enum FileOperation {
      create, destroy, replace
   }
}
