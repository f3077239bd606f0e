// Stand-in for the VIM binding data object vim.Description (data only).
package com.vmware.vim.binding.vim;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Description {
   private String label;
}
