// Stand-in for the VIM binding data object vim.vm.VirtualHardware (data only).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VirtualHardware {
   private int numCPU;
   private Integer numCoresPerSocket;
   private int memoryMB;
   private VirtualDevice[] device;
}
