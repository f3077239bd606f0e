// Stand-in for the VIM binding implementation class impl.vim.dvs.PortConnectionImpl (data only).
package com.vmware.vim.binding.impl.vim.dvs;

import com.vmware.vim.binding.vim.dvs.PortConnection;

public class PortConnectionImpl extends PortConnection {
}
