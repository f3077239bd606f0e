// Stand-in for the VIM binding data object vim.vm.ConfigSpec (data only).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConfigSpec {
   private String annotation;
   private Integer numCPUs;
   private Integer numCoresPerSocket;
   private Long memoryMB;
   private VirtualDeviceSpec[] deviceChange;
}
