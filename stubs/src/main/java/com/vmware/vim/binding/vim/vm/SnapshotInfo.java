// Stand-in for the VIM binding data object vim.vm.SnapshotInfo (data only).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SnapshotInfo {
   private ManagedObjectReference currentSnapshot;
}
