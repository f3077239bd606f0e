// Stand-in for the VIM binding data object vim.vm.RuntimeInfo (data only).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RuntimeInfo {
   private VirtualMachine.PowerState powerState;
   private ManagedObjectReference host;
}
