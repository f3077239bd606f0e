// Stand-in for the VIM binding data object vim.vm.CloneSpec (data only).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.customization.Specification;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CloneSpec {
   private RelocateSpec location;
   private boolean template;
   private ConfigSpec config;
   private Specification customization;
   private boolean powerOn;
}
