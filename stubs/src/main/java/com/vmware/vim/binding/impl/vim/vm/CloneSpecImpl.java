// Stand-in for the VIM binding implementation class impl.vim.vm.CloneSpecImpl (data only).
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.vim.vm.CloneSpec;

public class CloneSpecImpl extends CloneSpec {
}
