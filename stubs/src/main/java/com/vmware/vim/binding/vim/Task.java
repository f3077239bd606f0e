// Stand-in for the VIM managed object vim.Task.
package com.vmware.vim.binding.vim;

import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface Task {

   void getInfo(BlockingFuture<TaskInfo> result);

   void cancel(BlockingFuture<Void> result);
}
