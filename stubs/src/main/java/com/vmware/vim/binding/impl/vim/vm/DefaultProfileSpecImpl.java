// Stand-in for the VIM binding implementation class impl.vim.vm.DefaultProfileSpecImpl (data only).
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.vim.vm.DefaultProfileSpec;

public class DefaultProfileSpecImpl extends DefaultProfileSpec {
}
