// Stand-in for the VIM external type vim.external.ContentLibrary (used only as a type token).
package com.vmware.vim.binding.vim.external;

public interface ContentLibrary {
}
