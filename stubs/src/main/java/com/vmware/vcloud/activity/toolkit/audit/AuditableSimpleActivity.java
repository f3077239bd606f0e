// Stand-in for the activity toolkit audit hooks, called by the executor once an activity ends.
package com.vmware.vcloud.activity.toolkit.audit;

import java.util.concurrent.ExecutionException;

public interface AuditableSimpleActivity<T> {
   void postSuccessAuditEvent(T result);

   void postFailureAuditEvent(ExecutionException executionException);
}
