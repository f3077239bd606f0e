// Stand-in for the VIM binding data object vim.vm.FileInfo (data only).
package com.vmware.vim.binding.vim.vm;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileInfo {
   private String vmPathName;
}
