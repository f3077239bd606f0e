// Stand-in for the VMOMI client callback future com.vmware.vim.vmomi.core.impl.BlockingFuture.
package com.vmware.vim.vmomi.core.impl;

import com.google.common.util.concurrent.AbstractFuture;

public class BlockingFuture<T> extends AbstractFuture<T> {

   @Override
   public boolean set(T value) {
      return super.set(value);
   }

   @Override
   public boolean setException(Throwable t) {
      return super.setException(t);
   }
}
