// Stand-in for vcde's converter of vCenter (vmodl) faults into vAPI standard errors.
package com.vmware.vcde.util;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;

import java.util.Collections;

public final class ExceptionConverter {
   private ExceptionConverter() {
   }

   public static boolean isHandledByConvertToVApiError(Throwable t) {
      return ExceptionUtils.unwrap(t) instanceof MethodFault;
   }

   public static RuntimeException convertToVApiError(Throwable t) {
      Throwable fault = ExceptionUtils.unwrap(t);
      Error error;
      if (fault instanceof ManagedObjectNotFound
            || fault instanceof com.vmware.vim.binding.vim.fault.NotFound) {
         error = new NotFound();
      } else if (fault instanceof InvalidState) {
         error = new InvalidArgument();
      } else if (fault instanceof NotSupported) {
         error = new Unsupported();
      } else {
         error = new InternalServerError();
      }
      String text = fault.getClass().getSimpleName()
            + (fault.getMessage() == null ? "" : ": " + fault.getMessage());
      error.setMessages(Collections.singletonList(new LocalizableMessage(
            "vapi.std.errors.vim_fault", text, Collections.singletonList(text))));
      error.initCause(fault);
      return error;
   }
}
