// Stand-in for the VIM binding data object vim.event.Event (data only).
package com.vmware.vim.binding.vim.event;

public class Event {

   public enum EventSeverity {
      error, info, user, warning
   }
}
