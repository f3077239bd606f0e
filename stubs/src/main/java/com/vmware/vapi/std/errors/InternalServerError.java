// Stand-in for the vAPI standard error com.vmware.vapi.std.errors.InternalServerError.
package com.vmware.vapi.std.errors;

public class InternalServerError extends Error {

   public InternalServerError() {
   }
}
