// Stand-in for the VIM external type vim.external.ContentLibraryItem (used only as a type token).
package com.vmware.vim.binding.vim.external;

public interface ContentLibraryItem {
}
