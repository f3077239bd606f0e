// Stand-in for the vAPI standard error com.vmware.vapi.std.errors.NotFound.
package com.vmware.vapi.std.errors;

public class NotFound extends Error {

   public NotFound() {
   }
}
