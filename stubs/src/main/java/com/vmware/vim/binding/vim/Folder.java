// Stand-in for the VIM managed object vim.Folder (used only as a type token).
package com.vmware.vim.binding.vim;

public interface Folder {
}
