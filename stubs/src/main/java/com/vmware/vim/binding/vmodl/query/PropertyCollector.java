// Stand-in for the VMODL managed object vmodl.query.PropertyCollector.
package com.vmware.vim.binding.vmodl.query;

public interface PropertyCollector {

   class Change {
      public enum Op {
         add, remove, assign, indirectRemove
      }
   }
}
