// Stand-in for the VIM binding data object vim.TaskInfo (data only).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import lombok.Getter;
import lombok.Setter;

/**
 * vSphere's TaskInfo also has entityName and queue, start and completion times; this stub has none
 * of these.
 */
@Getter
@Setter
public class TaskInfo {
   private String key;
   private ManagedObjectReference entity;
   private String descriptionId;
   private State state;
   private boolean cancelled;
   private boolean cancelable;
   private Integer progress;
   private Object result;
   private Exception error;

   public enum State {
      queued, running, success, error
   }
}
