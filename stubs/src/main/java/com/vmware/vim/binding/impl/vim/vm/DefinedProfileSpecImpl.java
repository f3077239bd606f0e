// Stand-in for the VIM binding implementation class impl.vim.vm.DefinedProfileSpecImpl (data only).
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;

public class DefinedProfileSpecImpl extends DefinedProfileSpec {
}
